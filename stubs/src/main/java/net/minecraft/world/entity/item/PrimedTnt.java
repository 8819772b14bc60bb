package net.minecraft.world.entity.item;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/** Stand-in for the game's primed TNT: falls under gravity and drag; it never explodes here. */
public class PrimedTnt extends Entity {
    public PrimedTnt(Level level, double x, double y, double z) {
        super(EntityType.TNT, level);
        setPos(x, y, z);
    }

    @Override
    public void tick() {
        setDeltaMovement(getDeltaMovement().add(0.0, -0.04, 0.0));
        move(getDeltaMovement());
        setDeltaMovement(getDeltaMovement().scale(0.98));
        if (onGround()) {
            setDeltaMovement(getDeltaMovement().multiply(0.7, -0.5, 0.7));
        }
    }
}
