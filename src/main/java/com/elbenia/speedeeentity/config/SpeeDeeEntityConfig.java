/*
 * Reads the mod's properties file through load(), turns each entry into a checked value, and
 * publishes the results in public volatile statics that the collision and movement mixins read on
 * each move. Each key goes through readDouble or readBoolean with its default as the fallback, and
 * the threshold is then range-checked by inRangeOrDefault, so a bad entry costs only that one
 * setting. After parsing, the effective skipAirScans is derived from the requested value and the
 * compatibility switch, and write() regenerates the whole file with its comments. Until load()
 * runs, the statics keep their field-initialiser defaults.
 */
package com.elbenia.speedeeentity.config;

import com.elbenia.speedeeentity.ofem.EntityExclusions;
import com.elbenia.speedeeentity.ofem.LoaderCompat;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import net.fabricmc.loader.api.FabricLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SpeeDeeEntity configuration, stored at {@code <instance>/config/speedeeentity.properties}.
 *
 * <p>The values are plain {@code volatile} statics written in {@link #load()} and read by the
 * movement mixins.
 */
public final class SpeeDeeEntityConfig {

    private static final Logger LOGGER = LoggerFactory.getLogger("speedeeentity");

    private static final String FILE_NAME = "speedeeentity.properties";

    /**
     * These strings are the property names both read and written; renaming one leaves an existing
     * file's entry unrecognised, so that setting reverts to its default and the old entry is gone
     * after the next rewrite.
     */
    private static final String KEY_THRESHOLD = "velocityThresholdSq";
    private static final String KEY_OFEM_TNT = "enableOfemForTnt";
    private static final String KEY_OFEM_ALL = "enableOfemForAll";
    private static final String KEY_DISABLE_INCOMPAT = "disableWithIncompatibleMods";
    private static final String KEY_USE_ENTITY_INDEX = "useEntityIndex";
    private static final String KEY_SHARE_IDENTICAL = "shareIdenticalMoves";
    private static final String KEY_SKIP_AIR_SCANS = "skipAirScans";
    private static final String KEY_EXCLUDED_ENTITIES = "excludedEntities";

    /** About 3.46 blocks/tick. */
    private static final double DEFAULT_THRESHOLD_SQ = 12.0;
    /** Accepted range for the threshold; values outside it fall back to the default. */
    private static final double MIN_THRESHOLD_SQ = 0.0;
    private static final double MAX_THRESHOLD_SQ = 10_000.0;

    private static final boolean DEFAULT_OFEM_TNT = true;
    private static final boolean DEFAULT_OFEM_ALL = true;
    private static final boolean DEFAULT_DISABLE_INCOMPAT = true;
    private static final boolean DEFAULT_USE_ENTITY_INDEX = true;
    private static final boolean DEFAULT_SHARE_IDENTICAL = true;
    private static final boolean DEFAULT_SKIP_AIR_SCANS = true;
    private static final String DEFAULT_EXCLUDED_ENTITIES = "";

    /** Minimum squared velocity required before the entity-move optimisation activates. */
    public static volatile double thresholdSq = DEFAULT_THRESHOLD_SQ;
    /** Enable the optimised move for primed TNT specifically. */
    public static volatile boolean ofemTnt = DEFAULT_OFEM_TNT;
    /** Enable the optimised move for all entities. */
    public static volatile boolean ofemAll = DEFAULT_OFEM_ALL;
    /** Answer entity-vs-entity collision from a per-tick index instead of scanning each move. */
    public static volatile boolean useEntityIndex = DEFAULT_USE_ENTITY_INDEX;
    /** Let identical non-living entities share one collision and supporting-block answer. */
    public static volatile boolean shareIdenticalMoves = DEFAULT_SHARE_IDENTICAL;
    /** Skip the per-move world scans whose answer is already known to be "nothing". */
    public static volatile boolean skipAirScans = DEFAULT_SKIP_AIR_SCANS;

    /**
     * Holds only static state and methods and is never instantiated.
     */
    private SpeeDeeEntityConfig() {
    }

    /**
     * Load (or create on first run) {@code speedeeentity.properties}. Bad values are logged and
     * fall back to the defaults above.
     */
    public static void load() {
        // The path is resolved on every call, so calling load() again re-reads whatever the file
        // holds now.
        Path configFile = FabricLoader.getInstance().getConfigDir().resolve(FILE_NAME);
        Properties props = new Properties();
        boolean readFailed = false;
        // A missing file leaves props empty, so every read below returns its default and the write
        // at the end creates the file with those defaults.
        if (Files.exists(configFile)) {
            try (Reader reader = Files.newBufferedReader(configFile, StandardCharsets.UTF_8)) {
                props.load(reader);
            } catch (IOException | IllegalArgumentException e) {
                // A malformed unicode escape throws IllegalArgumentException. The entries read
                // before the failure are dropped, so the defaults apply as logged.
                LOGGER.error("Could not read {} — using defaults for this session", configFile, e);
                props.clear();
                // Marks the session as running on defaults, which skips the rewrite at the end and
                // leaves the unreadable file untouched.
                readFailed = true;
            }
        }

        // readDouble handles absent or unparsable text, and inRangeOrDefault handles parsable but
        // unusable numbers. For example, "abc" gives 12.0 from the first, "20000" parses but
        // exceeds 10000 and gives 12.0 from the second, and "NaN" parses to NaN and is rejected as
        // non-finite.
        thresholdSq = inRangeOrDefault(readDouble(props, KEY_THRESHOLD, DEFAULT_THRESHOLD_SQ));
        ofemTnt = readBoolean(props, KEY_OFEM_TNT, DEFAULT_OFEM_TNT);
        ofemAll = readBoolean(props, KEY_OFEM_ALL, DEFAULT_OFEM_ALL);
        useEntityIndex = readBoolean(props, KEY_USE_ENTITY_INDEX, DEFAULT_USE_ENTITY_INDEX);
        shareIdenticalMoves = readBoolean(props, KEY_SHARE_IDENTICAL, DEFAULT_SHARE_IDENTICAL);
        // This is kept apart from the field because the effective value below can be forced off.
        // The file records the requested value, so a forced-off session does not switch the
        // setting off for later sessions.
        boolean skipAirScansRequested = readBoolean(props, KEY_SKIP_AIR_SCANS, DEFAULT_SKIP_AIR_SCANS);
        // The list is handed on as one trimmed string; EntityExclusions does all parsing of it.
        String exclusions = props.getProperty(KEY_EXCLUDED_ENTITIES, DEFAULT_EXCLUDED_ENTITIES).trim();
        EntityExclusions.set(exclusions);

        // Only the air-scan skipping has to stand down for mods that keep blocks outside the
        // level's own chunk sections, and only while disableWithIncompatibleMods is on.
        boolean disableIncompat = readBoolean(props, KEY_DISABLE_INCOMPAT, DEFAULT_DISABLE_INCOMPAT);
        // Example: requested true, disableWithIncompatibleMods true and
        // LoaderCompat.hidesBlocksFromAirScans() true gives false. The same with
        // disableWithIncompatibleMods false stays true, and a requested false is always false.
        skipAirScans = skipAirScansRequested
                && !(disableIncompat && LoaderCompat.hidesBlocksFromAirScans());

        // Only rewrite the file when it was read successfully, so a read error does not replace
        // the user's settings with defaults.
        if (!readFailed) {
            // The whole file is regenerated from the loaded values, so unknown keys are dropped
            // and any entry that fell back is written as its default: skipAirScans=yes becomes
            // true. Only three values come from arguments; the rest are read from the statics,
            // which must already be assigned.
            write(configFile, disableIncompat, skipAirScansRequested, exclusions);
        }
    }

    private static void write(Path configFile, boolean disableIncompat, boolean skipAirScansRequested,
                              String exclusions) {
        // Each section fills its placeholders in the order default, key, value. The threshold
        // section adds the two range bounds first, and the exclusions section has only key and
        // value, for 25 arguments in all. A new setting needs its text and its arguments inserted
        // at the same position.
        String body = """
                # SpeeDeeEntity configuration.

                # Minimum squared velocity required before the movement optimisation runs.
                # vx*vx + vy*vy + vz*vz >= velocityThresholdSq
                # Slow entities are left to vanilla: their swept volume is already small, so there is
                # nothing to win.
                # Range: %s - %s. Default: %s (about 3.46 blocks/tick)
                %s=%s

                # Enable the Optimised Fast Entity Movement optimisation for primed TNT.
                # Default: %s
                %s=%s

                # Enable the Optimised Fast Entity Movement optimisation for all entities.
                # Default: %s
                %s=%s

                # Turn skipAirScans off automatically while a mod is installed that keeps blocks
                # outside the level's own chunk sections, where those scans cannot see them:
                # currently Valkyrien Skies (ships) and Sable (sub-levels). Collision itself needs
                # no such switch: it works alongside Immersive Portals, Sable and Valkyrien Skies.
                # Default: %s
                %s=%s

                # Answer entity-vs-entity collision for fast entities from a per-tick index of the few
                # entities that can be collided with (boats, shulkers, ...) instead of scanning every
                # entity near the sweep. This is what keeps a large cannon from costing N*N pair tests
                # per tick. Turn off only if another mod's entities are found to collide differently.
                # Default: %s
                %s=%s
                # Let a stack of identical non-living entities (same position, box and velocity, such
                # as TNT in a cannon barrel or a sand stack) share one collision answer and one
                # supporting-block answer per tick, instead of each computing its own. The shared
                # answer is exactly the one each entity would have computed. Turn off only to rule it
                # out while diagnosing a problem.
                # Default: %s
                %s=%s
                # Skip the per-move world scans that can only come back empty: the fall-damage-reset
                # raycast (and, up to 1.21.1, the fire/lava check) whenever every block they would
                # read is in an all-air chunk section. Off automatically while Valkyrien Skies or
                # Sable is installed; see disableWithIncompatibleMods.
                # Default: %s
                %s=%s
                # Entities this mod leaves entirely to vanilla: a comma-separated list of entity ids
                # (alexsmobs:grizzly_bear) and whole mods (alexsmobs). For a mod whose own entities
                # need their movement left alone.
                # Default: (empty, none)
                %s=%s
                """.formatted(
                MIN_THRESHOLD_SQ, MAX_THRESHOLD_SQ, DEFAULT_THRESHOLD_SQ,
                KEY_THRESHOLD, thresholdSq,
                DEFAULT_OFEM_TNT, KEY_OFEM_TNT, ofemTnt,
                DEFAULT_OFEM_ALL, KEY_OFEM_ALL, ofemAll,
                DEFAULT_DISABLE_INCOMPAT, KEY_DISABLE_INCOMPAT, disableIncompat,
                DEFAULT_USE_ENTITY_INDEX, KEY_USE_ENTITY_INDEX, useEntityIndex,
                DEFAULT_SHARE_IDENTICAL, KEY_SHARE_IDENTICAL, shareIdenticalMoves,
                DEFAULT_SKIP_AIR_SCANS, KEY_SKIP_AIR_SCANS, skipAirScansRequested,
                KEY_EXCLUDED_ENTITIES, exclusions);

        // createDirectories does nothing when the folder exists, and newBufferedWriter with no
        // options creates the file or truncates it.
        try {
            Files.createDirectories(configFile.getParent());
            try (Writer writer = Files.newBufferedWriter(configFile, StandardCharsets.UTF_8)) {
                writer.write(body);
            }
        } catch (IOException e) {
            LOGGER.error("Could not write {} — the loaded values still apply this session", configFile, e);
        }
    }

    /**
     * Both bounds are inclusive, and non-finite values are rejected before comparing. An accepted
     * 0.0 makes the collide wrapper's length check pass for every move, since a squared length is
     * never negative.
     */
    private static double inRangeOrDefault(double value) {
        if (!Double.isFinite(value) || value < MIN_THRESHOLD_SQ || value > MAX_THRESHOLD_SQ) {
            LOGGER.warn("{} must be a number in [{}, {}] (got {}) — using the default {}",
                    KEY_THRESHOLD, MIN_THRESHOLD_SQ, MAX_THRESHOLD_SQ, value, DEFAULT_THRESHOLD_SQ);
            return DEFAULT_THRESHOLD_SQ;
        }
        return value;
    }

    /**
     * Returns the fallback both for an absent key and for text Double.parseDouble rejects; only
     * the second case logs a warning.
     */
    private static double readDouble(Properties props, String key, double fallback) {
        String raw = props.getProperty(key);
        if (raw == null) {
            return fallback;
        }
        try {
            return Double.parseDouble(raw.trim());
        } catch (NumberFormatException e) {
            LOGGER.warn("{} is not a number ({}) — using the default {}", key, raw, fallback);
            return fallback;
        }
    }

    /**
     * Accepts only true or false in any letter case, so TRUE works but yes, 1 or on log a warning
     * and fall back.
     */
    private static boolean readBoolean(Properties props, String key, boolean fallback) {
        String raw = props.getProperty(key);
        if (raw == null) {
            return fallback;
        }
        // Properties.load keeps trailing spaces in a value, and "true " would otherwise fail both
        // comparisons.
        String trimmed = raw.trim();
        if (trimmed.equalsIgnoreCase("true")) {
            return true;
        }
        if (trimmed.equalsIgnoreCase("false")) {
            return false;
        }
        LOGGER.warn("{} is not true/false ({}) — using the default {}", key, trimmed, fallback);
        return fallback;
    }
}
