package com.elbenia.speedeeentity.ofem;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Whether every block a scan could read lies in an all-air chunk section, answered from the sections'
 * own air flags without reading a single block. A region that cannot be proved empty, for example one
 * reaching into an unloaded chunk, is answered "no", so the caller runs the scan.
 */
public final class AirRegion {
	private AirRegion() {
	}

	/**
	 * The miss {@code Level.clip} gives for this ray when every block it can read is in a loaded, all-air
	 * section, or {@code null} otherwise.
	 */
	public static BlockHitResult missIfEmpty(Level level, ClipContext context) {
		Vec3 from = context.getFrom();
		Vec3 to = context.getTo();
		// The ray only reads cells between the one holding its start and the one holding its end, so the
		// box of those cells covers it.
		if (!allAir(level, Mth.floor(Math.min(from.x, to.x)), Mth.floor(Math.min(from.y, to.y)),
				Mth.floor(Math.min(from.z, to.z)), Mth.floor(Math.max(from.x, to.x)),
				Mth.floor(Math.max(from.y, to.y)), Mth.floor(Math.max(from.z, to.z)))) {
			return null;
		}
		// The same miss the scan gives: at the ray's end, facing back along the ray, in the block holding
		// the end. Verification mode compares every field of it.
		return BlockHitResult.miss(to, Direction.getNearest(from.x - to.x, from.y - to.y, from.z - to.z),
				BlockPos.containing(to));
	}

	/**
	 * Whether every block {@code Level.getBlockStatesIfLoaded(box)} would read is in an all-air section, so
	 * an empty stream finds exactly what the scan would.
	 */
	public static boolean isEmpty(Level level, AABB box) {
		return allAir(level, Mth.floor(box.minX), Mth.floor(box.minY), Mth.floor(box.minZ),
				Mth.floor(box.maxX), Mth.floor(box.maxY), Mth.floor(box.maxZ));
	}

	/** Whether every chunk holding a column of the block range is loaded. */
	public static boolean isLoaded(Level level, int minX, int minZ, int maxX, int maxZ) {
		for (int chunkX = minX >> 4; chunkX <= maxX >> 4; chunkX++) {
			for (int chunkZ = minZ >> 4; chunkZ <= maxZ >> 4; chunkZ++) {
				if (level.getChunkNow(chunkX, chunkZ) == null) {
					return false;
				}
			}
		}
		return true;
	}

	/** Whether the block range, bounds included, lies in loaded chunks and all-air sections. */
	private static boolean allAir(Level level, int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
		// Heights outside the build range hold no section and read as air, so only the sections inside
		// it are asked. A range wholly outside it is empty.
		int bottom = Math.max(minY, level.getMinY());
		int top = Math.min(maxY, level.getMaxY());
		for (int chunkX = minX >> 4; chunkX <= maxX >> 4; chunkX++) {
			for (int chunkZ = minZ >> 4; chunkZ <= maxZ >> 4; chunkZ++) {
				LevelChunk chunk = level.getChunkNow(chunkX, chunkZ);
				if (chunk == null) {
					return false;
				}
				for (int y = bottom; y <= top; y = (y | 15) + 1) {
					if (!chunk.getSection(level.getSectionIndex(y)).hasOnlyAir()) {
						return false;
					}
				}
			}
		}
		return true;
	}
}
