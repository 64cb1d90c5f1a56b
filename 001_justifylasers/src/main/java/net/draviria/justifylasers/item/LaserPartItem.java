package net.draviria.justifylasers.item;

import net.minecraft.world.item.Item;

/** A Lasers-addon laser part in item form, drawn by its part id. */
public class LaserPartItem extends Item {
    private final String partId;

    public LaserPartItem(Properties settings, String partId) {
        super(settings);
        this.partId = partId;
    }

    public String partId() {
        return partId;
    }
}
