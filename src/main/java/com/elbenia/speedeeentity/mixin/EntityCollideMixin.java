package com.elbenia.speedeeentity.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.elbenia.speedeeentity.config.SpeeDeeEntityConfig;
import com.elbenia.speedeeentity.ofem.CacheHolder;
import com.elbenia.speedeeentity.ofem.Collidability;
import com.elbenia.speedeeentity.ofem.EntityColliders;
import com.elbenia.speedeeentity.ofem.EntityExclusions;
import com.elbenia.speedeeentity.ofem.MoveMemo;
import com.elbenia.speedeeentity.ofem.OFEMUtil;
import com.elbenia.speedeeentity.ofem.SelfCheck;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Wraps the world-collision step of {@code Entity.collide} with the optimised move, keeping the
 * original call ({@code Entity.collideBoundingBox}) as the fallback for everything the optimised
 * move does not cover — see {@link OFEMUtil} and {@link SelfCheck}. Entity-vs-entity collision
 * is answered from the per-tick index in {@link EntityColliders} when enabled.
 */
@Mixin(value = Entity.class, priority = 500)
public abstract class EntityCollideMixin {

    /**
     * require = 0 lets the game start without this injection. Then collide runs unchanged. Only
     * the first collideBoundingBox call in collide (ordinal 0) is wrapped.
     */
    @WrapOperation(
            method = "collide",
            require = 0,
            at = @At(value = "INVOKE", ordinal = 0, target = "Lnet/minecraft/world/entity/Entity;collideBoundingBox(Lnet/minecraft/world/entity/Entity;Lnet/minecraft/world/phys/Vec3;Lnet/minecraft/world/phys/AABB;Lnet/minecraft/world/level/Level;Ljava/util/List;)Lnet/minecraft/world/phys/Vec3;"))
    private Vec3 speedee$collide(
            Entity entity,
            Vec3 vec,
            AABB bb,
            Level world,
            List<VoxelShape> potentialHits,
            Operation<Vec3> original) {
        // Without an entity there is nothing to share or speed up.
        if (entity == null) {
            return original.call(entity, vec, bb, world, potentialHits);
        }

        // An identical entity may already have computed this answer this tick.
        Vec3 shared = MoveMemo.collide(entity, bb, vec);
        // Under SelfCheck a shared answer is not returned. It is recomputed and compared below.
        if (shared != null && !SelfCheck.ON) {
            return shared;
        }

        // The optimised path, when it wants to collide at all.
        Vec3 fast = speedee$enabledFor(entity, vec) ? OFEMUtil.collide(entity, bb, vec) : null;

        final Vec3 answer;
        // Null means the optimised move is off for this entity or declined to answer. The vanilla
        // call decides.
        if (fast == null) {
            answer = original.call(entity, vec, bb, world, potentialHits);
        } else if (SelfCheck.ON) {
            // Under SelfCheck the vanilla answer is always what the entity gets, so checking never
            // changes movement.
            Vec3 expected = original.call(entity, vec, bb, world, potentialHits);
            SelfCheck.check(
                    "fast collide",
                    SelfCheck.same(expected.x, fast.x)
                            && SelfCheck.same(expected.y, fast.y)
                            && SelfCheck.same(expected.z, fast.z),
                    () -> entity + " moving " + vec + ": computed " + expected + ", fast path " + fast);
            answer = expected;
        } else {
            answer = fast;
        }

        // Only the first entity with this key stores its answer. Later identical ones only compare
        // against it.
        if (shared != null) {
            SelfCheck.check(
                    "shared collide",
                    SelfCheck.same(answer.x, shared.x)
                            && SelfCheck.same(answer.y, shared.y)
                            && SelfCheck.same(answer.z, shared.z),
                    () -> entity + " moving " + vec + ": computed " + answer + ", shared " + shared);
        } else {
            MoveMemo.rememberCollide(entity, bb, vec, answer);
        }
        return answer;
    }

    /**
     * Serves the entity collision shapes from the level's per-tick index instead of scanning,
     * unless the index is disabled, the entity is excluded, or it picks its own colliders.
     */
    @WrapOperation(
            method = "collide",
            require = 0,
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/Level;getEntityCollisions(Lnet/minecraft/world/entity/Entity;Lnet/minecraft/world/phys/AABB;)Ljava/util/List;"))
    private List<VoxelShape> speedee$entityCollisions(
            Level world,
            Entity entity,
            AABB box,
            Operation<List<VoxelShape>> original) {
        // Entities that pick their own colliders, excluded entities, and a disabled index all keep
        // the vanilla scan.
        if (SpeeDeeEntityConfig.useEntityIndex && !EntityExclusions.excludes(entity)
                && !Collidability.picksOwnColliders(entity)) {
            List<VoxelShape> indexed = EntityColliders.shapes(world, ((CacheHolder) world).speedee$tickCache(), entity, box);
            if (SelfCheck.ON) {
                List<VoxelShape> scanned = original.call(world, entity, box);
                SelfCheck.check(
                        "entity index",
                        speedee$sameBounds(scanned, indexed),
                        () -> entity + " in " + box + ": scanned " + speedee$bounds(scanned)
                                + ", indexed " + speedee$bounds(indexed));
                // The scanned list is returned so self-checking cannot alter collisions.
                return scanned;
            }
            return indexed;
        }
        return original.call(world, entity, box);
    }

    /**
     * Only bounding boxes are compared, not full shapes. With equal sizes, each scanned box must
     * remove one match. For example, [A, A, B] against [A, B, B] fails at the second A.
     */
    private static boolean speedee$sameBounds(List<VoxelShape> scanned, List<VoxelShape> indexed) {
        // Order may differ between the two paths, so compare the multiset of bounding boxes.
        if (scanned.size() != indexed.size()) {
            return false;
        }
        List<AABB> remaining = speedee$bounds(indexed);
        for (VoxelShape shape : scanned) {
            if (!remaining.remove(speedee$box(shape))) {
                return false;
            }
        }
        return true;
    }

    private static List<AABB> speedee$bounds(List<VoxelShape> shapes) {
        List<AABB> out = new ArrayList<>(shapes.size());
        for (VoxelShape shape : shapes) {
            out.add(speedee$box(shape));
        }
        return out;
    }

    private static AABB speedee$box(VoxelShape shape) {
        // Empty shapes map to null, which ArrayList.remove matches like any other element.
        return shape.isEmpty() ? null : shape.bounds();
    }

    /**
     * Whether the optimised move applies: the movement reaches the threshold, the entity is not
     * excluded, and the relevant enable flag is on.
     */
    private static boolean speedee$enabledFor(Entity entity, Vec3 vec) {
        // Squared lengths avoid a square root. With the default 12.0, a move of (3, 1, 1) gives 9
        // + 1 + 1 = 11, so vanilla handles it.
        if (vec.lengthSqr() < SpeeDeeEntityConfig.thresholdSq) {
            return false;
        }
        if (EntityExclusions.excludes(entity)) {
            return false;
        }
        // Primed TNT follows only ofemTnt, whatever ofemAll says.
        return entity instanceof PrimedTnt
                ? SpeeDeeEntityConfig.ofemTnt
                : SpeeDeeEntityConfig.ofemAll;
    }
}
