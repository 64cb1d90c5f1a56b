/*
 * Holds static slots for the refocusing cube entity type and its item, null until something
 * assigns them.
 */
package net.draviria.justifylasers.registry;

import net.draviria.justifylasers.entity.RefocusingCubeEntity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;

public abstract class ModEntities {
	public static EntityType<RefocusingCubeEntity> REFOCUSING_CUBE;
	public static Item REFOCUSING_CUBE_ITEM;

	protected ModEntities() {
	}
}
