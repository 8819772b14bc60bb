package net.minecraft.core.registries;

import java.util.List;

import net.minecraft.world.entity.EntityType;

/** Stand-in for the game's registries: the entity types there are here. */
public final class BuiltInRegistries {
    public static final List<EntityType<?>> ENTITY_TYPE = List.of(EntityType.TNT, EntityType.OAK_BOAT,
            EntityType.ARMOR_STAND);

    private BuiltInRegistries() {
    }
}
