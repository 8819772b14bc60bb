package com.elbenia.speedeeentity;

import com.elbenia.speedeeentity.config.SpeeDeeEntityConfig;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Test helper: configures the mod through its own config file and builds stand-in worlds that count
 * how often the game's own scans run, so a test can tell the mod's answer from the game's.
 */
public class TestWorld extends ServerLevel {
    public static final Path CONFIG = Path.of("config", "speedeeentity.properties");

    public int blockScans;
    public int entityScans;
    public int clips;
    public int fireChecks;
    public int supportScans;

    /** Writes the config file with these lines and loads it, as a start does. */
    public static void configure(String... lines) {
        try {
            Files.createDirectories(CONFIG.getParent());
            Files.writeString(CONFIG, String.join("\n", lines), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        SpeeDeeEntityConfig.load();
    }

    /** Loaded chunks from -32 to 47 on x and z, with a stone floor at y = 0. */
    public static <L extends Level> L floor(L level) {
        for (int chunkX = -2; chunkX <= 2; chunkX++) {
            for (int chunkZ = -2; chunkZ <= 2; chunkZ++) {
                level.loadChunk(chunkX, chunkZ);
            }
        }
        fill(level, Blocks.STONE, -32, 0, -32, 47, 0, 47);
        return level;
    }

    public static void fill(Level level, Block block, int x1, int y1, int z1, int x2, int y2, int z2) {
        BlockState state = block.defaultBlockState();
        BlockPos.betweenClosedStream(new AABB(x1, y1, z1, x2, y2, z2)).forEach(pos -> level.setBlockAndUpdate(pos, state));
    }

    /** Adds {@code count} primed TNT at one position with one velocity. */
    public static List<Entity> tnt(Level level, int count, double x, double y, double z, double vx, double vy, double vz) {
        List<Entity> stack = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            PrimedTnt tnt = new PrimedTnt(level, x, y, z);
            tnt.setDeltaMovement(new Vec3(vx, vy, vz));
            level.addFreshEntity(tnt);
            stack.add(tnt);
        }
        return stack;
    }

    public static void tick(Level level, int ticks) {
        for (int i = 0; i < ticks; i++) {
            level.tick();
        }
    }

    public static List<Vec3> positions(List<Entity> entities) {
        return entities.stream().map(Entity::position).toList();
    }

    /** Runs a java process with the loader's agent and the test class path; returns what it printed. */
    public static String java(Path dir, String extraClassPath, Class<?> main, String... options) throws Exception {
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-javaagent:" + System.getProperty("agent.jar")));
        command.addAll(List.of(options));
        command.addAll(List.of("-cp", System.getProperty("java.class.path") + extraClassPath, main.getName()));
        Process process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        process.waitFor();
        return out;
    }

    @Override
    public List<VoxelShape> getBlockCollisions(Entity entity, AABB area) {
        blockScans++;
        return super.getBlockCollisions(entity, area);
    }

    @Override
    public List<VoxelShape> getEntityCollisions(Entity mover, AABB area) {
        entityScans++;
        return super.getEntityCollisions(mover, area);
    }

    @Override
    public BlockHitResult clip(ClipContext context) {
        clips++;
        return super.clip(context);
    }

    @Override
    public Stream<BlockState> getBlockStatesIfLoaded(AABB box) {
        fireChecks++;
        return super.getBlockStatesIfLoaded(box);
    }

    @Override
    public Optional<BlockPos> findSupportingBlock(Entity entity, AABB box) {
        supportScans++;
        return super.findSupportingBlock(entity, box);
    }
}
