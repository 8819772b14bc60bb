/*
 * A box that moves by its velocity each tick and is stopped by block shapes, by entities that
 * allow collision and by the world border, taking Y first. Each move also updates ground state,
 * fall distance, fire ticks and the supporting block.
 */
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.entity.EntityAccess;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Stand-in for the game's entity: a box at a position that moves by its velocity each tick and
 * collides with blocks, the world border and the entities that can be collided with.
 */
public class Entity implements EntityAccess {
    private static int nextId;

    private final EntityType<?> type;
    private final Level level;
    private final int id = ++nextId;
    private double x;
    private double y;
    private double z;
    private AABB bb;
    private Vec3 deltaMovement = Vec3.ZERO;
    private boolean onGround;
    public double fallDistance;
    private boolean removed;
    private int remainingFireTicks;
    private Optional<BlockPos> mainSupportingBlockPos = Optional.empty();

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        this.bb = type.makeBoundingBox(0.0, 0.0, 0.0);
    }

    public Level level() {
        return level;
    }

    public EntityType<?> getType() {
        return type;
    }

    public int getId() {
        return id;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public Vec3 position() {
        return new Vec3(x, y, z);
    }

    /** The box always follows from the position, so equal positions give equal boxes. */
    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.bb = type.makeBoundingBox(x, y, z);
        level.updateSection(this);
    }

    public AABB getBoundingBox() {
        return bb;
    }

    public Vec3 getDeltaMovement() {
        return deltaMovement;
    }

    public void setDeltaMovement(Vec3 deltaMovement) {
        this.deltaMovement = deltaMovement;
    }

    public boolean onGround() {
        return onGround;
    }

    /**
     * Always false in this stub, unlike the game, where an entity is descending while it sneaks.
     */
    public boolean isDescending() {
        return false;
    }

    public boolean isSpectator() {
        return false;
    }

    public boolean isRemoved() {
        return removed;
    }

    public void discard() {
        removed = true;
        level.removeEntity(this);
    }

    public boolean isOnFire() {
        return remainingFireTicks > 0;
    }

    public Optional<BlockPos> getMainSupportingBlockPos() {
        return mainSupportingBlockPos;
    }

    /** Whether other entities bump into this one as into a block. */
    public boolean canBeCollidedWith(Entity other) {
        return false;
    }

    public boolean canCollideWith(Entity other) {
        return other.canBeCollidedWith(this);
    }

    public void tick() {
        move(deltaMovement);
    }

    /**
     * This stub never tries a step up, which the game's move does for entities that can step, so
     * the result is exactly what collideBoundingBox allows.
     */
    public void move(Vec3 movement) {
        Vec3 from = position();
        Vec3 moved = collide(movement);
        setPos(x + moved.x, y + moved.y, z + moved.z);
        boolean verticalCollision = movement.y != moved.y;
        onGround = verticalCollision && movement.y < 0.0;
        deltaMovement = new Vec3(movement.x != moved.x ? 0.0 : deltaMovement.x, verticalCollision ? 0.0 : deltaMovement.y,
                movement.z != moved.z ? 0.0 : deltaMovement.z);
        checkSupportingBlock(onGround, moved);
        if (onGround) {
            fallDistance = 0.0;
        } else if (moved.y < 0.0) {
            fallDistance -= moved.y;
        }
        // A block on the path that stops a fall, such as a cobweb, resets the fall.
        if (level.clip(new ClipContext(from, position())).getType() != BlockHitResult.Type.MISS) {
            fallDistance = 0.0;
        }
        if (level.getBlockStatesIfLoaded(bb.deflate(1.0E-6)).anyMatch(state -> state.is(BlockTags.FIRE) || state.is(Blocks.LAVA))) {
            remainingFireTicks = 160;
        } else if (remainingFireTicks > 0) {
            remainingFireTicks--;
        }
    }

    protected void checkSupportingBlock(boolean onGround, Vec3 movement) {
        mainSupportingBlockPos = onGround
                ? level.findSupportingBlock(this, new AABB(bb.minX, bb.minY - 1.0E-6, bb.minZ, bb.maxX, bb.minY, bb.maxZ))
                : Optional.empty();
    }

    private Vec3 collide(Vec3 movement) {
        AABB box = getBoundingBox();
        List<VoxelShape> entityShapes = level.getEntityCollisions(this, box.expandTowards(movement));
        return collideBoundingBox(this, movement, box, level, entityShapes);
    }

    /**
     * The movement allowed against the entity shapes, the world border when near it, and the blocks in
     * the swept box: Y first, then X and Z, Z first only when it is the larger.
     */
    public static Vec3 collideBoundingBox(Entity entity, Vec3 movement, AABB box, Level level, List<VoxelShape> entityShapes) {
        AABB swept = box.expandTowards(movement);
        List<VoxelShape> shapes = new ArrayList<>(entityShapes);
        WorldBorder border = level.getWorldBorder();
        if (entity != null && border.isInsideCloseToBorder(entity, swept)) {
            shapes.add(border.getCollisionShape());
        }
        shapes.addAll(level.getBlockCollisions(entity, swept));
        double dx = movement.x;
        double dy = movement.y;
        double dz = movement.z;
        if (dy != 0.0) {
            dy = Shapes.collide(Direction.Axis.Y, box, shapes, dy);
            if (dy != 0.0) {
                box = box.move(0.0, dy, 0.0);
            }
        }
        boolean zFirst = Math.abs(dx) < Math.abs(dz);
        if (zFirst && dz != 0.0) {
            dz = Shapes.collide(Direction.Axis.Z, box, shapes, dz);
            if (dz != 0.0) {
                box = box.move(0.0, 0.0, dz);
            }
        }
        if (dx != 0.0) {
            dx = Shapes.collide(Direction.Axis.X, box, shapes, dx);
            if (dx != 0.0) {
                box = box.move(dx, 0.0, 0.0);
            }
        }
        if (!zFirst && dz != 0.0) {
            dz = Shapes.collide(Direction.Axis.Z, box, shapes, dz);
        }
        return new Vec3(dx, dy, dz);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + type + " #" + id + " at " + x + ", " + y + ", " + z + "]";
    }
}
