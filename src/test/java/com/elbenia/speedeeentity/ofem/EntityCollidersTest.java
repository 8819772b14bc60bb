package com.elbenia.speedeeentity.ofem;

import static com.elbenia.speedeeentity.TestWorld.configure;
import static com.elbenia.speedeeentity.TestWorld.floor;
import static com.elbenia.speedeeentity.TestWorld.positions;
import static com.elbenia.speedeeentity.TestWorld.tick;
import static com.elbenia.speedeeentity.TestWorld.tnt;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.elbenia.speedeeentity.TestWorld;

import java.util.List;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.entity.Visibility;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class EntityCollidersTest {

    @AfterEach
    void defaults() {
        configure();
    }

    private static TestWorld throwAtBoat(List<Vec3> out, String config) {
        configure(config);
        TestWorld level = floor(new TestWorld());
        level.addFreshEntity(new Boat(level, 8.5, 1.0, 0.5));
        List<Entity> stack = tnt(level, 3, 0.5, 1.0, 0.5, 6.0, 0.0, 0.0);
        tick(level, 4);
        out.addAll(positions(stack));
        return level;
    }

    @Test
    void fastTntStopsAtTheBoatAsWithTheScan() {
        List<Vec3> indexed = new java.util.ArrayList<>();
        List<Vec3> scanned = new java.util.ArrayList<>();
        assertEquals(0, throwAtBoat(indexed, "useEntityIndex=true").entityScans);
        throwAtBoat(scanned, "useEntityIndex=false");
        assertEquals(scanned, indexed);
        assertEquals(8.5 - 0.6875 - 0.49, indexed.get(0).x, 1.0E-9);
    }

    @Test
    void theIndexSeesBoatsComeAndGoWithinTheTickOnServerAndClient() {
        for (Level level : List.of(floor(new ServerLevel()), floor(new ClientLevel()))) {
            level.tick();
            Boat boat = new Boat(level, 16.5, 1.0, 0.5);
            Runnable[] changes = {() -> { }, () -> level.addFreshEntity(boat),
                () -> level.setChunkVisibility(1, 0, Visibility.HIDDEN),
                () -> level.setChunkVisibility(1, 0, Visibility.TRACKED), boat::discard};
            double[] expected = {18.5, 15.3225, 18.5, 15.3225, 18.5};
            for (int i = 0; i < changes.length; i++) {
                changes[i].run();
                Entity entity = tnt(level, 1, 10.5, 1.0, 0.5, 8.0, 0.0, 0.0).get(0);
                entity.move(entity.getDeltaMovement());
                assertEquals(expected[i], entity.getX(), 1.0E-9, level.getClass().getSimpleName() + " step " + i);
            }
        }
    }
}
