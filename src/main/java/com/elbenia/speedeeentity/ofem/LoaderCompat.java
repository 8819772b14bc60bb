package com.elbenia.speedeeentity.ofem;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.world.entity.Entity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Checks for installed mods that the optimisations must step aside for. */
public final class LoaderCompat {
	private static final Logger LOGGER = LoggerFactory.getLogger("speedeeentity");

	private LoaderCompat() {
	}

	/** Mods that keep blocks outside the level's chunk sections, so empty-air scans cannot be skipped. */
	private static final String[] AIR_SCAN_MODS = {"valkyrienskies", "sable"};

	/** Returned when the mod list could not be read; distinct from every real id. */
	private static final String UNKNOWN = "<mod list unavailable>";

	/** The id last reported, so each one is logged only once in a row. */
	private static volatile String reportedAirScans;

	/**
	 * The first of `ids` that is installed, {@link #UNKNOWN} if the mod list could not be read, {@code null} if none is installed.
	 */
	private static String firstPresent(String[] ids) {
		// Any failure while reading the mod list yields UNKNOWN. Callers treat that as present, so
		// the optimisation steps aside.
		try {
			FabricLoader loader = FabricLoader.getInstance();
			for (String id : ids) {
				if (loader.isModLoaded(id)) {
					return id;
				}
			}
			return null;
		} catch (Throwable t) {
			return UNKNOWN;
		}
	}

	/** Whether empty-air scanning must be suppressed entirely (see {@link #AIR_SCAN_MODS}). */
	public static boolean hidesBlocksFromAirScans() {
		String id = firstPresent(AIR_SCAN_MODS);
		// A message is logged only when the id differs from the last one reported. If the answer
		// alternates between two ids, each change logs again.
		if (id != null && !id.equals(reportedAirScans)) {
			reportedAirScans = id;
			if (UNKNOWN.equals(id)) {
				LOGGER.warn("Could not determine whether a mod with off-level blocks is installed; not skipping empty-air scans. Set disableWithIncompatibleMods=false to override.");
			} else {
				LOGGER.info("{} is installed and keeps blocks outside the level's chunk sections; not skipping empty-air scans. Set disableWithIncompatibleMods=false to override.", id);
			}
		}
		// UNKNOWN counts as present, so empty-air scans are not skipped when the mod list cannot
		// be read.
		return id != null;
	}

	/**
	 * The parts of a multipart entity.
	 *
	 * @return the entity's parts, or {@code null} if it has none; this platform always returns {@code null}
	 */
	public static Entity[] parts(Entity entity) {
		// Callers must handle null.
		return null;
	}
}
