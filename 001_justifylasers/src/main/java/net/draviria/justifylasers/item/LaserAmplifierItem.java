package net.draviria.justifylasers.item;

import net.draviria.justifylasers.platform.GameVersion;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** A Lasers-addon amplifier; its tier, 0 to 10, is stored on the stack. */
public class LaserAmplifierItem extends Item {
    public LaserAmplifierItem(Properties settings) {
        super(settings);
    }

    public static int tier(ItemStack stack) {
        return Math.max(0, Math.min(10, GameVersion.itemData(stack).getIntOr("Tier", 0)));
    }
}
