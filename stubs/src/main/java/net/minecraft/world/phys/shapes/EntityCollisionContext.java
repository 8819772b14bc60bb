package net.minecraft.world.phys.shapes;

/** Stand-in for the game's plain collision context of an entity; no block here asks it anything. */
public class EntityCollisionContext implements CollisionContext {
}
