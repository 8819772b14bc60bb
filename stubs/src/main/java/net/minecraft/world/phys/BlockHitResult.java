package net.minecraft.world.phys;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

/** Stand-in for the game's ray hit on a block, or the miss of a ray that hit nothing. */
public class BlockHitResult {
    /**
     * The game's class extends HitResult and uses that class's Type, which also has ENTITY. This
     * one stands alone, and its Type has only MISS and BLOCK.
     */
    public enum Type { MISS, BLOCK }

    private final Type type;
    private final Vec3 location;
    private final Direction direction;
    private final BlockPos blockPos;
    private final boolean inside;

    public BlockHitResult(Vec3 location, Direction direction, BlockPos blockPos, boolean inside) {
        this(Type.BLOCK, location, direction, blockPos, inside);
    }

    private BlockHitResult(Type type, Vec3 location, Direction direction, BlockPos blockPos, boolean inside) {
        this.type = type;
        this.location = location;
        this.direction = direction;
        this.blockPos = blockPos;
        this.inside = inside;
    }

    public static BlockHitResult miss(Vec3 location, Direction direction, BlockPos blockPos) {
        return new BlockHitResult(Type.MISS, location, direction, blockPos, false);
    }

    public Type getType() {
        return type;
    }

    public Vec3 getLocation() {
        return location;
    }

    public Direction getDirection() {
        return direction;
    }

    public BlockPos getBlockPos() {
        return blockPos;
    }

    public boolean isInside() {
        return inside;
    }
}
