package net.minecraft.world.phys.shapes;

import net.minecraft.world.entity.Entity;

/** Stand-in for the game's collision context: who asks for a collision shape. */
public interface CollisionContext {
    static CollisionContext of(Entity entity) {
        return new EntityCollisionContext();
    }
}
