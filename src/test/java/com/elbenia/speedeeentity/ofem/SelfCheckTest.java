/*
 * Has TestWorld.java run main with the verify property set and reads its output. Each check kind
 * needs a final summary with at least one check and no mismatch. SelfCheck.check is then called
 * directly to test its counts, its cap on logged details and its summary line.
 */
package com.elbenia.speedeeentity.ofem;

import static com.elbenia.speedeeentity.TestWorld.fill;
import static com.elbenia.speedeeentity.TestWorld.floor;
import static com.elbenia.speedeeentity.TestWorld.tick;
import static com.elbenia.speedeeentity.TestWorld.tnt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elbenia.speedeeentity.TestWorld;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SelfCheckTest {

    @Test
    void verificationModeSummarisesEachKindWithNoMismatch(@TempDir Path dir) throws Exception {
        String out = TestWorld.java(dir, "", SelfCheckTest.class, "-Dspeedeeentity.verify=true");
        for (String kind : new String[] {"fast collide", "entity index", "shared collide", "shared supporting block",
                "empty raycast", "empty fire check"}) {
            // [1-9]\d* requires at least one check, so a kind that never ran fails too; (?m)
            // anchors each summary to its own line.
            assertTrue(Pattern.compile("(?m)^\\[speedeeentity-verify] final " + kind + ": [1-9]\\d* checks, 0 mismatches$")
                    .matcher(out).find(), kind + "\n" + out);
        }
        assertFalse(out.contains("MISMATCH"), out);
    }

    /** The verified run: TNT stacks thrown at a wall, a slab and a boat, and dropped through lava and a cobweb. */
    public static void main(String[] args) {
        // The wall, slabs, boat, lava and cobweb are each reached by one of the stacks below.
        TestWorld level = floor(new TestWorld());
        fill(level, Blocks.STONE, 8, 1, -4, 8, 8, 4);
        fill(level, Blocks.SMOOTH_STONE_SLAB, 20, 1, -4, 30, 1, 4);
        fill(level, Blocks.LAVA, 20, 20, 20, 20, 20, 20);
        fill(level, Blocks.COBWEB, 30, 25, 20, 30, 25, 20);
        level.addFreshEntity(new Boat(level, 8.5, 1.0, 12.5));
        tnt(level, 4, 0.5, 3.0, 0.5, 4.0, 0.6, 0.3);
        tnt(level, 4, 24.3, 14.0, 0.5, 0.2, -5.0, -0.1);
        tnt(level, 4, 17.2, 1.0, 0.5, 4.5, 0.0, 0.0);
        // Thrown at the boat, whose box ends at x 8.5 - 0.6875 = 7.8125.
        tnt(level, 4, 0.5, 1.0, 12.5, 6.0, 0.0, 0.0);
        tnt(level, 4, 20.5, 40.0, 20.5, 0.0, -1.0, 0.0);
        tnt(level, 4, 30.5, 40.0, 20.5, 0.0, -1.0, 0.0);
        tick(level, 40);
    }

    @Test
    void countsEachCheckAndLogsTheFirstTwentyMismatchesAndProgress() {
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // System.err goes to a buffer and is put back in finally, even when a check throws.
        System.setErr(new PrintStream(log, true));
        AtomicInteger details = new AtomicInteger();
        try {
            for (int i = 0; i < 1000; i++) {
                // The first 25 calls report a mismatch.
                SelfCheck.check("test kind", i >= 25, () -> "detail " + details.incrementAndGet());
            }
        } finally {
            System.setErr(err);
        }
        // Only 20 of the 25 mismatches asked for their detail, so details past the twentieth are
        // never built.
        assertEquals(20, details.get());
        // A split limit of -1 keeps trailing empty parts, so the part count less one equals the
        // number of logged mismatches.
        assertEquals(20, log.toString().split("MISMATCH test kind: detail", -1).length - 1);
        assertTrue(log.toString().contains("test kind: 1000 checks, 25 mismatches"), log.toString());
    }
}
