package net.draviria.justifylasers.item;

import net.minecraft.world.item.Item;

/** A Lasers-addon crafting component, drawn by its kind's name. */
public class LaserComponentItem extends Item {
    private final String component;

    public LaserComponentItem(Properties settings, String component) {
        super(settings);
        this.component = component;
    }

    public String component() {
        return component;
    }
}
