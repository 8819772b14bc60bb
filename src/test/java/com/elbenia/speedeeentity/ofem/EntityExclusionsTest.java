package com.elbenia.speedeeentity.ofem;

import static com.elbenia.speedeeentity.TestWorld.configure;
import static com.elbenia.speedeeentity.TestWorld.floor;
import static com.elbenia.speedeeentity.TestWorld.tick;
import static com.elbenia.speedeeentity.TestWorld.tnt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elbenia.speedeeentity.TestWorld;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.vehicle.Boat;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class EntityExclusionsTest {

    @AfterEach
    void defaults() {
        configure();
    }

    @Test
    void excludedIdsAndNamespacesAreLeftToTheGameAndUnmatchedEntriesWarned() {
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true));
        try {
            for (String excluded : new String[] {"nomod:thing, minecraft:tnt othermod", "minecraft", "Minecraft:*"}) {
                configure("excludedEntities=" + excluded);
                TestWorld level = floor(new TestWorld());
                tnt(level, 3, 0.5, 40.0, 0.5, 6.0, 0.0, 0.0);
                tick(level, 2);
                // Every move ran all of the game's own scans.
                assertEquals(List.of(6, 6, 6, 6), List.of(level.blockScans, level.entityScans, level.clips, level.fireChecks),
                        excluded);
            }
        } finally {
            System.setErr(err);
        }
        assertTrue(log.toString().contains("no registered entity type matches [nomod:thing, othermod]"), log.toString());
    }

    @Test
    void entriesNameOneIdOrAWholeNamespace() {
        TestWorld level = floor(new TestWorld());
        Entity tnt = tnt(level, 1, 0.5, 1.0, 0.5, 0.0, 0.0, 0.0).get(0);
        Entity boat = new Boat(level, 4.5, 1.0, 0.5);
        Entity stand = new LivingEntity(EntityType.ARMOR_STAND, level);
        Object[][] cases = {
            {",MINECRAFT:TNT\tminecraft:oak_boat,,", List.of(true, true, false)},
            {"minecraft:*", List.of(true, true, true)}, {"minecraft:tn mine", List.of(false, false, false)},
            {"", List.of(false, false, false)},
        };
        for (Object[] c : cases) {
            EntityExclusions.set((String) c[0]);
            assertEquals(c[1], List.of(EntityExclusions.excludes(tnt), EntityExclusions.excludes(boat),
                    EntityExclusions.excludes(stand)), (String) c[0]);
        }
    }
}
