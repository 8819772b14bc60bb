package com.elbenia.speedeeentity.ofem;

import it.unimi.dsi.fastutil.HashCommon;

import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;

/**
 * Optimised Fast Entity Movement.
 *
 * <p>Resolves a moving entity's collision against blocks and entity colliders. The movement delta is
 * quantized to half-block steps; together with the entity's block cell, box shape, type and fall state it
 * forms a bucket key. For each key a conservative block sweep over the whole bucket is run once per tick
 * and its verdict is cached in the level's {@link TickCache}. When the bucket is clear of blocks and no
 * entity collider is in the way, the movement is returned unchanged.
 *
 * <p>Otherwise the movement is resolved axis by axis (Y, then Z/X ordered by magnitude) with
 * {@code Shapes.collide}. {@code null} means this class declines and the caller should take the normal
 * path: for {@code -0.0} components, near the world border, and for collision contexts that are not plain.
 */
public final class OFEMUtil {
    private OFEMUtil() {
    }

    /**
     * Returns {@code deltaMovement} itself when the sweep is proven clear, the collision-resolved delta
     * otherwise, or {@code null} when declining.
     */
    public static Vec3 collide(Entity owner, AABB bounding, Vec3 deltaMovement) {
        if (negativeZero(deltaMovement.x) || negativeZero(deltaMovement.y) || negativeZero(deltaMovement.z)) {
            // Decline any movement with a -0.0 component.
            return null;
        }
        Level level = owner.level();

        // Decline near the world border, where the border shape would join the collision set.
        WorldBorder border = level.getWorldBorder();
        // The cheap distance test runs first, so isInsideCloseToBorder is reached only near the
        // border. For example, a box 0.6 wide moving dx 0.4 and dz 0.1 gives max(1.0, max(1.0,
        // 0.7)) = 1.0, so reach is 2.0.
        double reach = 2.0 * Math.max(1.0, Math.max(
            bounding.getXsize() + Math.abs(deltaMovement.x),
            bounding.getZsize() + Math.abs(deltaMovement.z)));
        if (border.getDistanceToBorder(owner.getX(), owner.getZ()) < reach
            && border.isInsideCloseToBorder(owner, bounding.expandTowards(deltaMovement))) {
            return null;
        }

        // This is fetched before any lookup, so the first call at a new game time drops the
        // previous tick's verdicts.
        TickCache cache = tickCache(level);

        // A clear sweep returns before the plain-context test, so even a non-plain context gets
        // its movement back unchanged here.
        if (sweepIsClear(level, cache, owner, bounding, deltaMovement)) {
            return deltaMovement;
        }

        CollisionContext context = CollisionContext.of(owner);
        // Non-plain contexts decline here, before any per-axis work is done.
        if (!MoveMemo.isPlain(context)) {
            return null;
        }

        return resolve(level, cache, owner, context, bounding, deltaMovement);
    }

    /** True only for {@code -0.0}, tested on the raw bits. */
    private static boolean negativeZero(double v) {
        // -0.0 == 0.0 holds under ==, so the raw bits are compared. Long.MIN_VALUE is the pattern
        // with only the sign bit set.
        return Double.doubleToRawLongBits(v) == Long.MIN_VALUE;
    }

    /**
     * Resolves the movement axis by axis: Y first, then Z before X when Z is the larger horizontal
     * component, otherwise X before Z. Each axis is clamped against the box already moved on the
     * previous axes.
     */
    private static Vec3 resolve(
        Level level,
        TickCache cache,
        Entity owner,
        CollisionContext context,
        AABB bounding,
        Vec3 deltaMovement
    ) {
        double dx = deltaMovement.x;
        double dy = deltaMovement.y;
        double dz = deltaMovement.z;
        AABB current = bounding;
        // An axis that starts at zero is skipped. An axis clamped to zero leaves the box where it
        // is.
        if (dy != 0.0) {
            dy = allowed(level, cache, owner, context, current, Direction.Axis.Y, dy);
            if (dy != 0.0) {
                current = current.move(0.0, dy, 0.0);
            }
        }
        // Ties go X first, because Z leads only when it is strictly larger.
        boolean zFirst = Math.abs(deltaMovement.x) < Math.abs(deltaMovement.z);
        if (zFirst && dz != 0.0) {
            dz = allowed(level, cache, owner, context, current, Direction.Axis.Z, dz);
            if (dz != 0.0) {
                current = current.move(0.0, 0.0, dz);
            }
        }
        if (dx != 0.0) {
            dx = allowed(level, cache, owner, context, current, Direction.Axis.X, dx);
            if (dx != 0.0) {
                current = current.move(dx, 0.0, 0.0);
            }
        }
        // This is the last axis, so the box is not moved afterwards.
        if (!zFirst && dz != 0.0) {
            dz = allowed(level, cache, owner, context, current, Direction.Axis.Z, dz);
        }
        return new Vec3(dx, dy, dz);
    }

    /**
     * Clamps one axis of the movement: first against entity colliders in the swept box, then against the
     * block shapes in that box.
     */
    private static double allowed(
        Level level,
        TickCache cache,
        Entity owner,
        CollisionContext context,
        AABB box,
        Direction.Axis axis,
        double value
    ) {
        AABB sweep = sweep(box, axis, value);
        // Entity colliders clamp first. If they stop the axis outright, the block query is
        // skipped.
        value = Shapes.collide(axis, box, EntityColliders.shapes(level, cache, owner, sweep), value);
        if (value == 0.0) {
            return 0.0;
        }
        // The sweep box still spans the unclamped value, so it covers every block the clamped move
        // can reach.
        return new BlockSweep(level, context, sweep).collide(box, axis, value);
    }

    private static AABB sweep(AABB box, Direction.Axis axis, double value) {
        return switch (axis) {
            case X -> box.expandTowards(value, 0.0, 0.0);
            case Y -> box.expandTowards(0.0, value, 0.0);
            case Z -> box.expandTowards(0.0, 0.0, value);
        };
    }

    /**
     * Returns {@code true} only when the cached bucket verdict says no block collision shape can be hit
     * and no entity collider intersects {@code bounding.expandTowards(deltaMovement)}.
     */
    private static boolean sweepIsClear(Level level, TickCache cache, Entity owner, AABB bounding, Vec3 deltaMovement) {
        long key = bucketKey(owner, bounding, deltaMovement);
        byte cached = cache.map.get(key);
        boolean blocksClear;
        // The verdict was written earlier this tick as CLEAR or BLOCKED, so the probe slots are
        // not touched.
        if (cached != TickCache.UNKNOWN) {
            blocksClear = cached == TickCache.CLEAR;
        } else {
            // One-hit probe defence: an UNKNOWN key is classified for real only once the same key has
            // been seen before, so a one-shot movement writes no entry instead of crowding out reused
            // keys (see TickCache.probeSeen).
            int probe = (int) HashCommon.mix(key) & (TickCache.PROBE_SEEN_SLOTS - 1);
            if (cache.probeSeen[probe] != key) {
                cache.probeSeen[probe] = key;
                // On a first sighting no verdict is cached and the caller takes the per-axis path.
                // That gives the same result, only slower.
                return false;
            }
            blocksClear = testClear(level, owner, bounding, deltaMovement);
            cache.map.put(key, blocksClear ? TickCache.CLEAR : TickCache.BLOCKED);
        }
        if (!blocksClear) {
            return false;
        }
        // The block phase is a no-op; entity colliders still have to be checked.
        return EntityColliders.none(level, cache, owner, bounding.expandTowards(deltaMovement));
    }

    /**
     * Conservative block test for a whole bucket: the box is moved to the entity's block-aligned cell,
     * grown by one block, and swept over the full bucket range on Y, then on X and Z in both orders.
     */
    private static boolean testClear(Level level, Entity owner, AABB bounding, Vec3 deltaMovement) {
        CollisionContext context = CollisionContext.of(owner);
        // ox, oy and oz lie in (-1, 0] and move the box to where it would sit with the entity at
        // its cell's corner. The +1.0 on each max then covers every position inside the cell. For
        // example, x = 10.3 gives ox = -0.3.
        double ox = Mth.floor(owner.getX()) - owner.getX();
        double oy = Mth.floor(owner.getY()) - owner.getY();
        double oz = Mth.floor(owner.getZ()) - owner.getZ();
        AABB region = new AABB(bounding.minX + ox, bounding.minY + oy, bounding.minZ + oz,
            bounding.maxX + ox + 1.0, bounding.maxY + oy + 1.0, bounding.maxZ + oz + 1.0);
        Interval bx = bucket(deltaMovement.x);
        Interval by = bucket(deltaMovement.y);
        Interval bz = bucket(deltaMovement.z);
        // Y is swept first, as in resolve. X and Z are then tested in both orders because the real
        // order depends on which component is larger.
        if (!clear(level, context, region, Direction.Axis.Y, by)) {
            return false;
        }
        // afterY spans every Y the bucket can reach, so both horizontal sweeps start from all of
        // those heights.
        AABB afterY = shift(region, Direction.Axis.Y, by);
        if (!clear(level, context, afterY, Direction.Axis.X, bx)) {
            return false;
        }
        if (!clear(level, context, afterY, Direction.Axis.Z, bz)) {
            return false;
        }
        if (!clear(level, context, shift(afterY, Direction.Axis.X, bx), Direction.Axis.Z, bz)) {
            return false;
        }
        if (!clear(level, context, shift(afterY, Direction.Axis.Z, bz), Direction.Axis.X, bx)) {
            return false;
        }
        return true;
    }

    /** True when no block collides with the region swept from zero to the bucket's far ends on one axis. */
    private static boolean clear(Level level, CollisionContext context, AABB region, Direction.Axis axis,
        Interval bucket) {
        // Zero is always included, so the start position is swept even when the bucket does not
        // contain 0.
        AABB swept = grow(region, axis, Math.min(0.0, bucket.lo), Math.max(0.0, bucket.hi));
        return !BlockSweep.anyCollision(level, context, swept);
    }

    /** Every position the box can reach on one axis within the bucket. */
    private static AABB shift(AABB box, Direction.Axis axis, Interval bucket) {
        return grow(box, axis, bucket.lo, bucket.hi);
    }

    private static AABB grow(AABB box, Direction.Axis axis, double lo, double hi) {
        return switch (axis) {
            case X -> new AABB(box.minX + lo, box.minY, box.minZ, box.maxX + hi, box.maxY, box.maxZ);
            case Y -> new AABB(box.minX, box.minY + lo, box.minZ, box.maxX, box.maxY + hi, box.maxZ);
            case Z -> new AABB(box.minX, box.minY, box.minZ + lo, box.maxX, box.maxY, box.maxZ + hi);
        };
    }

    /** Closed range of deltas that quantize to the same half-block step, padded by {@link #BUCKET_PAD}. */
    private record Interval(double lo, double hi) {
    }

    private static long quantize(double value) {
        return Math.round(value * Q_SCALE);
    }

    private static Interval bucket(double value) {
        // For example, 0.3 gives round(0.6) = 1, so the interval runs from 0.25 - pad to 0.75 +
        // pad. That holds every delta that rounds to 1.
        double halfBlocks = quantize(value);
        // Pad the interval so rounding at its edges stays covered.
        return new Interval((halfBlocks - 0.5) / Q_SCALE - BUCKET_PAD, (halfBlocks + 0.5) / Q_SCALE + BUCKET_PAD);
    }

    /** Multiplier for the bucket-key hash. */
    private static final long MIX = -7046029254386353131L;
    private static final double Q_SCALE = 2.0;
    private static final double BUCKET_PAD = 1.0e-4;

    private static long bucketKey(Entity owner, AABB bounding, Vec3 deltaMovement) {
        double x = owner.getX();
        double y = owner.getY();
        double z = owner.getZ();
        // Block cell and quantized movement.
        long h = 1125899906842597L;
        // Position is keyed only by its block cell, which is valid because testClear covers every
        // position inside that cell.
        h = h * MIX + Mth.floor(x);
        h = h * MIX + Mth.floor(y);
        h = h * MIX + Mth.floor(z);
        // This uses the same half-block quantization as bucket(), so the key and the swept
        // interval agree.
        h = h * MIX + quantize(deltaMovement.x);
        h = h * MIX + quantize(deltaMovement.y);
        h = h * MIX + quantize(deltaMovement.z);
        // The box bounds relative to the entity position.
        h = h * MIX + shapeBits(bounding.minX - x);
        h = h * MIX + shapeBits(bounding.minY - y);
        h = h * MIX + shapeBits(bounding.minZ - z);
        h = h * MIX + shapeBits(bounding.maxX - x);
        h = h * MIX + shapeBits(bounding.maxY - y);
        h = h * MIX + shapeBits(bounding.maxZ - z);
        h = h * MIX + owner.getType().hashCode();
        // Descending and fall state, packed as 0/1.
        h = h * MIX + (owner.isDescending() ? 1L : 0L);
        // Only whether fallDistance exceeds 2.5 enters the key.
        h = h * MIX + (owner.fallDistance > 2.5 ? 1L : 0L);
        // Living entities also key on their id.
        if (owner instanceof LivingEntity) {
            // This gives each living entity its own buckets.
            h = h * MIX + owner.getId();
        }
        return h;
    }

    /** Relative bound scaled by 2^24 and rounded. */
    private static long shapeBits(double relativeBound) {
        // Bounds closer together than 2^-24 (about 6e-8) can round to the same value.
        return Math.round(relativeBound * 16_777_216.0);
    }

    private static TickCache tickCache(Level level) {
        TickCache cache = ((CacheHolder) level).speedee$tickCache();
        long now = level.getGameTime();
        // The Long.MIN_VALUE start value makes the first use clear the map. probeSeen is left as
        // it is.
        if (cache.tick != now) {
            cache.tick = now;
            cache.map.clear();
        }
        return cache;
    }
}
