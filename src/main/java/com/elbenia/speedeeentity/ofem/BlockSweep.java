package com.elbenia.speedeeentity.ofem;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The block half of {@link OFEMUtil}: one axis of a move clamped against the collision shapes of the
 * blocks in a swept box.
 *
 * <p>Blocks are read layer by layer outward from the moving box along the axis, so the sweep stops at
 * the first layer beyond which no block can shorten the move any further. Each shape is clamped with
 * the game's own {@link VoxelShape#collide}, so the answer is the same double the game's collision
 * gives for those blocks. Chunks are looked up through the {@link TickCache} chunk view.
 */
public final class BlockSweep {
    private final Level level;
    private final CollisionContext context;
    private final AABB sweep;
    private final TickCache cache;
    private final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();

    public BlockSweep(Level level, CollisionContext context, AABB sweep) {
        this.level = level;
        this.context = context;
        this.sweep = sweep;
        this.cache = ((CacheHolder) level).speedee$tickCache();
    }

    /** {@code value} clamped against the blocks in the sweep, for {@code box} moving along {@code axis}. */
    public double collide(AABB box, Direction.Axis axis, double value) {
        // The two other axes, in the order shapeAt takes them.
        Direction.Axis first = axis == Direction.Axis.X ? Direction.Axis.Y : Direction.Axis.X;
        Direction.Axis second = axis == Direction.Axis.Z ? Direction.Axis.Y : Direction.Axis.Z;
        boolean positive = value > 0.0;
        int low = Mth.floor(sweep.min(axis));
        int high = Mth.floor(sweep.max(axis));
        int step = positive ? 1 : -1;
        int firstLow = Mth.floor(sweep.min(first));
        int firstHigh = Mth.floor(sweep.max(first));
        int secondLow = Mth.floor(sweep.min(second));
        int secondHigh = Mth.floor(sweep.max(second));
        for (int layer = positive ? low : high; layer >= low && layer <= high; layer += step) {
            for (int a = firstLow; a <= firstHigh; a++) {
                for (int b = secondLow; b <= secondHigh; b++) {
                    VoxelShape shape = shapeAt(axis, layer, a, b);
                    if (shape != null && !shape.isEmpty()) {
                        value = shape.collide(axis, box, value);
                    }
                }
            }
            // A block's shape stays within its own cell, so every block of the next layer lies beyond
            // that layer's near face and none of them can stop the box sooner than that face. The
            // differences round the same way as the game's.
            if (positive ? value <= (layer + 1) - box.max(axis) : value >= layer - box.min(axis)) {
                break;
            }
        }
        return value;
    }

    /** Whether any block collision shape touches the region; an unloaded chunk is not known, so it counts. */
    public static boolean anyCollision(Level level, CollisionContext context, AABB region) {
        // Widened so that a shape that only touches the region's faces counts as well.
        AABB area = region.inflate(1.0E-7);
        BlockSweep sweep = new BlockSweep(level, context, area);
        int maxX = Mth.floor(area.maxX);
        int maxY = Mth.floor(area.maxY);
        int maxZ = Mth.floor(area.maxZ);
        for (int x = Mth.floor(area.minX); x <= maxX; x++) {
            for (int y = Mth.floor(area.minY); y <= maxY; y++) {
                for (int z = Mth.floor(area.minZ); z <= maxZ; z++) {
                    VoxelShape shape = sweep.shapeAt(Direction.Axis.X, x, y, z);
                    if (shape == null || shape.toAabbs().stream().anyMatch(box -> box.intersects(area))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * The collision shape, in world coordinates, of the block at {@code layer} along {@code axis} and
     * {@code a}, {@code b} along the other two axes in x, y, z order; {@code null} in an unloaded chunk,
     * where the game finds no collision.
     */
    private VoxelShape shapeAt(Direction.Axis axis, int layer, int a, int b) {
        switch (axis) {
            case X -> pos.set(layer, a, b);
            case Y -> pos.set(a, layer, b);
            case Z -> pos.set(a, b, layer);
        }
        BlockGetter chunk = chunk(pos.getX() >> 4, pos.getZ() >> 4);
        if (chunk == null) {
            return null;
        }
        VoxelShape shape = chunk.getBlockState(pos).getCollisionShape(chunk, pos, context);
        return shape.isEmpty() ? shape : shape.move(pos.getX(), pos.getY(), pos.getZ());
    }

    /** The chunk at these chunk coordinates, through the cache's view of the last chunk looked up. */
    private BlockGetter chunk(int chunkX, int chunkZ) {
        long now = level.getGameTime();
        // The view holds for one tick and one block epoch: a block change or a new tick looks again.
        if (cache.chunkTick != now || cache.chunkEpoch != cache.blockEpoch
                || cache.chunkX != chunkX || cache.chunkZ != chunkZ) {
            cache.chunk = level.getChunkNow(chunkX, chunkZ);
            cache.chunkTick = now;
            cache.chunkEpoch = cache.blockEpoch;
            cache.chunkX = chunkX;
            cache.chunkZ = chunkZ;
        }
        return cache.chunk;
    }
}
