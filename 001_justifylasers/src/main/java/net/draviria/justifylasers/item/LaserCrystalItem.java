package net.draviria.justifylasers.item;

import net.minecraft.world.item.Item;

/** A Lasers-addon laser crystal; this program names it but registers none. */
public class LaserCrystalItem extends Item {
    public LaserCrystalItem(Properties settings) {
        super(settings);
    }
}
