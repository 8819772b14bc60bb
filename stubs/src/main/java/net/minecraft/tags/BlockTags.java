package net.minecraft.tags;

import net.minecraft.world.level.block.Block;

/** Stand-in for the game's block tags used here. */
public final class BlockTags {
    public static final TagKey<Block> FIRE = new TagKey<>("minecraft:fire");
    /** Blocks that stop a fall: the fall-reset ray sees them. */
    public static final TagKey<Block> FALL_DAMAGE_RESETTING = new TagKey<>("minecraft:fall_damage_resetting");

    private BlockTags() {
    }
}
