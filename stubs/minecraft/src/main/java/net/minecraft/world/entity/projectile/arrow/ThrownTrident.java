// Stand-in for Minecraft's net.minecraft.world.entity.projectile.arrow.ThrownTrident: only the members the program calls.
package net.minecraft.world.entity.projectile.arrow;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * Lacks loyalty return and hit damage; the game's trident has both.
 */
public class ThrownTrident extends AbstractArrow {
    public ThrownTrident(EntityType<? extends ThrownTrident> type, Level level) {
        super(type, level);
    }

    public ThrownTrident(Level level, double x, double y, double z, ItemStack pickupItem) {
        super(EntityTypes.TRIDENT, x, y, z, level, pickupItem, pickupItem);
    }
}
