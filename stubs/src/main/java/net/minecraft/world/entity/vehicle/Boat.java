package net.minecraft.world.entity.vehicle;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/** Stand-in for the game's boat: an entity that others collide with as with a block. */
public class Boat extends Entity {
    public Boat(Level level, double x, double y, double z) {
        super(EntityType.OAK_BOAT, level);
        setPos(x, y, z);
    }

    @Override
    public boolean canBeCollidedWith(Entity other) {
        return true;
    }
}
