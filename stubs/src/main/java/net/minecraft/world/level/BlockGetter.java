package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/** Stand-in for the game's read-only view of blocks: a level or one of its chunks. */
public interface BlockGetter {
    BlockState getBlockState(BlockPos pos);
}
