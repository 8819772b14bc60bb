package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.entity.EntitySection;
import net.minecraft.world.level.entity.Visibility;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Stand-in for the game's level: blocks in loaded chunks over a build height, entities in 16-block
 * entity sections, a world border and a game time that {@link #tick()} advances.
 */
public abstract class Level implements BlockGetter {
    private static final int MIN_Y = -64;
    private static final int HEIGHT = 384;

    private final boolean clientSide;
    private final Map<Long, LevelChunk> chunks = new HashMap<>();
    private final WorldBorder worldBorder = new WorldBorder();
    private final List<Entity> entities = new ArrayList<>();
    private final Map<Entity, EntitySection<Entity>> sectionOf = new IdentityHashMap<>();
    private final Map<SectionPos, EntitySection<Entity>> sections = new HashMap<>();
    private final Map<Long, Visibility> chunkStatus = new HashMap<>();
    private long gameTime;

    private record SectionPos(int x, int y, int z) {
    }

    protected Level(boolean clientSide) {
        this.clientSide = clientSide;
    }

    public boolean isClientSide() {
        return clientSide;
    }

    public long getGameTime() {
        return gameTime;
    }

    public WorldBorder getWorldBorder() {
        return worldBorder;
    }

    public int getMinY() {
        return MIN_Y;
    }

    /** The highest block y, inclusive. */
    public int getMaxY() {
        return MIN_Y + HEIGHT - 1;
    }

    public boolean isOutsideBuildHeight(int y) {
        return y < MIN_Y || y > getMaxY();
    }

    public int getSectionIndex(int y) {
        return (y >> 4) - (MIN_Y >> 4);
    }

    private static long chunkKey(int chunkX, int chunkZ) {
        return ((long) chunkX << 32) | (chunkZ & 0xFFFFFFFFL);
    }

    public LevelChunk loadChunk(int chunkX, int chunkZ) {
        return chunks.computeIfAbsent(chunkKey(chunkX, chunkZ), k -> new LevelChunk(this));
    }

    /** The chunk if it is loaded, else null. */
    public LevelChunk getChunkNow(int chunkX, int chunkZ) {
        return chunks.get(chunkKey(chunkX, chunkZ));
    }

    /** Unloaded chunks and heights outside the build range read as air. */
    @Override
    public BlockState getBlockState(BlockPos pos) {
        LevelChunk chunk = getChunkNow(pos.getX() >> 4, pos.getZ() >> 4);
        return chunk == null ? Blocks.AIR.defaultBlockState() : chunk.getBlockState(pos);
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) {
        return setBlock(pos, state, 3, 512);
    }

    /** Every block change comes through here. */
    public boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft) {
        LevelChunk chunk = getChunkNow(pos.getX() >> 4, pos.getZ() >> 4);
        if (chunk == null || isOutsideBuildHeight(pos.getY())) {
            return false;
        }
        chunk.setBlockState(pos, state);
        return true;
    }

    private VoxelShape collisionShape(BlockPos pos, CollisionContext context) {
        VoxelShape shape = getBlockState(pos).getCollisionShape(this, pos, context);
        return shape.isEmpty() ? shape : shape.move(pos.getX(), pos.getY(), pos.getZ());
    }

    /** The collision shapes, in world coordinates, of the blocks whose cells the area reaches. */
    public List<VoxelShape> getBlockCollisions(Entity entity, AABB area) {
        CollisionContext context = CollisionContext.of(entity);
        return BlockPos.betweenClosedStream(area).map(pos -> collisionShape(pos, context))
                .filter(shape -> !shape.isEmpty()).toList();
    }

    /**
     * The boxes of the listed entities in the area that the mover can collide with. The area is widened
     * by 1.0E-7 so that touching boxes count; a degenerate area collides with nothing.
     */
    public List<VoxelShape> getEntityCollisions(Entity mover, AABB area) {
        if (area.getSize() < 1.0E-7) {
            return List.of();
        }
        AABB query = area.inflate(1.0E-7);
        return listedEntities().stream()
                .filter(other -> other != mover && !other.isRemoved() && !other.isSpectator()
                        && other.getBoundingBox().intersects(query) && mover.canCollideWith(other))
                .map(other -> Shapes.create(other.getBoundingBox())).toList();
    }

    /** The colliding block in the box nearest to the entity, if any. */
    public Optional<BlockPos> findSupportingBlock(Entity entity, AABB box) {
        CollisionContext context = CollisionContext.of(entity);
        return BlockPos.betweenClosedStream(box)
                .filter(pos -> collisionShape(pos, context).toAabbs().stream().anyMatch(b -> b.intersects(box)))
                .min(Comparator.comparingDouble(pos -> square(pos.getX() + 0.5 - entity.getX())
                        + square(pos.getY() + 0.5 - entity.getY()) + square(pos.getZ() + 0.5 - entity.getZ())));
    }

    private static double square(double d) {
        return d * d;
    }

    /** The states of the blocks the box reaches, or none unless all their chunks are loaded. */
    public Stream<BlockState> getBlockStatesIfLoaded(AABB box) {
        for (int cx = Mth.floor(box.minX) >> 4; cx <= Mth.floor(box.maxX) >> 4; cx++) {
            for (int cz = Mth.floor(box.minZ) >> 4; cz <= Mth.floor(box.maxZ) >> 4; cz++) {
                if (getChunkNow(cx, cz) == null) {
                    return Stream.empty();
                }
            }
        }
        return BlockPos.betweenClosedStream(box).map(this::getBlockState);
    }

    /**
     * Walks the ray's cells from the one holding its start to the one holding its end and hits the
     * first block the context sees. With no hit, a miss at the end, facing back along the ray.
     */
    public BlockHitResult clip(ClipContext context) {
        Vec3 from = context.getFrom();
        Vec3 to = context.getTo();
        double[] start = {from.x, from.y, from.z};
        double[] delta = {to.x - from.x, to.y - from.y, to.z - from.z};
        int[] cell = {Mth.floor(from.x), Mth.floor(from.y), Mth.floor(from.z)};
        int[] left = {Math.abs(Mth.floor(to.x) - cell[0]), Math.abs(Mth.floor(to.y) - cell[1]),
                Math.abs(Mth.floor(to.z) - cell[2])};
        double t = 0.0;
        Direction face = Direction.getNearest(-delta[0], -delta[1], -delta[2]);
        boolean inside = true;
        while (true) {
            BlockPos pos = new BlockPos(cell[0], cell[1], cell[2]);
            if (context.sees(getBlockState(pos))) {
                return new BlockHitResult(from.add(delta[0] * t, delta[1] * t, delta[2] * t), face, pos, inside);
            }
            // Step across the nearest cell face on an axis that has cells left.
            int axis = -1;
            double next = Double.POSITIVE_INFINITY;
            for (int a = 0; a < 3; a++) {
                if (left[a] > 0) {
                    double edge = delta[a] > 0.0 ? cell[a] + 1 : cell[a];
                    double ta = (edge - start[a]) / delta[a];
                    if (ta < next) {
                        next = ta;
                        axis = a;
                    }
                }
            }
            if (axis < 0) {
                return BlockHitResult.miss(to, Direction.getNearest(from.x - to.x, from.y - to.y, from.z - to.z),
                        BlockPos.containing(to));
            }
            t = next;
            left[axis]--;
            cell[axis] += delta[axis] > 0.0 ? 1 : -1;
            face = Direction.getNearest(axis == 0 ? -delta[0] : 0.0, axis == 1 ? -delta[1] : 0.0, axis == 2 ? -delta[2] : 0.0);
            inside = false;
        }
    }

    public void addFreshEntity(Entity entity) {
        entities.add(entity);
        // Present with no section yet, so that updateSection knows the entity is in the level.
        sectionOf.put(entity, null);
        updateSection(entity);
    }

    public void removeEntity(Entity entity) {
        entities.remove(entity);
        EntitySection<Entity> section = sectionOf.remove(entity);
        if (section != null) {
            section.remove(entity);
        }
    }

    /** Moves an added entity into the section of its position when it has left its old one. */
    public void updateSection(Entity entity) {
        if (!sectionOf.containsKey(entity)) {
            return;
        }
        SectionPos key = new SectionPos(Mth.floor(entity.getX()) >> 4, Mth.floor(entity.getY()) >> 4,
                Mth.floor(entity.getZ()) >> 4);
        EntitySection<Entity> now = sections.computeIfAbsent(key,
                k -> new EntitySection<>(chunkStatus.getOrDefault(chunkKey(k.x(), k.z()), Visibility.TRACKED)));
        EntitySection<Entity> before = sectionOf.put(entity, now);
        if (before != now) {
            if (before != null) {
                before.remove(entity);
            }
            now.add(entity);
        }
    }

    /** Changes the status of a chunk's entity sections, as chunks load and unload for entities. */
    public void setChunkVisibility(int chunkX, int chunkZ, Visibility status) {
        chunkStatus.put(chunkKey(chunkX, chunkZ), status);
        sections.forEach((pos, section) -> {
            if (pos.x() == chunkX && pos.z() == chunkZ) {
                section.updateChunkStatus(status);
            }
        });
    }

    /** The entities in accessible sections, the only ones listed, collided with and ticked. */
    protected List<Entity> listedEntities() {
        return entities.stream().filter(e -> sectionOf.get(e).getStatus().isAccessible()).toList();
    }

    /** One game tick: the time advances, then each listed entity ticks once. */
    public void tick() {
        gameTime++;
        for (Entity entity : listedEntities()) {
            if (!entity.isRemoved()) {
                entity.tick();
            }
        }
    }
}
