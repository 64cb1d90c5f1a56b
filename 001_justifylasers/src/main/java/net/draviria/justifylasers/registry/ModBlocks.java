package net.draviria.justifylasers.registry;

import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

/**
 * Lasers-addon content the client draws apart. Each stays null until the addon that registers it
 * fills it in; the code reaches these only when JustifyApi.lasers() is true.
 */
public final class ModBlocks {
    public static Item CONFIGURATOR;
    public static Block LASER_TURRET;

    private ModBlocks() {
    }
}
