package com.elbenia.speedeeentity.ofem;

import com.elbenia.speedeeentity.config.SpeeDeeEntityConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Who can be the thing an entity scan stops at.
 *
 * <p>{@link #shapes} stands in for {@link Level#getEntityCollisions}, and {@link #none} for asking whether that list is empty.
 */
public final class EntityColliders {
	private EntityColliders() {
	}

	// Bumping this invalidates every level's cached candidate list.
	private static final AtomicLong EPOCH = new AtomicLong();

	public static void bump() {
		EPOCH.incrementAndGet();
	}

	/**
	 * Whether this entity, or one of its parts, could ever be the thing somebody else immediately collides with.
	 */
	public static boolean tracks(Entity entity) {
		if (Collidability.mayCollide(entity)) {
			return true;
		}
		// A multipart entity counts if any of its parts may collide.
		Entity[] parts = LoaderCompat.parts(entity);
		if (parts != null) {
			for (Entity part : parts) {
				if (Collidability.mayCollide(part)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * The collision shapes of the entities a scan of `area` collides with. Taken from the cached candidates when the mover keeps the
	 * baseline collision decision, and from vanilla otherwise.
	 */
	public static List<VoxelShape> shapes(Level level, TickCache cache, Entity mover, AABB area) {
		// The cached list is filtered only by mayCollide, and the mover's canCollideWith is
		// applied per candidate. That is only sound when the mover keeps the base canCollideWith.
		if (SpeeDeeEntityConfig.useEntityIndex && !Collidability.picksOwnColliders(mover)) {
			// Degenerate boxes collide with nothing.
			if (area.getSize() < 1.0E-7) {
				return List.of();
			}
			// Null means the level could not list its entities, so the answer falls back to
			// vanilla.
			List<Entity> candidates = candidates(level, cache);
			if (candidates == null) {
				return level.getEntityCollisions(mover, area);
			}
			if (candidates.isEmpty()) {
				return List.of();
			}
			// Widened by the same 1.0E-7, so a candidate whose box just touches the area still
			// counts.
			AABB query = area.inflate(1.0E-7);
			// Allocate the result list only once something is found.
			List<VoxelShape> out = null;
			for (int i = 0, n = candidates.size(); i < n; i++) {
				Entity other = candidates.get(i);
				if (collides(mover, other, query)) {
					if (out == null) {
						out = new ArrayList<>(4);
					}
					out.add(Shapes.create(other.getBoundingBox()));
				}
			}
			// The empty result is immutable, so callers must not add to it.
			return out == null ? List.of() : out;
		}
		return level.getEntityCollisions(mover, area);
	}

	/** {@link #shapes} for a caller that would reduce the answer to "is there one", without building it. */
	static boolean none(Level level, TickCache cache, Entity mover, AABB area) {
		if (SpeeDeeEntityConfig.useEntityIndex && !Collidability.picksOwnColliders(mover)) {
			if (area.getSize() < 1.0E-7) {
				return true;
			}
			List<Entity> candidates = candidates(level, cache);
			if (candidates == null) {
				return level.getEntityCollisions(mover, area).isEmpty();
			}
			if (candidates.isEmpty()) {
				return true;
			}
			AABB query = area.inflate(1.0E-7);
			for (int i = 0, n = candidates.size(); i < n; i++) {
				if (collides(mover, candidates.get(i), query)) {
					return false;
				}
			}
			return true;
		}
		return level.getEntityCollisions(mover, area).isEmpty();
	}

	private static boolean collides(Entity mover, Entity other, AABB query) {
		// The mover itself, removed entities and spectators never count. The cheap identity and
		// state checks run before canCollideWith.
		if (other == mover || other.isRemoved() || !other.getBoundingBox().intersects(query) || other.isSpectator()) {
			return false;
		}
		return mover.canCollideWith(other);
	}

	/**
	 * Every entity, and every part, that might collide with anything, in the level's iteration order; rebuilt once per tick or epoch change.
	 * {@code null} means the level could not list its entities.
	 */
	private static List<Entity> candidates(Level level, TickCache cache) {
		long epoch = EPOCH.get();
		long now = level.getGameTime();
		// The list is rebuilt only when game time or epoch changes. Entities added later in the
		// same tick are missing until then, unless bump is called.
		if (cache.colliderTick != now || cache.colliderEpoch != epoch) {
			Iterable<Entity> all = ((CacheHolder) level).speedee$allEntities();
			if (all == null) {
				// Returning before the tick and epoch are stamped leaves the cache stale, so the
				// next call retries.
				return null;
			}
			cache.colliderTick = now;
			cache.colliderEpoch = epoch;
			var list = cache.colliders;
			// The same list is cleared and refilled in place, so a list returned earlier changes
			// under its holder.
			list.clear();
			for (Entity entity : all) {
				if (Collidability.mayCollide(entity)) {
					list.add(entity);
				}
				Entity[] parts = LoaderCompat.parts(entity);
				if (parts != null) {
					for (Entity part : parts) {
						if (Collidability.mayCollide(part)) {
							list.add(part);
						}
					}
				}
			}
		}
		return cache.colliders;
	}
}
