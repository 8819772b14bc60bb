package com.elbenia.speedeeentity.ofem;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

/**
 * The entities of a client level. A class of its own so that the client-only {@link ClientLevel} is
 * only loaded when a client level is asked, never on a dedicated server.
 */
public final class ClientEntities {
	private ClientEntities() {
	}

	/** The entities of `level`, which must be a client level. */
	public static Iterable<Entity> all(Level level) {
		return ((ClientLevel) level).entitiesForRendering();
	}
}
