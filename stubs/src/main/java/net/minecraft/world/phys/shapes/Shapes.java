package net.minecraft.world.phys.shapes;

import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;

/** Stand-in for the game's shape factory and multi-shape collision. */
public final class Shapes {
    private static final VoxelShape EMPTY = new VoxelShape(List.of());
    private static final VoxelShape BLOCK = create(new AABB(0.0, 0.0, 0.0, 1.0, 1.0, 1.0));

    private Shapes() {
    }

    public static VoxelShape empty() {
        return EMPTY;
    }

    public static VoxelShape block() {
        return BLOCK;
    }

    public static VoxelShape create(AABB box) {
        return new VoxelShape(List.of(box));
    }

    /** Folds {@link VoxelShape#collide} over the shapes. */
    public static double collide(Direction.Axis axis, AABB box, Iterable<VoxelShape> shapes, double value) {
        // The game's version returns 0 once the move left is below 1.0E-7. This loop keeps tiny
        // moves as they are.
        for (VoxelShape shape : shapes) {
            value = shape.collide(axis, box, value);
        }
        return value;
    }
}
