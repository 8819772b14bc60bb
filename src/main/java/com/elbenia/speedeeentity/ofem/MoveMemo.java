package com.elbenia.speedeeentity.ofem;

import com.elbenia.speedeeentity.config.SpeeDeeEntityConfig;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.EntityCollisionContext;

public final class MoveMemo {
	private MoveMemo() {
	}

	/**
	 * Keys are compared as raw double bits. Matching is exact with no tolerance, and 0.0 and -0.0
	 * are different keys.
	 */
	static final class Entry {
		/**
		 * Long.MIN_VALUE keeps a fresh entry from matching any game time.
		 */
		private long tick = Long.MIN_VALUE;
		private long epoch;
		private EntityType<?> type;
		private boolean descending;
		private boolean fallFlag;
		private boolean onGround;
		private long x, y, z;
		private long minX, minY, minZ, maxX, maxY, maxZ;
		private long mx, my, mz;
		private Object answer;

		boolean matches(long now, long epoch, Entity e, AABB box, Vec3 move) {
			// Only whether fallDistance exceeds 2.5 is part of the key. Falls differing only below
			// that threshold share an answer.
			return x == bits(e.getX()) && z == bits(e.getZ()) && y == bits(e.getY())
					&& tick == now && this.epoch == epoch && type == e.getType()
					&& minX == bits(box.minX) && minY == bits(box.minY) && minZ == bits(box.minZ)
					&& maxX == bits(box.maxX) && maxY == bits(box.maxY) && maxZ == bits(box.maxZ)
					&& mx == bits(move.x) && my == bits(move.y) && mz == bits(move.z)
					&& onGround == e.onGround() && descending == e.isDescending()
					&& fallFlag == (e.fallDistance > 2.5);
		}

		/**
		 * Entries in the "seen" slots store a null answer; only the memo slots hold results.
		 */
		void store(long now, long epoch, Entity e, AABB box, Vec3 move, Object answer) {
			this.tick = now;
			this.epoch = epoch;
			this.type = e.getType();
			this.x = bits(e.getX());
			this.y = bits(e.getY());
			this.z = bits(e.getZ());
			this.minX = bits(box.minX); this.minY = bits(box.minY); this.minZ = bits(box.minZ);
			this.maxX = bits(box.maxX); this.maxY = bits(box.maxY); this.maxZ = bits(box.maxZ);
			this.mx = bits(move.x); this.my = bits(move.y); this.mz = bits(move.z);
			this.onGround = e.onGround();
			this.descending = e.isDescending();
			this.fallFlag = e.fallDistance > 2.5;
			this.answer = answer;
		}
	}

	private static long bits(double v) {
		return Double.doubleToRawLongBits(v);
	}

	/**
	 * Whether a move asked of `entity` may be answered from, or add to, the shared memo: the feature is enabled, the entity is not living and its
	 * type is not excluded.
	 */
	private static boolean enabled(Entity entity) {
		// Living entities never use the memo, and neither do excluded types.
		return SpeeDeeEntityConfig.shareIdenticalMoves
				&& SpeeDeeEntityConfig.useEntityIndex
				&& !(entity instanceof LivingEntity)
				&& !EntityExclusions.excludes(entity);
	}

	/** Whether `entity`'s collision context is a plain entity context, so a memoized answer does not depend on context state. */
	private static boolean plainContext(Entity entity) {
		return isPlain(CollisionContext.of(entity));
	}

	/** The plain cases: vanilla's {@link EntityCollisionContext} itself, or Sable's {@code TheFasterEntityCollisionContext}. */
	static boolean isPlain(CollisionContext context) {
		Class<?> type = context.getClass();
		// The class must match exactly; a subclass of either class is not plain.
		return type == EntityCollisionContext.class
				|| type.getName().equals("dev.ryanhcode.sable.mixinhelpers.entity.entity_collision.TheFasterEntityCollisionContext");
	}

	// ---- Entity#collide ----------------------------------------------------------------------------------------------

	private static final Vec3 NO_MOVE = Vec3.ZERO;

	/**
	 * The memoized answer to `collide`, or {@code null} if none was stored this tick for this exact move or an entity is now in the way.
	 */
	public static Vec3 collide(Entity entity, AABB box, Vec3 movement) {
		if (!enabled(entity)) {
			return null;
		}
		Level level = entity.level();
		TickCache cache = ((CacheHolder) level).speedee$tickCache();
		// The key includes blockEpoch, so anything that advances it drops the stored answer.
		if (!cache.collideMemo.matches(level.getGameTime(), cache.blockEpoch, entity, box, movement)) {
			return null;
		}
		// An entity may have moved into the swept box since the answer was stored.
		if (!EntityColliders.none(level, cache, entity, box.expandTowards(movement))) {
			return null;
		}
		return (Vec3) cache.collideMemo.answer;
	}

	/**
	 * Learns from a finished `collide`. The answer is stored once the same move is seen a second time in a tick, the path is away from the world
	 * border, the area is loaded, the context is plain and no entity is in the way.
	 */
	public static void rememberCollide(Entity entity, AABB box, Vec3 movement, Vec3 result) {
		if (!enabled(entity)) {
			return;
		}
		Level level = entity.level();
		TickCache cache = ((CacheHolder) level).speedee$tickCache();
		long now = level.getGameTime();
		// Second-sighting rule: a first sighting only fills the single "seen" slot. Moves A, A
		// memoize A. Moves A, B, A do not, because B overwrites the slot.
		Entry seen = cache.collideSeen;
		if (!seen.matches(now, cache.blockEpoch, entity, box, movement)) {
			seen.store(now, cache.blockEpoch, entity, box, movement, null);
			return;
		}
		// A repeat of the last move seen this tick.
		double minX = Math.min(box.minX, box.minX + movement.x);
		double maxX = Math.max(box.maxX, box.maxX + movement.x);
		double minZ = Math.min(box.minZ, box.minZ + movement.z);
		double maxZ = Math.max(box.maxZ, box.maxZ + movement.z);
		// The world border is not part of the key, so moves near it are not memoized.
		if (nearBorder(level, entity, maxX - minX, maxZ - minZ)) {
			return;
		}
		// One block of margin on every side must be loaded, otherwise nothing is stored.
		if (!AirRegion.isLoaded(level, Mth.floor(minX) - 1, Mth.floor(minZ) - 1,
				Mth.floor(maxX) + 1, Mth.floor(maxZ) + 1)) {
			return;
		}
		if (!plainContext(entity)) {
			return;
		}
		// Answers shaped by other entities are not memoized.
		if (!EntityColliders.none(level, cache, entity, box.expandTowards(movement))) {
			return;
		}
		cache.collideMemo.store(now, cache.blockEpoch, entity, box, movement, result);
	}

	// ---- Entity#findSupportingBlock ----------------------------------------------------------------------------------

	/**
	 * The memoized support decision, or {@code null} if nothing has been learned for this pose this tick.
	 */
	public static Optional<BlockPos> supportingBlock(Level level, Entity entity, AABB box) {
		if (enabled(entity) && entity.level() == level) {
			TickCache cache = ((CacheHolder) level).speedee$tickCache();
			if (!cache.supportMemo.matches(level.getGameTime(), cache.blockEpoch, entity, box, NO_MOVE)) {
				return null;
			}
			// Only rememberSupportingBlock stores here, and it always stores an Optional.
			return (Optional<BlockPos>) cache.supportMemo.answer;
		}
		return null;
	}

	/** Learns from a finished support decision, under the same second-sighting rule as `collide`. */
	public static void rememberSupportingBlock(Level level, Entity entity, AABB box, Optional<BlockPos> result) {
		if (enabled(entity) && entity.level() == level) {
			TickCache cache = ((CacheHolder) level).speedee$tickCache();
			long now = level.getGameTime();
			Entry seen = cache.supportSeen;
			if (!seen.matches(now, cache.blockEpoch, entity, box, NO_MOVE)) {
				seen.store(now, cache.blockEpoch, entity, box, NO_MOVE, null);
				return;
			}
			// Support answers skip the border check and the entity check and need only a loaded
			// area and a plain context.
			if (!AirRegion.isLoaded(level, Mth.floor(box.minX) - 1, Mth.floor(box.minZ) - 1,
					Mth.floor(box.maxX) + 1, Mth.floor(box.maxZ) + 1)) {
				return;
			}
			if (!plainContext(entity)) {
				return;
			}
			cache.supportMemo.store(now, cache.blockEpoch, entity, box, NO_MOVE, result);
		}
	}

	/**
	 * Whether the entity is within a margin of the world border scaled by the size of the swept area.
	 */
	private static boolean nearBorder(Level level, Entity entity, double xSize, double zSize) {
		WorldBorder border = level.getWorldBorder();
		// Example: a swept width of 2.6 gives a margin of 2*2.6+2 = 7.2. Anything at most 1 wide
		// gives the minimum of 4.
		double margin = 2.0 * Math.max(1.0, Math.max(xSize, zSize)) + 2.0;
		// Distance is measured from the entity's position, not from its box.
		return border.getDistanceToBorder(entity.getX(), entity.getZ()) < margin;
	}
}
