// Stand-in for Minecraft's net.minecraft.world.entity.projectile.arrow.SpectralArrow: only the members the program calls.
package net.minecraft.world.entity.projectile.arrow;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * No glowing effect on hit here, unlike the game's spectral arrow.
 */
public class SpectralArrow extends AbstractArrow {
    public SpectralArrow(EntityType<? extends SpectralArrow> type, Level level) {
        super(type, level);
    }

    public SpectralArrow(Level level, double x, double y, double z, ItemStack pickupItem, ItemStack weapon) {
        super(EntityTypes.SPECTRAL_ARROW, x, y, z, level, pickupItem, weapon);
    }
}
