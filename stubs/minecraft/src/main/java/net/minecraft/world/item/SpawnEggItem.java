// Stand-in for Minecraft's net.minecraft.world.item.SpawnEggItem: only the members the program calls.
package net.minecraft.world.item;

import net.minecraft.world.entity.EntityType;

public class SpawnEggItem extends Item {
    private final EntityType<?> type;

    public SpawnEggItem(EntityType<?> type, Properties properties) {
        super(properties);
        this.type = type;
    }

    /** The entity type the stack's egg spawns, or null for a stack that is not a spawn egg. */
    public static EntityType<?> getType(ItemStack stack) {
        return stack.getItem() instanceof SpawnEggItem egg ? egg.type : null;
    }
}
