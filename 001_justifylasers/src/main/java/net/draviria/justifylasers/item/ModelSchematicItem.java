/*
 * Defines an item that stacks to one and shows the name of the print design stored on it, falling
 * back to the default item name when none is stored or the stored name is blank.
 */
package net.draviria.justifylasers.item;

import net.draviria.justifylasers.printing.PrintData;
import net.draviria.justifylasers.printing.PrintDesign;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class ModelSchematicItem extends Item {
    public ModelSchematicItem(Item.Properties settings) { super(settings.stacksTo(1)); }
    @Override
    public Component getName(ItemStack stack) {
        PrintDesign model = PrintData.read(stack);
        return model != null && !model.name().isBlank() ? Component.translatable("item.justifylasers.model_schematic.named", model.name()) : super.getName(stack);
    }
}
