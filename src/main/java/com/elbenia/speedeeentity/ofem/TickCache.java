package com.elbenia.speedeeentity.ofem;

import it.unimi.dsi.fastutil.longs.Long2ByteOpenHashMap;

import java.util.ArrayList;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;

/**
 * Per-level, tick-scoped cache for {@link OFEMUtil}. Entries are valid only for the tick they were
 * written; the first lookup of a new {@link net.minecraft.world.level.Level#getGameTime() tick} clears the
 * map. Keyed by a {@code long} bucket key, so lookup is a primitive {@link Long2ByteOpenHashMap} probe.
 * Each Level gets its own instance through {@code CacheHolder}.
 */
public final class TickCache {
    /**
     * Only CLEAR and BLOCKED are ever put into map. UNKNOWN is the miss value set in the
     * constructor.
     */
    public static final byte UNKNOWN = 0;
    public static final byte CLEAR = 1;
    public static final byte BLOCKED = 2;

    /** Sentinel that forces a clear on first use. */
    public long tick = Long.MIN_VALUE;

    /**
     * The map is emptied with clear() at each new tick rather than replaced.
     */
    public final Long2ByteOpenHashMap map = new Long2ByteOpenHashMap(256, 0.5f);

    /** Size of {@link #probeSeen}; the probe index is the key's hash masked to this range. */
    static final int PROBE_SEEN_SLOTS = 256;

    /**
     * One-hit probe defence: the previous key observed at each slot. {@link OFEMUtil#collide} classifies
     * an UNKNOWN key for real only once that key has been seen before at the same slot; a first sighting
     * writes nothing into {@link #map}. Never cleared; a stale slot costs at most one extra miss.
     */
    final long[] probeSeen = new long[PROBE_SEEN_SLOTS];

    /** Tick the {@link #colliders} snapshot was taken at. */
    public long colliderTick = Long.MIN_VALUE;
    /** Epoch the {@link #colliders} snapshot was taken at. */
    public long colliderEpoch = Long.MIN_VALUE;
    public final ArrayList<Entity> colliders = new ArrayList<>();
    /** Block epoch the cache was filled at. */
    public long blockEpoch;

    /** {@link MoveMemo} slots, kept as plain fields on the per-level cache. */
    final MoveMemo.Entry collideMemo = new MoveMemo.Entry();
    final MoveMemo.Entry supportMemo = new MoveMemo.Entry();
    final MoveMemo.Entry collideSeen = new MoveMemo.Entry();
    final MoveMemo.Entry supportSeen = new MoveMemo.Entry();

    /** Cached chunk view, valid for {@link #chunkTick} and {@link #chunkEpoch}. */
    long chunkTick = Long.MIN_VALUE;
    /**
     * This stays zero until the first fill. The Long.MIN_VALUE in chunkTick marks the view as not
     * yet taken.
     */
    long chunkEpoch;
    int chunkX;
    int chunkZ;
    BlockGetter chunk;

    public TickCache() {
        // Absent keys read as UNKNOWN, which OFEMUtil takes to mean the bucket has not yet been
        // classified this tick.
        this.map.defaultReturnValue(UNKNOWN);
    }
}
