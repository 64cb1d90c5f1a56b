/*
 * Holds the two creative tab handles, both null until assigned.
 */
package net.draviria.justifylasers.loader.forge.registry;

import net.minecraft.world.item.CreativeModeTab;

public abstract class ModItemGroups {

    public static CreativeModeTab JUSTIFY_LASERS;
    public static CreativeModeTab SCHEMATICS;

    protected ModItemGroups() {
    }
}
