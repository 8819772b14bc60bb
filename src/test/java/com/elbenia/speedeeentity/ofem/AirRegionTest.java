package com.elbenia.speedeeentity.ofem;

import static com.elbenia.speedeeentity.TestWorld.configure;
import static com.elbenia.speedeeentity.TestWorld.fill;
import static com.elbenia.speedeeentity.TestWorld.floor;
import static com.elbenia.speedeeentity.TestWorld.tnt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elbenia.speedeeentity.TestWorld;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class AirRegionTest {

    @AfterEach
    void defaults() {
        configure();
    }

    /** TNT falling through open air, through lava and through a cobweb: each tick's fall and fire state. */
    private static TestWorld fall(List<String> states, String config) {
        configure(config);
        TestWorld level = floor(new TestWorld());
        fill(level, Blocks.LAVA, 20, 20, 0, 20, 20, 0);
        fill(level, Blocks.COBWEB, 30, 25, 0, 30, 25, 0);
        List<Entity> falling = new ArrayList<>();
        for (int x : new int[] {10, 20, 30}) {
            falling.addAll(tnt(level, 1, x + 0.5, 40.0, 0.5, 0.0, -1.0, 0.0));
        }
        for (int tick = 0; tick < 20; tick++) {
            level.tick();
            falling.forEach(e -> states.add(e.getY() + " fall " + e.fallDistance + (e.isOnFire() ? " on fire" : "")));
        }
        return level;
    }

    @Test
    void emptyScansAreSkippedWithTheScansAnswerAndRunNextToLavaOrACobweb() {
        List<String> skipped = new ArrayList<>();
        List<String> scanned = new ArrayList<>();
        TestWorld skipping = fall(skipped, "skipAirScans=true");
        TestWorld scanning = fall(scanned, "skipAirScans=false");
        assertEquals(scanned, skipped);
        assertTrue(skipping.clips < scanning.clips && skipping.fireChecks < scanning.fireChecks);
        assertTrue(skipped.stream().anyMatch(state -> state.endsWith("on fire")));
        // Crossing the cobweb started the fall again.
        List<Entity> falling = new ArrayList<>();
        skipping.getAllEntities().forEach(falling::add);
        assertTrue(falling.get(2).fallDistance < falling.get(0).fallDistance - 10.0, skipped.toString());
    }

    @Test
    void answersOnlyWhatItCanProveAtSectionAndChunkEdges() {
        TestWorld level = floor(new TestWorld());
        fill(level, Blocks.LAVA, 16, 32, 16, 16, 32, 16);
        fill(level, Blocks.LAVA, -1, 40, 0, -1, 40, 0);
        assertTrue(AirRegion.isEmpty(level, new AABB(15.2, 31.2, 15.2, 15.9, 31.9, 15.9)));
        assertFalse(AirRegion.isEmpty(level, new AABB(15.2, 31.2, 15.2, 16.0, 32.0, 16.0)));
        assertFalse(AirRegion.isEmpty(level, new AABB(-0.5, 40.2, 0.2, 0.5, 40.8, 0.8)));
        assertTrue(AirRegion.isEmpty(level, new AABB(0.0, 400.0, 0.0, 1.0, 401.0, 1.0)));
        assertFalse(AirRegion.isEmpty(level, new AABB(47.5, 400.0, 0.0, 48.5, 401.0, 1.0)));
        assertTrue(AirRegion.isLoaded(level, -32, -32, 47, 47));
        assertFalse(AirRegion.isLoaded(level, 47, 0, 48, 0));

        assertNull(AirRegion.missIfEmpty(level, new ClipContext(new Vec3(15.5, 31.5, 15.5), new Vec3(16.0, 32.0, 16.0))));
        ClipContext ray = new ClipContext(new Vec3(15.5, 31.5, 15.5), new Vec3(12.25, 17.0, 15.9));
        BlockHitResult miss = AirRegion.missIfEmpty(level, ray);
        BlockHitResult scan = level.clip(ray);
        assertEquals(List.of(scan.getType(), scan.getLocation(), scan.getDirection(), scan.getBlockPos(), scan.isInside()),
                List.of(miss.getType(), miss.getLocation(), miss.getDirection(), miss.getBlockPos(), miss.isInside()));
    }
}
