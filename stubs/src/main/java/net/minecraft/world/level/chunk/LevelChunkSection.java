package net.minecraft.world.level.chunk;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** Stand-in for the game's 16x16x16 block section, which knows whether it holds only air. */
public class LevelChunkSection {
    /** Null while the section has never held anything but air. */
    private BlockState[] states;
    private int nonAir;

    public boolean hasOnlyAir() {
        return nonAir == 0;
    }

    public BlockState getBlockState(int x, int y, int z) {
        return states == null ? Blocks.AIR.defaultBlockState() : states[index(x, y, z)];
    }

    /** Local coordinates 0 to 15. */
    public void setBlockState(int x, int y, int z, BlockState state) {
        if (states == null) {
            states = new BlockState[4096];
            java.util.Arrays.fill(states, Blocks.AIR.defaultBlockState());
        }
        int i = index(x, y, z);
        nonAir += (state.isAir() ? 0 : 1) - (states[i].isAir() ? 0 : 1);
        states[i] = state;
    }

    private static int index(int x, int y, int z) {
        return (y << 8) | (z << 4) | x;
    }
}
