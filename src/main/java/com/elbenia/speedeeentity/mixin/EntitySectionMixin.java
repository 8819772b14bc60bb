package com.elbenia.speedeeentity.mixin;

import com.elbenia.speedeeentity.ofem.EntityColliders;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.entity.EntityAccess;
import net.minecraft.world.level.entity.EntitySection;
import net.minecraft.world.level.entity.Visibility;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Entity add/remove/visibility events for the entity index: whenever a tracked entity enters or
 * leaves a section, or a section holding one changes accessibility, {@link EntityColliders} is
 * bumped.
 */
@Mixin(EntitySection.class)
public abstract class EntitySectionMixin {

    /**
     * Runs at HEAD, so the bump comes before the entity is actually in the section.
     */
    @Inject(method = "add", at = @At("HEAD"))
    private void speedee$onAdd(EntityAccess entity, CallbackInfo ci) {
        if (entity instanceof Entity added && EntityColliders.tracks(added)) {
            EntityColliders.bump();
        }
    }

    /**
     * At HEAD, this bumps even if remove then returns false.
     */
    @Inject(method = "remove", at = @At("HEAD"))
    private void speedee$onRemove(EntityAccess entity, CallbackInfoReturnable<Boolean> cir) {
        if (entity instanceof Entity removed && EntityColliders.tracks(removed)) {
            EntityColliders.bump();
        }
    }

    /**
     * Only accessibility flips of non-empty sections matter; other status changes leave the set
     * of collidable entities unchanged.
     */
    @Inject(method = "updateChunkStatus", at = @At("HEAD"))
    private void speedee$onVisibilityChange(Visibility status, CallbackInfoReturnable<Visibility> cir) {
        EntitySection<?> self = (EntitySection<?>) (Object) this;
        // At HEAD, getStatus() still holds the old status, so this detects an accessibility flip.
        // An empty section has no entities whose collidability could change.
        if (status.isAccessible() == self.getStatus().isAccessible() || self.isEmpty()) {
            return;
        }
        boolean tracked = self.getEntities()
                .anyMatch(candidate -> candidate instanceof Entity entity && EntityColliders.tracks(entity));
        if (tracked) {
            EntityColliders.bump();
        }
    }
}
