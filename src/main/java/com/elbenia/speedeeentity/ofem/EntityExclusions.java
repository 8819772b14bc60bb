/*
 * Parses a comma- or whitespace-separated list into exact ids and whole namespaces and holds them
 * as pending. The first `excludes` call then matches them against the registered entity types and
 * swaps in an identity set that later calls read without locking. A new `set` call puts pending
 * entries back, so they are resolved again.
 */
package com.elbenia.speedeeentity.ofem;

import it.unimi.dsi.fastutil.objects.ReferenceOpenHashSet;

import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Which entity types the optimisation leaves entirely to vanilla, as configured by `excludedEntities`.
 */
public final class EntityExclusions {
	private static final Logger LOGGER = LoggerFactory.getLogger("speedeeentity");

	private EntityExclusions() {
	}

	/**
	 * Raw `excludedEntities` entries, or a resolved set of entity types produced by {@link #resolve}. Resolution is deferred until the first call to
	 * {@link #excludes} so entries are matched against the registered entity types.
	 */
	private static volatile Object state;

	private record Pending(Set<String> ids, Set<String> namespaces) {
	}

	public static synchronized void set(String raw) {
		Set<String> ids = new LinkedHashSet<>();
		Set<String> namespaces = new LinkedHashSet<>();
		// Input is lowercased and split on runs of commas or whitespace; a leading separator
		// yields an empty entry. For example, "minecraft:boat, create" gives the id
		// "minecraft:boat" and the namespace "create".
		for (String entry : raw.toLowerCase(Locale.ROOT).split("[,\\s]+")) {
			if (entry.isEmpty()) {
				continue;
			}
			// "create:*" and a bare "create" both select the whole namespace.
			if (entry.endsWith(":*")) {
				namespaces.add(entry.substring(0, entry.length() - 2));
			} else if (entry.indexOf(':') >= 0) {
				ids.add(entry);
			} else {
				namespaces.add(entry);
			}
		}
		// With no entries the state is null, so `excludes` returns false without touching the
		// registry.
		state = ids.isEmpty() && namespaces.isEmpty() ? null : new Pending(ids, namespaces);
	}

	public static boolean excludes(Entity entity) {
		Object s = state;
		if (s == null || entity == null) {
			return false;
		}
		// Under its lock, `resolve` reads the state again, because another thread may already have
		// resolved it.
		Set<?> types = s instanceof Set<?> resolved ? resolved : resolve();
		return types.contains(entity.getType());
	}

	private static synchronized Set<?> resolve() {
		Object s = state;
		if (s instanceof Pending pending) {
			var types = new ReferenceOpenHashSet<EntityType<?>>();
			Set<String> unmatched = new LinkedHashSet<>(pending.ids);
			unmatched.addAll(pending.namespaces);
			for (EntityType<?> type : BuiltInRegistries.ENTITY_TYPE) {
				String id = String.valueOf(EntityType.getKey(type));
				// Math.max keeps an id without a colon from giving substring(0, -1); its namespace
				// is empty instead.
				String namespace = id.substring(0, Math.max(id.indexOf(':'), 0));
				if (pending.ids.contains(id) || pending.namespaces.contains(namespace)) {
					types.add(type);
					unmatched.remove(id);
					unmatched.remove(namespace);
				}
			}
			LOGGER.info("excludedEntities: leaving {} entity type(s) to vanilla", types.size());
			if (!unmatched.isEmpty()) {
				LOGGER.warn("excludedEntities: no registered entity type matches {}", unmatched);
			}
			state = types;
			return types;
		}
		// The state may have been set to null, or already resolved, between the unlocked read and
		// taking the lock.
		return s == null ? Set.of() : (Set<?>) s;
	}
}
