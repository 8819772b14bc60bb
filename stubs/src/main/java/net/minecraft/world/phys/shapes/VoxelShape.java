package net.minecraft.world.phys.shapes;

import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;

/** Stand-in for the game's collision shape: a union of boxes. */
public class VoxelShape {
    /** Boxes closer than this on an axis count as touching, not overlapping. */
    private static final double EPSILON = 1.0E-7;

    private final List<AABB> boxes;

    public VoxelShape(List<AABB> boxes) {
        this.boxes = boxes;
    }

    public boolean isEmpty() {
        return boxes.isEmpty();
    }

    public List<AABB> toAabbs() {
        return boxes;
    }

    public AABB bounds() {
        AABB b = boxes.get(0);
        for (AABB o : boxes) {
            b = new AABB(Math.min(b.minX, o.minX), Math.min(b.minY, o.minY), Math.min(b.minZ, o.minZ),
                    Math.max(b.maxX, o.maxX), Math.max(b.maxY, o.maxY), Math.max(b.maxZ, o.maxZ));
        }
        return b;
    }

    public VoxelShape move(double dx, double dy, double dz) {
        return new VoxelShape(boxes.stream().map(b -> b.move(dx, dy, dz)).toList());
    }

    /**
     * Clamps a move of {@code box} along one axis against the boxes that overlap it on the other two
     * axes. A move is shortened, never turned back, so the answer does not depend on box order.
     */
    public double collide(Direction.Axis axis, AABB box, double value) {
        for (AABB b : boxes) {
            if (overlaps(b, box, axis == Direction.Axis.X ? Direction.Axis.Y : Direction.Axis.X)
                    && overlaps(b, box, axis == Direction.Axis.Z ? Direction.Axis.Y : Direction.Axis.Z)) {
                if (value > 0.0 && b.min(axis) >= box.max(axis) - EPSILON) {
                    value = Math.min(value, Math.max(0.0, b.min(axis) - box.max(axis)));
                } else if (value < 0.0 && b.max(axis) <= box.min(axis) + EPSILON) {
                    value = Math.max(value, Math.min(0.0, b.max(axis) - box.min(axis)));
                }
            }
        }
        return value;
    }

    private static boolean overlaps(AABB a, AABB b, Direction.Axis axis) {
        return a.max(axis) > b.min(axis) + EPSILON && a.min(axis) < b.max(axis) - EPSILON;
    }
}
