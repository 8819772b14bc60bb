package com.elbenia.speedeeentity.ofem;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elbenia.speedeeentity.TestWorld;
import com.elbenia.speedeeentity.config.SpeeDeeEntityConfig;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LoaderCompatTest {

    /** Started with a mod of this id installed: what the mod's start left in effect and in the file. */
    private static String startWith(Path dir, String id, String config) throws Exception {
        Path mod = Files.createDirectories(dir.resolve(id));
        Files.writeString(mod.resolve("fabric.mod.json"), "{\"id\": \"" + id + "\"}");
        Path file = Files.createDirectories(dir.resolve("config")).resolve("speedeeentity.properties");
        Files.writeString(file, config);
        return TestWorld.java(dir, File.pathSeparator + mod, LoaderCompatTest.class) + Files.readString(file);
    }

    @Test
    void skipAirScansStandsDownWhileAnIncompatibleModIsInstalled(@TempDir Path dir) throws Exception {
        String sable = startWith(dir.resolve("a"), "sable", "skipAirScans=true");
        assertTrue(sable.contains("skipAirScans in effect: false") && sable.contains("sable is installed")
                && sable.contains("\nskipAirScans=true\n"), sable);
        String ships = startWith(dir.resolve("b"), "valkyrienskies", "");
        assertTrue(ships.contains("skipAirScans in effect: false") && ships.contains("\nskipAirScans=true\n"), ships);
        String overridden = startWith(dir.resolve("c"), "sable", "disableWithIncompatibleMods=false");
        assertTrue(overridden.contains("skipAirScans in effect: true"), overridden);
    }

    public static void main(String[] args) {
        System.out.println("skipAirScans in effect: " + SpeeDeeEntityConfig.skipAirScans);
    }
}
