package net.draviria.justifylasers.item;

import net.minecraft.world.item.Item;

/** The Lasers addon's tablet; this program names it but registers none. */
public class ExtraterrestrialTabletItem extends Item {
    public ExtraterrestrialTabletItem(Properties settings) {
        super(settings);
    }
}
