/*
 * Wraps three world queries made while an entity moves: the raycast and the fire/lava scan inside
 * Entity.move, and the supporting-block lookup in checkSupportingBlock. The two scans are shortcut
 * only while SpeeDeeEntityConfig.skipAirScans is on and the moving entity is not excluded; the
 * supporting-block sharing checks neither. With SelfCheck.ON each shortcut still runs the original
 * query, reports any difference and returns the computed result, so self-check mode never changes
 * movement. Each wrapper uses require = 0, so a game version whose method lacks the target call
 * still loads, just without that wrapper.
 */
package com.elbenia.speedeeentity.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.elbenia.speedeeentity.config.SpeeDeeEntityConfig;
import com.elbenia.speedeeentity.ofem.AirRegion;
import com.elbenia.speedeeentity.ofem.EntityExclusions;
import com.elbenia.speedeeentity.ofem.MoveMemo;
import com.elbenia.speedeeentity.ofem.SelfCheck;

import java.util.Optional;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * The scan-skipping half of this mod, hosted on {@link Entity}.
 *
 * <p>Each query is answered with "nothing found" only when every block it could read is in an
 * all-air section, which is the question {@link AirRegion} answers; regions that cannot be proved
 * empty fall through to the unmodified scan. The supporting-block lookup is shared between
 * identical entities through {@link MoveMemo}.
 */
@Mixin(value = Entity.class, priority = 500)
public abstract class EntityMoveMixin {

    /**
     * The fall-damage-reset raycast: a miss when the ray only crosses all-air sections.
     */
    @WrapOperation(
            method = "move",
            require = 0,
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/Level;clip(Lnet/minecraft/world/level/ClipContext;)Lnet/minecraft/world/phys/BlockHitResult;"))
    private BlockHitResult speedee$fallResetClip(
            Level level,
            ClipContext context,
            Operation<BlockHitResult> original) {
        // The cast gives the entity whose move is running; either guard sends the query through
        // unmodified.
        if (!SpeeDeeEntityConfig.skipAirScans || EntityExclusions.excludes((Entity) (Object) this)) {
            return original.call(level, context);
        }
        // A null result means AirRegion could not prove that every block the ray crosses is air.
        BlockHitResult miss = AirRegion.missIfEmpty(level, context);
        if (miss == null) {
            return original.call(level, context);
        }
        // The comparison covers type, location, face, block position and the inside flag, the
        // whole hit result, not just whether it missed.
        if (SelfCheck.ON) {
            BlockHitResult computed = original.call(level, context);
            SelfCheck.check(
                    "empty raycast",
                    computed.getType() == miss.getType()
                            && computed.getLocation().equals(miss.getLocation())
                            && computed.getDirection() == miss.getDirection()
                            && computed.getBlockPos().equals(miss.getBlockPos())
                            && computed.isInside() == miss.isInside(),
                    () -> context.getFrom() + " -> " + context.getTo()
                            + ": computed " + computed.getType() + " at " + computed.getBlockPos()
                            + " facing " + computed.getDirection()
                            + ", skipped as " + miss.getDirection());
            // The computed hit is returned even when it matches, so self-check mode moves entities
            // exactly as the unwrapped call would.
            return computed;
        }
        return miss;
    }

    /**
     * The fire/lava check: an empty stream when the box lies only in all-air sections.
     */
    @WrapOperation(
            method = "move",
            require = 0,
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/Level;getBlockStatesIfLoaded(Lnet/minecraft/world/phys/AABB;)Ljava/util/stream/Stream;"))
    private Stream<BlockState> speedee$fireCheck(
            Level level,
            AABB box,
            Operation<Stream<BlockState>> original) {
        // Any one of the three conditions sends the box to the real scan; AirRegion.isEmpty is
        // asked only after the flag and exclusion checks pass.
        if (!SpeeDeeEntityConfig.skipAirScans
                || EntityExclusions.excludes((Entity) (Object) this)
                || !AirRegion.isEmpty(level, box)) {
            return original.call(level, box);
        }
        // noneMatch consumes the stream it checks, so the second original call below builds a
        // fresh stream for the caller.
        if (SelfCheck.ON) {
            SelfCheck.check(
                    "empty fire check",
                    original.call(level, box).noneMatch(
                            state -> state.is(BlockTags.FIRE) || state.is(Blocks.LAVA)),
                    () -> "fire or lava in " + box);
            return original.call(level, box);
        }
        return Stream.empty();
    }

    /**
     * Shares the supporting-block answer between identical entities.
     */
    @WrapOperation(
            method = "checkSupportingBlock",
            require = 0,
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/Level;findSupportingBlock(Lnet/minecraft/world/entity/Entity;Lnet/minecraft/world/phys/AABB;)Ljava/util/Optional;"))
    private Optional<BlockPos> speedee$supportingBlock(
            Level level,
            Entity entity,
            AABB box,
            Operation<Optional<BlockPos>> original) {
        // A null result means no identical entity has stored an answer this tick. Optional.empty()
        // is a shared answer of "no supporting block" and is returned like any other.
        Optional<BlockPos> shared = MoveMemo.supportingBlock(level, entity, box);
        if (shared != null && !SelfCheck.ON) {
            return shared;
        }
        Optional<BlockPos> computed = original.call(level, entity, box);
        // Only a fresh computation is remembered. When a shared answer exists, the stored entry
        // stays, and this result is only checked against it.
        if (shared != null) {
            SelfCheck.check("shared supporting block", computed.equals(shared),
                    () -> entity + " in " + box + ": computed " + computed + ", shared " + shared);
        } else {
            MoveMemo.rememberSupportingBlock(level, entity, box, computed);
        }
        return computed;
    }
}
