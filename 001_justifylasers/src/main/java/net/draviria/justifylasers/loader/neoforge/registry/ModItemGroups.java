/*
 * Holds two creative tab handles as static fields that stay null until set. The protected
 * constructor blocks direct instantiation.
 */
package net.draviria.justifylasers.loader.neoforge.registry;

import net.minecraft.world.item.CreativeModeTab;

public abstract class ModItemGroups {

    public static CreativeModeTab JUSTIFY_LASERS;

    public static CreativeModeTab SCHEMATICS;

    protected ModItemGroups() {
    }
}
