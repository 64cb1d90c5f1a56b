// Stand-in for Minecraft's net.minecraft.world.entity.projectile.arrow.Arrow: only the members the program calls.
package net.minecraft.world.entity.projectile.arrow;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class Arrow extends AbstractArrow {
    public Arrow(EntityType<? extends Arrow> type, Level level) {
        super(type, level);
    }

    /**
     * The weapon stack is ignored in this stub, unlike the game.
     */
    public Arrow(Level level, double x, double y, double z, ItemStack pickupItem, ItemStack weapon) {
        super(EntityTypes.ARROW, x, y, z, level, pickupItem, weapon);
    }
}
