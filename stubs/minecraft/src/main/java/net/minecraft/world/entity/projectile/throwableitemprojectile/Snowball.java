// Stand-in for Minecraft's net.minecraft.world.entity.projectile.throwableitemprojectile.Snowball: only the members the program calls.
package net.minecraft.world.entity.projectile.throwableitemprojectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * Entities it flies into take no hit here, unlike the game.
 */
public class Snowball extends ThrowableItemProjectile {
    public Snowball(EntityType<? extends Snowball> type, Level level) {
        super(type, level);
    }

    public Snowball(Level level, double x, double y, double z, ItemStack item) {
        super(EntityTypes.SNOWBALL, x, y, z, level, item);
    }
}
