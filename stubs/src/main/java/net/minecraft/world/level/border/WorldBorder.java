package net.minecraft.world.level.border;

import java.util.List;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Stand-in for the game's world border: a square around a centre, solid from outside. */
public class WorldBorder {
    private double centerX;
    private double centerZ;
    private double size = 5.9999968E7;

    public void setCenter(double x, double z) {
        centerX = x;
        centerZ = z;
    }

    public void setSize(double size) {
        this.size = size;
    }

    /** Distance to the nearest edge, negative outside. */
    public double getDistanceToBorder(double x, double z) {
        double half = size / 2.0;
        return Math.min(half - Math.abs(x - centerX), half - Math.abs(z - centerZ));
    }

    /** Whether the entity is inside and near enough to the border for a move of {@code box} to meet it. */
    public boolean isInsideCloseToBorder(Entity entity, AABB box) {
        double margin = Math.max(Math.max(box.getXsize(), box.getZsize()), 1.0);
        double distance = getDistanceToBorder(entity.getX(), entity.getZ());
        return distance >= 0.0 && distance < margin * 2.0;
    }

    /** Everything outside the border, at every height. */
    public VoxelShape getCollisionShape() {
        double inf = Double.POSITIVE_INFINITY;
        double half = size / 2.0;
        double minX = centerX - half;
        double maxX = centerX + half;
        double minZ = centerZ - half;
        double maxZ = centerZ + half;
        return new VoxelShape(List.of(new AABB(-inf, -inf, -inf, minX, inf, inf), new AABB(maxX, -inf, -inf, inf, inf, inf),
                new AABB(minX, -inf, -inf, maxX, inf, minZ), new AABB(minX, -inf, maxZ, maxX, inf, inf)));
    }
}
