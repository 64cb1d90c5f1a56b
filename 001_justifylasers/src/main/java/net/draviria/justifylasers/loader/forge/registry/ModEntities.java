/*
 * Holds static handles for the refocusing cube entity type and its item, both null until assigned.
 */
package net.draviria.justifylasers.loader.forge.registry;

import net.draviria.justifylasers.loader.forge.entity.RefocusingCubeEntity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;

public abstract class ModEntities {

    public static EntityType<RefocusingCubeEntity> REFOCUSING_CUBE;
    public static Item REFOCUSING_CUBE_ITEM;

    protected ModEntities() {
    }
}
