package net.draviria.justifylasers.item;

import net.minecraft.world.item.Item;

/** An older Lasers-addon seed item, one per crystal and stage, drawn as the growth seed it became. */
public class LegacyCrystalSeedItem extends Item {
    private final String crystal;
    private final int stage;

    public LegacyCrystalSeedItem(Properties settings, String crystal, int stage) {
        super(settings);
        this.crystal = crystal;
        this.stage = stage;
    }

    public String crystal() {
        return crystal;
    }

    public int stage() {
        return stage;
    }
}
