/*
 * An integer block position, equal by all three coordinates, with a stream over every cell a box
 * reaches and a mutable subclass set in place.
 */
package net.minecraft.core;

import java.util.stream.IntStream;
import java.util.stream.Stream;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Stand-in for the game's block position. */
public class BlockPos {
    protected int x;
    protected int y;
    protected int z;

    public BlockPos(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public static BlockPos containing(Vec3 v) {
        return new BlockPos(Mth.floor(v.x), Mth.floor(v.y), Mth.floor(v.z));
    }

    /** Every block position whose cell the box reaches, faces included. */
    public static Stream<BlockPos> betweenClosedStream(AABB box) {
        int minY = Mth.floor(box.minY);
        int maxY = Mth.floor(box.maxY);
        int minZ = Mth.floor(box.minZ);
        int maxZ = Mth.floor(box.maxZ);
        return IntStream.rangeClosed(Mth.floor(box.minX), Mth.floor(box.maxX)).boxed().flatMap(x ->
                IntStream.rangeClosed(minY, maxY).boxed().flatMap(y ->
                        IntStream.rangeClosed(minZ, maxZ).mapToObj(z -> new BlockPos(x, y, z))));
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BlockPos p && p.x == x && p.y == y && p.z == z;
    }

    @Override
    public int hashCode() {
        return (y + z * 31) * 31 + x;
    }

    @Override
    public String toString() {
        return "BlockPos{x=" + x + ", y=" + y + ", z=" + z + "}";
    }

    /** A position that is moved in place, for loops over many blocks. */
    public static class MutableBlockPos extends BlockPos {
        public MutableBlockPos() {
            super(0, 0, 0);
        }

        public MutableBlockPos set(int x, int y, int z) {
            this.x = x;
            this.y = y;
            this.z = z;
            return this;
        }
    }
}
