package net.minecraft.world.level.block;

import java.util.Set;

import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Stand-in for the game's block: a collision shape and tags, with a single state. */
public class Block {
    public final VoxelShape collisionShape;
    public final Set<TagKey<Block>> tags;
    private final BlockState defaultState = new BlockState(this);

    @SafeVarargs
    public Block(VoxelShape collisionShape, TagKey<Block>... tags) {
        this.collisionShape = collisionShape;
        this.tags = Set.of(tags);
    }

    public BlockState defaultBlockState() {
        return defaultState;
    }
}
