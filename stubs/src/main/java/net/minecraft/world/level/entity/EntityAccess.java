package net.minecraft.world.level.entity;

/** Stand-in for what the game's entity sections hold. */
public interface EntityAccess {
}
