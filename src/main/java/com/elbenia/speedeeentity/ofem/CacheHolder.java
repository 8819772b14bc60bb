package com.elbenia.speedeeentity.ofem;

import net.minecraft.world.entity.Entity;

/**
 * What this mod keeps on every {@link net.minecraft.world.level.Level}; {@code LevelCacheMixin} implements
 * it there, so any level can be cast to it.
 */
public interface CacheHolder {
	/** The level's own {@link TickCache}, created on first use. */
	TickCache speedee$tickCache();

	/** Every entity of the level, or {@code null} where the level cannot list them. */
	Iterable<Entity> speedee$allEntities();
}
