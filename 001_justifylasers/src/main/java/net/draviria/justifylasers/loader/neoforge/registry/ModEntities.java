/*
 * Holds the refocusing cube's entity type and its item as static fields, both null until assigned
 * from outside the class.
 */
package net.draviria.justifylasers.loader.neoforge.registry;

import net.draviria.justifylasers.loader.neoforge.entity.RefocusingCubeEntity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;

public abstract class ModEntities {

    public static EntityType<RefocusingCubeEntity> REFOCUSING_CUBE;

    public static Item REFOCUSING_CUBE_ITEM;

    protected ModEntities() {
    }
}
