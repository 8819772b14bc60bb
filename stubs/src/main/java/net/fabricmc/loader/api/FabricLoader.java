package net.fabricmc.loader.api;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.*;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.*;

/**
 * Stand-in for the Fabric loader's API, written for this project's runs. The working directory
 * stands for the game's folder, and a mod is installed when its fabric.mod.json is on the class
 * path.
 */
public final class FabricLoader {

    private static final FabricLoader INSTANCE = new FabricLoader();

    private final List<JsonObject> mods = new ArrayList<>();

    private FabricLoader() {
        try {
            Enumeration<URL> files = ClassLoader.getSystemClassLoader().getResources("fabric.mod.json");
            while (files.hasMoreElements()) {
                try (Reader in = new InputStreamReader(files.nextElement().openStream(), StandardCharsets.UTF_8)) {
                    // Gson 2.2.4, which comes with Mixin, has no static parse methods yet.
                    mods.add(new JsonParser().parse(in).getAsJsonObject());
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    /** Every fabric.mod.json, read once here so that the launch agent works from the same list. */
    public List<JsonObject> getMods() {
        return mods;
    }

    public Path getConfigDir() {
        return Paths.get("config").toAbsolutePath();
    }

    public boolean isModLoaded(String id) {
        for (JsonObject mod : mods) {
            if (id.equals(mod.get("id").getAsString())) {
                return true;
            }
        }
        return false;
    }
}
