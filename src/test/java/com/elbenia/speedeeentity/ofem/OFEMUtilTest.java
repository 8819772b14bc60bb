/*
 * Checks a fast collision path for entity moves against the game's own collision in TestWorld
 * levels. Final TNT positions must match exactly while the fast run does fewer block scans.
 * Options pick which moves qualify by entity kind and squared speed. Block changes and new ticks
 * must drop cached answers, and moves with a negative-zero part or near the world border go to the
 * game. BlockSweep's answer on each axis must equal Shapes.collide bit for bit.
 */
package com.elbenia.speedeeentity.ofem;

import static com.elbenia.speedeeentity.TestWorld.configure;
import static com.elbenia.speedeeentity.TestWorld.fill;
import static com.elbenia.speedeeentity.TestWorld.floor;
import static com.elbenia.speedeeentity.TestWorld.positions;
import static com.elbenia.speedeeentity.TestWorld.tick;
import static com.elbenia.speedeeentity.TestWorld.tnt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elbenia.speedeeentity.TestWorld;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class OFEMUtilTest {

    @AfterEach
    void defaults() {
        // Each test passes its own options to configure; calling it with none after every test
        // keeps one test's options out of the next.
        configure();
    }

    /** A stone wall at x = 8 and slabs from x = 20 on, both hit by fast TNT stacks. */
    private static TestWorld throwAtWallAndSlab(List<Entity> out, String... config) {
        configure(config);
        TestWorld level = floor(new TestWorld());
        fill(level, Blocks.STONE, 8, 1, -4, 8, 8, 4);
        fill(level, Blocks.SMOOTH_STONE_SLAB, 20, 1, -4, 30, 1, 4);
        // Three stacks of four TNT: one thrown along x toward the wall, one falling at 5 per tick
        // onto the slabs, and one at slab height driven into the slabs' side at x 20.
        out.addAll(tnt(level, 4, 0.5, 3.0, 0.5, 4.0, 0.6, 0.3));
        out.addAll(tnt(level, 4, 24.3, 14.0, 0.5, 0.2, -5.0, -0.1));
        out.addAll(tnt(level, 4, 17.2, 1.0, 0.5, 4.5, 0.0, 0.0));
        tick(level, 12);
        return level;
    }

    @Test
    void fastTntEndsWhereTheGameWouldPutIt() {
        List<Entity> fast = new ArrayList<>();
        List<Entity> game = new ArrayList<>();
        // Both runs keep identical moves unshared, so enableOfemForTnt is the only difference
        // between them.
        TestWorld ofem = throwAtWallAndSlab(fast, "shareIdenticalMoves=false");
        TestWorld vanilla = throwAtWallAndSlab(game, "shareIdenticalMoves=false", "enableOfemForTnt=false");
        assertEquals(positions(game), positions(fast));
        // The wall face at x 8 less half of the 0.98 TNT width: 8 - 0.49 = 7.51.
        assertEquals(7.51, game.get(0).getX(), 1.0E-9);
        // Index 4 is the first TNT of the falling stack, which rests on the slab's top at y 1.5.
        assertEquals(1.5, game.get(4).getY());
        // The fast moves were answered without the game's block scan.
        assertTrue(ofem.blockScans < vanilla.blockScans, ofem.blockScans + " vs " + vanilla.blockScans);
    }

    @Test
    void aBlockChangeOrANewTickDropsWhatWasCached() {
        TestWorld level = floor(new TestWorld());
        level.tick();
        BlockPos wall = new BlockPos(8, 3, 0);
        // With no wall a TNT moves from x 0.5 to 8.5; with the wall it stops at 8 - 0.49 = 7.51.
        double[] expected = {8.5, 7.51, 8.5};
        for (int round = 0; round < 3; round++) {
            // No wall, a wall put in with setBlock, the wall taken out again, all in one tick.
            level.setBlockAndUpdate(wall, (round == 1 ? Blocks.STONE : Blocks.AIR).defaultBlockState());
            // Moves go straight through move, not through ticks, so all three rounds fall within
            // one tick and only the block change sets them apart.
            for (Entity entity : tnt(level, 3, 0.5, 3.0, 0.5, 8.0, 0.0, 0.0)) {
                entity.move(entity.getDeltaMovement());
                assertEquals(expected[round], entity.getX(), 1.0E-9, "round " + round);
            }
        }
        // A block that comes without setBlock, as a chunk's own contents do, counts from the next tick.
        level.getChunkNow(0, 0).setBlockState(wall, Blocks.STONE.defaultBlockState());
        level.tick();
        Entity entity = tnt(level, 1, 0.5, 3.0, 0.5, 8.0, 0.0, 0.0).get(0);
        entity.move(entity.getDeltaMovement());
        assertEquals(7.51, entity.getX(), 1.0E-9);
    }

    /** Whether one move of a TNT or a living entity along x ran the game's block scan. */
    private static boolean gameScans(boolean primedTnt, double speed, String config) {
        configure(config, "shareIdenticalMoves=false");
        TestWorld level = floor(new TestWorld());
        // An armor stand gives a living entity that is not TNT.
        Entity entity = primedTnt ? new PrimedTnt(level, 0.0, 0.0, 0.0) : new LivingEntity(EntityType.ARMOR_STAND, level);
        level.addFreshEntity(entity);
        entity.setPos(0.5, 3.0, 0.5);
        entity.move(new Vec3(speed, 0.0, 0.0));
        return level.blockScans > 0;
    }

    @Test
    void onlyMovesPastTheThresholdAndSwitchedOnKindsTakeTheFastPath() {
        // The threshold compares the squared speed: 3.99 squared is about 15.92, under 16, so the
        // game moves it, while 4.0 squared is exactly 16 and takes the fast path.
        assertTrue(gameScans(true, 3.99, "velocityThresholdSq=16"));
        assertFalse(gameScans(true, 4.0, "velocityThresholdSq=16"));
        // enableOfemForTnt=false sends TNT to the game, while enableOfemForAll=false leaves TNT
        // fast; for the living entity the two options work the other way round.
        assertTrue(gameScans(true, 8.0, "enableOfemForTnt=false"));
        assertFalse(gameScans(true, 8.0, "enableOfemForAll=false"));
        assertTrue(gameScans(false, 8.0, "enableOfemForAll=false"));
        assertFalse(gameScans(false, 8.0, "enableOfemForTnt=false"));
    }

    @Test
    void declinesNegativeZeroAndMovesNearTheWorldBorder() {
        TestWorld level = floor(new TestWorld());
        Entity entity = tnt(level, 1, 0.5, 3.0, 0.5, 0, 0, 0).get(0);
        // A y of -0.0 equals 0.0 under ==, yet the move still goes to the game, which makes the
        // one scan.
        entity.move(new Vec3(8.0, -0.0, 0.0));
        assertEquals(1, level.blockScans);
        // The border's shape is not in the fast path, so only the game's collision stops the move.
        level.getWorldBorder().setCenter(0.0, 0.0);
        level.getWorldBorder().setSize(30.0);
        entity.move(new Vec3(8.0, 0.0, 0.0));
        assertEquals(2, level.blockScans);
        // The border, centred at 0 with size 30, ends at x 15; a move of 8 from x 8.5 would take
        // the box's max x to 16.99, so the TNT stops at 15 - 0.49 = 14.51.
        assertEquals(14.51, entity.getX(), 1.0E-9);
    }

    @Test
    void blockSweepGivesTheGameCollisionOnFullAndPartialShapes() {
        TestWorld level = floor(new TestWorld());
        fill(level, Blocks.SMOOTH_STONE_SLAB, 2, 1, -1, 2, 1, 1);
        fill(level, Blocks.STONE, 6, 1, -1, 6, 3, 1);
        fill(level, Blocks.STONE, 0, 4, -1, 4, 4, 1);
        // Boxes sit half of the 1.0E-7 collision tolerance away from block faces, so that both
        // sides of the tolerance are tested.
        double eps = 1.0E-7;
        AABB[] boxes = {new AABB(2.1, 1.5, 0.1, 2.9, 2.5, 0.9), new AABB(3.0 + eps / 2, 1.0, 0.0, 4.0, 2.0, 1.0),
            new AABB(5.0 - eps / 2, 1.2, 0.2, 5.0 + 0.98 - eps / 2, 2.2, 1.2), new AABB(0.5, 1.0, -0.5, 1.5, 2.9, 0.5),
            new AABB(4.0, 2.9 + eps, 0.0, 5.0, 3.5, 1.0)};
        // Built from a null entity, as getBlockCollisions(null, ...) builds its own context for
        // the game's answer.
        CollisionContext context = CollisionContext.of(null);
        for (AABB box : boxes) {
            for (Direction.Axis axis : Direction.Axis.values()) {
                for (double value : new double[] {-6.3, -0.7, 0.4, 5.5}) {
                    AABB sweep = switch (axis) {
                        case X -> box.expandTowards(value, 0.0, 0.0);
                        case Y -> box.expandTowards(0.0, value, 0.0);
                        case Z -> box.expandTowards(0.0, 0.0, value);
                    };
                    double game = Shapes.collide(axis, box, level.getBlockCollisions(null, sweep), value);
                    double swept = new BlockSweep(level, context, sweep).collide(box, axis, value);
                    // Raw bits are compared, so even 0.0 against -0.0 counts as a difference.
                    assertEquals(Double.doubleToRawLongBits(game), Double.doubleToRawLongBits(swept),
                            box + " " + axis + " " + value + ": " + game + " vs " + swept);
                }
            }
        }
    }
}
