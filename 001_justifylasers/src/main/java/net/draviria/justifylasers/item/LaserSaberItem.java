package net.draviria.justifylasers.item;

import net.minecraft.world.item.Item;

/** A Lasers-addon laser saber; a staff is held with both hands when the other is free. */
public class LaserSaberItem extends Item {
    private final boolean staff;

    public LaserSaberItem(Properties settings, boolean staff) {
        super(settings);
        this.staff = staff;
    }

    public boolean isStaff() {
        return staff;
    }
}
