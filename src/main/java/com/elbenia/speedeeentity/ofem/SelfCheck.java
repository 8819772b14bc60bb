package com.elbenia.speedeeentity.ofem;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runtime verification harness: one system property arms the cross-checks.
 *
 * <p><b>Enable</b> by launching with {@code -Dspeedeeentity.verify=true}. Off by default; off, every
 * check site reduces to one branch on the static-final {@link #ON}.
 *
 * <p><b>Findings format</b> (logger {@code speedeeentity-verify}):
 * <ul>
 *   <li>{@code MISMATCH <kind>: …} — a correctness disagreement, with its detail. The first 20
 *       per kind are logged; past that they are only counted.</li>
 *   <li>{@code <kind>: N checks, M mismatches} — a progress line at 1k/10k/100k, then every
 *       1M checks.</li>
 *   <li>{@code [speedeeentity-verify] final <kind>: …} — the same summary printed to stdout from the
 *       JVM shutdown hook.</li>
 * </ul>
 */
public final class SelfCheck {
    /** True only with {@code -Dspeedeeentity.verify=true}. Guard every cross-check with this. */
    public static final boolean ON = Boolean.getBoolean("speedeeentity.verify");

    private static final Logger LOGGER = LoggerFactory.getLogger("speedeeentity-verify");

    private static final ConcurrentHashMap<String, AtomicLong[]> COUNTS = new ConcurrentHashMap<>();

    static {
        if (ON) {
            // Mirror the summary to stdout at JVM exit, independent of the logging system.
            PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true);
            Runtime.getRuntime()
                .addShutdownHook(new Thread(
                    () -> COUNTS.forEach((kind, counts) -> out.println(
                        "[speedeeentity-verify] final " + kind + ": " + counts[0].get() + " checks, "
                            + counts[1].get() + " mismatches")),
                    "speedeeentity-verify"));
        }
    }

    private SelfCheck() {
    }

    /**
     * Records one comparison and logs a mismatch's detail. Callers gate the call on {@link #ON} so the
     * compared values are not computed when verification is off.
     */
    public static void check(String kind, boolean agrees, Supplier<String> detail) {
        // Slot 0 counts checks and slot 1 counts mismatches. computeIfAbsent yields a single entry
        // per kind even when the first calls race.
        AtomicLong[] entry = COUNTS.computeIfAbsent(kind, k -> new AtomicLong[] {new AtomicLong(), new AtomicLong()});
        long n = entry[0].incrementAndGet();
        // The mismatch count grows only on disagreement and keeps counting past 20. detail is
        // evaluated only for the first 20.
        if (!agrees && entry[1].incrementAndGet() <= 20L) {
            LOGGER.error("MISMATCH {}: {}", kind, detail.get());
        }
        // Neither 1000, 10 000 nor 100 000 is a multiple of 1 000 000, so no n matches both forms
        // and logs twice.
        if (n == 1000L || n == 10_000L || n == 100_000L || n % 1_000_000L == 0L) {
            LOGGER.info("{}: {} checks, {} mismatches", kind, n, entry[1].get());
        }
    }

    /** Bit-exact double comparison (distinguishes {@code 0.0} from {@code -0.0}). */
    public static boolean same(double a, double b) {
        // Raw bits also tell apart NaNs that have different bit patterns.
        return Double.doubleToRawLongBits(a) == Double.doubleToRawLongBits(b);
    }
}
