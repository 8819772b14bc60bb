package net.minecraft.world.level.entity;

/** Stand-in for the game's chunk status for entities: a hidden chunk's entities are neither listed nor ticked. */
public enum Visibility {
    HIDDEN(false), TRACKED(true);

    private final boolean accessible;

    Visibility(boolean accessible) {
        this.accessible = accessible;
    }

    public boolean isAccessible() {
        return accessible;
    }
}
