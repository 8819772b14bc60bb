package com.elbenia.speedeeentity.config;

import static com.elbenia.speedeeentity.TestWorld.CONFIG;
import static com.elbenia.speedeeentity.TestWorld.configure;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class SpeeDeeEntityConfigTest {

    @AfterEach
    void defaults() {
        configure();
    }

    @Test
    void firstStartWritesTheDefaults() throws Exception {
        Files.deleteIfExists(CONFIG);
        SpeeDeeEntityConfig.load();
        String file = Files.readString(CONFIG);
        for (String line : new String[] {"velocityThresholdSq=12.0", "enableOfemForTnt=true", "enableOfemForAll=true",
                "disableWithIncompatibleMods=true", "useEntityIndex=true", "shareIdenticalMoves=true",
                "skipAirScans=true", "excludedEntities="}) {
            assertTrue(file.contains("\n" + line + "\n"), line);
        }
    }

    @Test
    void customValuesApplyAndAreWrittenBack() throws Exception {
        configure("velocityThresholdSq = 1e2", "enableOfemForTnt=FALSE", "useEntityIndex=false",
                "skipAirScans=false", "excludedEntities=  othermod  ", "unknownKey=1");
        assertEquals(100.0, SpeeDeeEntityConfig.thresholdSq);
        assertFalse(SpeeDeeEntityConfig.ofemTnt);
        assertTrue(SpeeDeeEntityConfig.ofemAll);
        assertFalse(SpeeDeeEntityConfig.useEntityIndex);
        assertFalse(SpeeDeeEntityConfig.skipAirScans);
        String file = Files.readString(CONFIG);
        assertTrue(file.contains("\nvelocityThresholdSq=100.0\n") && file.contains("\nenableOfemForTnt=false\n")
                && file.contains("\nexcludedEntities=othermod\n"), file);
        assertFalse(file.contains("unknownKey"));
    }

    @Test
    void badValuesFallBackAndAreRewrittenWithTheDefault() throws Exception {
        for (String threshold : new String[] {"fast", "NaN", "-1", "10000.5", "Infinity"}) {
            configure("velocityThresholdSq=" + threshold, "enableOfemForAll=yes", "shareIdenticalMoves=0");
            assertEquals(12.0, SpeeDeeEntityConfig.thresholdSq, threshold);
            assertTrue(SpeeDeeEntityConfig.ofemAll);
            assertTrue(SpeeDeeEntityConfig.shareIdenticalMoves);
            String file = Files.readString(CONFIG);
            assertTrue(file.contains("\nvelocityThresholdSq=12.0\n") && file.contains("\nenableOfemForAll=true\n"), file);
        }
        configure("velocityThresholdSq=10000");
        assertEquals(10_000.0, SpeeDeeEntityConfig.thresholdSq);
    }

    @Test
    void aFileThatCannotBeReadIsLeftAsItWas() throws Exception {
        // Latin-1 text is not UTF-8, and a malformed escape does not parse, so reading either fails.
        for (byte[] bad : new byte[][] {"useEntityIndex=false\nexcludedEntities=caf\u00e9\n".getBytes("ISO-8859-1"),
                "useEntityIndex=false\nexcludedEntities=\\u00zz\n".getBytes("UTF-8")}) {
            Files.write(CONFIG, bad);
            SpeeDeeEntityConfig.load();
            assertArrayEquals(bad, Files.readAllBytes(CONFIG));
            assertTrue(SpeeDeeEntityConfig.useEntityIndex);
        }
    }
}
