package standin.loader;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.llamalad7.mixinextras.MixinExtrasBootstrap;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.security.ProtectionDomain;
import java.util.List;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.api.FabricLoader;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.MixinEnvironment.Phase;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

/**
 * Stand-in for the Fabric loader's launch, written for this project's runs: a Java agent that
 * applies the installed mods' mixins to the game's classes as they load and runs the mods' main
 * entrypoints, all before the game's main class starts.
 */
public final class Agent {

    private Agent() {
    }

    public static void premain(String args, Instrumentation inst) throws Exception {
        List<JsonObject> mods = FabricLoader.getInstance().getMods();
        MixinBootstrap.init();
        // MixinExtras hooks into the active transformer, so that must exist first.
        IMixinTransformer transformer = Service.factory.createTransformer();
        MixinExtrasBootstrap.init();
        for (JsonObject mod : mods) {
            if (mod.has("mixins")) {
                for (JsonElement config : mod.getAsJsonArray("mixins")) {
                    Mixins.addConfiguration(config.getAsString());
                }
            }
        }
        // Mixin selects the configs only on reaching the default phase, which a launcher would
        // move it to through this non-public method. Without it nothing applies, silently.
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, Phase.INIT);
        gotoPhase.invoke(null, Phase.DEFAULT);

        inst.addTransformer(new ClassFileTransformer() {
            @Override
            public byte[] transform(ClassLoader loader, String path, Class<?> redefined,
                    ProtectionDomain domain, byte[] bytes) {
                // Only the game's classes are targets; Mixin reads the mixin classes itself.
                if (path == null || !path.startsWith("net/minecraft/")) {
                    return null;
                }
                String name = path.replace('/', '.');
                try {
                    return transformer.transformClassBytes(name, name, bytes);
                } catch (Throwable t) {
                    // The JVM would drop this and load the class unchanged. Broken bytes make
                    // loading fail instead, as a failed mixin stops the real game.
                    t.printStackTrace();
                    return new byte[1];
                }
            }
        });

        for (JsonObject mod : mods) {
            JsonObject entrypoints = mod.getAsJsonObject("entrypoints");
            if (entrypoints != null && entrypoints.has("main")) {
                for (JsonElement main : entrypoints.getAsJsonArray("main")) {
                    Class<?> type = Class.forName(main.getAsString());
                    ((ModInitializer) type.getDeclaredConstructor().newInstance()).onInitialize();
                }
            }
        }
    }
}
