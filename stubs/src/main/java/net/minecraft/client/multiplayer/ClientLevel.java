/*
 * A client-side level whose rendering list is the listed entities.
 */
package net.minecraft.client.multiplayer;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

/** Stand-in for the game's client-side level. */
public class ClientLevel extends Level {
    public ClientLevel() {
        super(true);
    }

    public Iterable<Entity> entitiesForRendering() {
        return listedEntities();
    }
}
