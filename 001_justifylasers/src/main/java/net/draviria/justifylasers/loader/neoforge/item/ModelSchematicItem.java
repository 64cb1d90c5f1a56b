/*
 * Gives a schematic item a display name taken from the design stored on its stack, and limits the
 * stack size to one.
 */
package net.draviria.justifylasers.loader.neoforge.item;

import net.draviria.justifylasers.loader.neoforge.printing.PrintData;
import net.draviria.justifylasers.loader.neoforge.printing.PrintDesign;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class ModelSchematicItem extends Item {
    public ModelSchematicItem(Properties settings) {
        super(settings.stacksTo(1));
    }

    @Override
    public Component getName(ItemStack stack) {
        // Falls back to the default name when the stack holds no design or the design's name is
        // blank or only whitespace.
        PrintDesign model = PrintData.read(stack);
        return model != null && !model.name().isBlank() ? Component.translatable("item.justifylasers.model_schematic.named", model.name()) : super.getName(stack);
    }
}
