package net.minecraft.core;

/** Stand-in for the game's six block faces and three axes. */
public enum Direction {
    DOWN(0, -1, 0), UP(0, 1, 0), NORTH(0, 0, -1), SOUTH(0, 0, 1), WEST(-1, 0, 0), EAST(1, 0, 0);

    private final int x;
    private final int y;
    private final int z;

    Direction(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** The face whose normal points most along the vector; the first in order on a tie. */
    public static Direction getNearest(double dx, double dy, double dz) {
        Direction nearest = DOWN;
        double best = Double.NEGATIVE_INFINITY;
        for (Direction d : values()) {
            double dot = d.x * dx + d.y * dy + d.z * dz;
            if (dot > best) {
                best = dot;
                nearest = d;
            }
        }
        return nearest;
    }

    public enum Axis { X, Y, Z }
}
