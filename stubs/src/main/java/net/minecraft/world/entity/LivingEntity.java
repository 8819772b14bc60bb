package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

/** Stand-in for the game's living entity: here only a kind apart, moved like any entity. */
public class LivingEntity extends Entity {
    public LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
    }
}
