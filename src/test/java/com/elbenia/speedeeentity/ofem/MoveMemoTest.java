package com.elbenia.speedeeentity.ofem;

import static com.elbenia.speedeeentity.TestWorld.configure;
import static com.elbenia.speedeeentity.TestWorld.floor;
import static com.elbenia.speedeeentity.TestWorld.tick;
import static com.elbenia.speedeeentity.TestWorld.tnt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elbenia.speedeeentity.TestWorld;

import java.util.List;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class MoveMemoTest {

    /** With the fast path off, every move the memo does not answer runs the game's block scan. */
    @BeforeEach
    void gameCollisionOnly() {
        configure("enableOfemForTnt=false", "enableOfemForAll=false");
    }

    @AfterEach
    void defaults() {
        configure();
    }

    @Test
    void aStackOfIdenticalTntEndsWhereOneDoesAndLivingEntitiesNeverShare() {
        TestWorld single = floor(new TestWorld());
        Entity one = tnt(single, 1, 0.5, 4.0, 0.5, 0.3, 0.2, 0.1).get(0);
        tick(single, 30);
        TestWorld stacked = floor(new TestWorld());
        List<Entity> stack = tnt(stacked, 6, 0.5, 4.0, 0.5, 0.3, 0.2, 0.1);
        tick(stacked, 30);
        for (Entity entity : stack) {
            assertEquals(one.position(), entity.position());
            assertEquals(one.getMainSupportingBlockPos(), entity.getMainSupportingBlockPos());
        }
        assertTrue(one.onGround() && one.getMainSupportingBlockPos().isPresent());
        // Only the first two of each tick compute their own answers.
        assertEquals(2 * 30, stacked.blockScans);
        assertEquals(2 * single.supportScans, stacked.supportScans);

        TestWorld living = floor(new TestWorld());
        for (int i = 0; i < 6; i++) {
            LivingEntity stand = new LivingEntity(EntityType.ARMOR_STAND, living);
            living.addFreshEntity(stand);
            stand.setPos(0.5, 1.0, 0.5);
            stand.setDeltaMovement(new Vec3(0.3, 0.0, 0.1));
        }
        tick(living, 20);
        assertEquals(6 * 20, living.blockScans);
    }

    /** Block scans for TNT moving one after another in one tick, each from (x, 1, 0.5) by (0.3, 0, 0.1). */
    private static int scans(TestWorld level, double... xs) {
        level.tick();
        level.blockScans = 0;
        for (double x : xs) {
            Entity entity = tnt(level, 1, x, 1.0, 0.5, 0.3, 0.0, 0.1).get(0);
            entity.move(entity.getDeltaMovement());
        }
        return level.blockScans;
    }

    @Test
    void sharesOnlyASecondSightingAwayFromTheBorderUnloadedChunksAndEntities() {
        assertEquals(2, scans(floor(new TestWorld()), 0.5, 0.5, 0.5, 0.5));
        // Another move in between is a new first sighting.
        assertEquals(4, scans(floor(new TestWorld()), 0.5, 2.5, 0.5, 0.5));

        TestWorld border = floor(new TestWorld());
        border.getWorldBorder().setCenter(0.0, 0.0);
        border.getWorldBorder().setSize(20.0);
        assertEquals(3, scans(border, 6.5, 6.5, 6.5));
        // The chunks from x = 48 on are not loaded.
        assertEquals(3, scans(floor(new TestWorld()), 46.5, 46.5, 46.5));

        // An answer the boat shaped is not kept, so once the boat is gone the move goes through.
        TestWorld level = floor(new TestWorld());
        Boat boat = new Boat(level, 1.9, 1.0, 0.5);
        level.addFreshEntity(boat);
        assertEquals(2, scans(level, 0.5, 0.5));
        boat.discard();
        Entity entity = tnt(level, 1, 0.5, 1.0, 0.5, 0.3, 0.0, 0.1).get(0);
        entity.move(entity.getDeltaMovement());
        assertEquals(0.8, entity.getX(), 1.0E-9);
    }
}
