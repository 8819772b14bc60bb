/*
 * A server-side level whose getAllEntities gives the listed entities.
 */
package net.minecraft.server.level;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

/** Stand-in for the game's server-side level. */
public class ServerLevel extends Level {
    public ServerLevel() {
        super(false);
    }

    public Iterable<Entity> getAllEntities() {
        return listedEntities();
    }
}
