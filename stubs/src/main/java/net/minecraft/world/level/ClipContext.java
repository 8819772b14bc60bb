package net.minecraft.world.level;

import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Stand-in for the game's ray query. The only ray cast here is the fall-reset one, which sees the
 * blocks that stop a fall and passes through everything else.
 */
public class ClipContext {
    private final Vec3 from;
    private final Vec3 to;

    public ClipContext(Vec3 from, Vec3 to) {
        this.from = from;
        this.to = to;
    }

    public Vec3 getFrom() {
        return from;
    }

    public Vec3 getTo() {
        return to;
    }

    public boolean sees(BlockState state) {
        return state.is(BlockTags.FALL_DAMAGE_RESETTING);
    }
}
