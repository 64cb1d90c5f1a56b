/*
 * Limits each stack to one item and names a stack after its stored design when PrintData.read
 * returns a design whose name is not blank.
 */
package net.draviria.justifylasers.loader.forge.item;

import net.draviria.justifylasers.loader.forge.printing.PrintData;
import net.draviria.justifylasers.loader.forge.printing.PrintDesign;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class ModelSchematicItem extends Item {
    public ModelSchematicItem(Properties settings) {
        super(settings.stacksTo(1));
    }

    @Override
    public Component getName(ItemStack stack) {
        PrintDesign model = PrintData.read(stack);
        // A name of only whitespace counts as blank, so such a design keeps the default item name.
        return model != null && !model.name().isBlank()
                ? Component.translatable("item.justifylasers.model_schematic.named", model.name())
                : super.getName(stack);
    }
}
