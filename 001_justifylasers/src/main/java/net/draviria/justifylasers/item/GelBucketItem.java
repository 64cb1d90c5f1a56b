package net.draviria.justifylasers.item;

import net.draviria.justifylasers.gel.GelKind;
import net.minecraft.world.item.Item;

/** A bucket of one gel kind; dispensers and item droppers turn it into a gel blob of that kind. */
public final class GelBucketItem extends Item {
    public final GelKind kind;

    public GelBucketItem(final Properties settings, final GelKind kind) {
        super(settings);
        this.kind = kind;
    }
}
