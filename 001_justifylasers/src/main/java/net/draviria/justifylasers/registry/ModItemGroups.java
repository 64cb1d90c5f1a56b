/*
 * Holds static references to two creative tabs, null until something assigns them.
 */
package net.draviria.justifylasers.registry;

import net.minecraft.world.item.CreativeModeTab;

public abstract class ModItemGroups {
	public static CreativeModeTab JUSTIFY_LASERS;
	public static CreativeModeTab SCHEMATICS;

	protected ModItemGroups() {
	}
}
