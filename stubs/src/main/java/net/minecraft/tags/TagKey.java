package net.minecraft.tags;

/** Stand-in for the game's tag key: a named group of blocks. */
public record TagKey<T>(String location) {
}
