package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** Stand-in for the game's loaded chunk: a 16x16 column of sections over the level's build height. */
public class LevelChunk implements BlockGetter {
    private final Level level;
    private final LevelChunkSection[] sections;

    /**
     * Takes only the level and no chunk position, unlike the game's chunk constructor, which needs
     * its position too.
     */
    public LevelChunk(Level level) {
        this.level = level;
        this.sections = new LevelChunkSection[level.getSectionIndex(level.getMaxY()) + 1];
        for (int i = 0; i < sections.length; i++) {
            sections[i] = new LevelChunkSection();
        }
    }

    public LevelChunkSection getSection(int index) {
        return sections[index];
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        if (level.isOutsideBuildHeight(pos.getY())) {
            return Blocks.AIR.defaultBlockState();
        }
        return sections[level.getSectionIndex(pos.getY())].getBlockState(pos.getX() & 15, pos.getY() & 15, pos.getZ() & 15);
    }

    public void setBlockState(BlockPos pos, BlockState state) {
        sections[level.getSectionIndex(pos.getY())].setBlockState(pos.getX() & 15, pos.getY() & 15, pos.getZ() & 15, state);
    }
}
