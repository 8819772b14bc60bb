package net.minecraft.util;

/** Stand-in for the game's math helpers. */
public final class Mth {
    private Mth() {
    }

    public static int floor(double value) {
        return (int) Math.floor(value);
    }
}
