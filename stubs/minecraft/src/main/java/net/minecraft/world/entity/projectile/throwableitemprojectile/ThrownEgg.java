// Stand-in for Minecraft's net.minecraft.world.entity.projectile.throwableitemprojectile.ThrownEgg: only the members the program calls.
package net.minecraft.world.entity.projectile.throwableitemprojectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * Never hatches chickens here, unlike the game's thrown egg.
 */
public class ThrownEgg extends ThrowableItemProjectile {
    public ThrownEgg(EntityType<? extends ThrownEgg> type, Level level) {
        super(type, level);
    }

    public ThrownEgg(Level level, double x, double y, double z, ItemStack item) {
        super(EntityTypes.EGG, x, y, z, level, item);
    }
}
