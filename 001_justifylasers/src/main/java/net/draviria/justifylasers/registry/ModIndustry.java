package net.draviria.justifylasers.registry;

import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

/**
 * Lasers-addon industry content the client draws apart. Each stays null until the addon that
 * registers it fills it in; the code reaches these only when JustifyApi.lasers() is true.
 */
public final class ModIndustry {
    public static Block SMALL_SOLAR_CONCENTRATOR;
    public static Item BLANK_SCHEMATIC;
    public static Item PHOTONITE_CRYSTAL;

    private ModIndustry() {
    }
}
