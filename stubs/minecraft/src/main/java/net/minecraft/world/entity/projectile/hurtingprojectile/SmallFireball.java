// Stand-in for Minecraft's net.minecraft.world.entity.projectile.hurtingprojectile.SmallFireball: only the members the program calls.
package net.minecraft.world.entity.projectile.hurtingprojectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** Flies without gravity and speeds up along its motion by accelerationPower each tick. */
public class SmallFireball extends Projectile {
    public double accelerationPower = 0.1;

    public SmallFireball(EntityType<? extends SmallFireball> type, Level level) {
        super(type, level);
    }

    @Override
    public void tick() {
        Vec3 motion = getDeltaMovement();
        if (motion.lengthSqr() > 0.0) setDeltaMovement(motion.add(motion.normalize().scale(accelerationPower)).scale(0.95));
        super.tick();
    }
}
