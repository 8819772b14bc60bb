package standin;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Stand-in for the game's part in a run: builds a small world (a stone floor, a stone wall with a boat
 * at its foot), throws a stack of primed TNT from high up at the wall, ticks the level and prints where
 * each entity ended. Run it with the loader's agent, which starts the mod first.
 *
 * <p>Arguments: {@code count vx vy vz ticks}, by default {@code 16 4 0 0 40}.
 */
public final class Example {
    private Example() {
    }

    public static void main(String[] args) {
        int count = args.length > 0 ? Integer.parseInt(args[0]) : 16;
        Vec3 velocity = new Vec3(args.length > 1 ? Double.parseDouble(args[1]) : 4.0,
                args.length > 2 ? Double.parseDouble(args[2]) : 0.0, args.length > 3 ? Double.parseDouble(args[3]) : 0.0);
        int ticks = args.length > 4 ? Integer.parseInt(args[4]) : 40;

        ServerLevel level = new ServerLevel();
        BlockState stone = Blocks.STONE.defaultBlockState();
        for (int chunkX = -1; chunkX <= 1; chunkX++) {
            for (int chunkZ = -1; chunkZ <= 1; chunkZ++) {
                level.loadChunk(chunkX, chunkZ);
            }
        }
        for (int x = -16; x < 32; x++) {
            for (int z = -16; z < 32; z++) {
                level.setBlockAndUpdate(new BlockPos(x, 0, z), stone);
                for (int y = 1; x == 20 && y < 32; y++) {
                    level.setBlockAndUpdate(new BlockPos(x, y, z), stone);
                }
            }
        }
        level.addFreshEntity(new Boat(level, 19.3, 1.0, 0.5));
        for (int i = 0; i < count; i++) {
            PrimedTnt tnt = new PrimedTnt(level, 0.5, 20.0, 0.5);
            tnt.setDeltaMovement(velocity);
            level.addFreshEntity(tnt);
        }

        for (int t = 0; t < ticks; t++) {
            level.tick();
        }
        for (Entity entity : level.getAllEntities()) {
            System.out.println(entity + " onGround=" + entity.onGround() + " supportingBlock="
                    + entity.getMainSupportingBlockPos().map(BlockPos::toString).orElse("none"));
        }
    }
}
