package net.minecraft.world.entity;

import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.phys.AABB;

/** Stand-in for the game's entity type: an id and the size of the entity's box. */
public class EntityType<T extends Entity> {
    public static final EntityType<PrimedTnt> TNT = new EntityType<>("minecraft:tnt", 0.98, 0.98);
    public static final EntityType<Boat> OAK_BOAT = new EntityType<>("minecraft:oak_boat", 1.375, 0.5625);
    public static final EntityType<LivingEntity> ARMOR_STAND = new EntityType<>("minecraft:armor_stand", 0.5, 1.975);

    private final String id;
    private final double width;
    private final double height;

    public EntityType(String id, double width, double height) {
        this.id = id;
        this.width = width;
        this.height = height;
    }

    public static String getKey(EntityType<?> type) {
        return type.id;
    }

    /** The box of an entity of this type standing at the position. */
    public AABB makeBoundingBox(double x, double y, double z) {
        double half = width / 2.0;
        return new AABB(x - half, y, z - half, x + half, y + height, z + half);
    }

    @Override
    public String toString() {
        return id;
    }
}
