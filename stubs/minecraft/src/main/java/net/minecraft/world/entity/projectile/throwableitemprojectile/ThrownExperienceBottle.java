// Stand-in for Minecraft's net.minecraft.world.entity.projectile.throwableitemprojectile.ThrownExperienceBottle: only the members the program calls.
package net.minecraft.world.entity.projectile.throwableitemprojectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * Breaking releases no experience orbs here, unlike the game.
 */
public class ThrownExperienceBottle extends ThrowableItemProjectile {
    public ThrownExperienceBottle(EntityType<? extends ThrownExperienceBottle> type, Level level) {
        super(type, level);
    }

    public ThrownExperienceBottle(Level level, double x, double y, double z, ItemStack item) {
        super(EntityTypes.EXPERIENCE_BOTTLE, x, y, z, level, item);
    }
}
