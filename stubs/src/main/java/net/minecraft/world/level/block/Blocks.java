package net.minecraft.world.level.block;

import net.minecraft.tags.BlockTags;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.Shapes;

/** Stand-in for the game's blocks: the few a run here builds with. */
public final class Blocks {
    public static final Block AIR = new Block(Shapes.empty());
    public static final Block STONE = new Block(Shapes.block());
    /** A bottom half slab. */
    public static final Block SMOOTH_STONE_SLAB = new Block(Shapes.create(new AABB(0.0, 0.0, 0.0, 1.0, 0.5, 1.0)));
    public static final Block LAVA = new Block(Shapes.empty());
    public static final Block FIRE = new Block(Shapes.empty(), BlockTags.FIRE);
    public static final Block COBWEB = new Block(Shapes.empty(), BlockTags.FALL_DAMAGE_RESETTING);

    private Blocks() {
    }
}
