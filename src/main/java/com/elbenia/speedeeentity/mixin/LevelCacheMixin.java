package com.elbenia.speedeeentity.mixin;

import com.elbenia.speedeeentity.ofem.CacheHolder;
import com.elbenia.speedeeentity.ofem.ClientEntities;
import com.elbenia.speedeeentity.ofem.TickCache;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Grafts this mod's per-level tick cache onto {@link Level} and exposes the level's entities.
 */
@Mixin(Level.class)
public abstract class LevelCacheMixin implements CacheHolder {

    @Unique
    private volatile TickCache speedee$cache;

    @Override
    public Iterable<Entity> speedee$allEntities() {
        Level self = (Level) (Object) this;
        // Returns null for a level that is neither server nor client side, so callers must handle
        // null.
        if (self instanceof ServerLevel serverLevel) {
            return serverLevel.getAllEntities();
        }
        // Client levels go through a separate helper; any other level has no entity list here.
        return self.isClientSide() ? ClientEntities.all(self) : null;
    }

    @Override
    public TickCache speedee$tickCache() {
        // Lazily created with a plain store: a concurrent first caller may create a second cache,
        // and either one is installed.
        TickCache cache = speedee$cache;
        if (cache == null) {
            cache = new TickCache();
            speedee$cache = cache;
        }
        return cache;
    }

    /**
     * Any block change advances the cache's block epoch and drops its cached entries.
     */
    @Inject(method = "setBlock(Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/state/BlockState;II)Z", at = @At("HEAD"))
    private void speedee$invalidateOnBlockChange(BlockPos pos, BlockState state, int flags, int recursionLeft,
            CallbackInfoReturnable<Boolean> cir) {
        // The field is read directly. A level with no cache yet has nothing to invalidate, and
        // none is created here.
        TickCache cache = speedee$cache;
        if (cache != null) {
            // This runs before the block changes, and even when setBlock then returns false. So
            // any setBlock call empties the cache.
            cache.blockEpoch++;
            if (!cache.map.isEmpty()) {
                cache.map.clear();
            }
        }
    }
}
