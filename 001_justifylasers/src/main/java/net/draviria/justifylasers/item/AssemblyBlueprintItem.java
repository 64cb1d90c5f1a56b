package net.draviria.justifylasers.item;

import net.draviria.justifylasers.industry.IndustryRecipe;
import net.draviria.justifylasers.industry.MachineRecipeData;
import net.draviria.justifylasers.platform.GameVersion;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** An assembly blueprint of the Lasers addon: it names the industrial recipe it stands for. */
public class AssemblyBlueprintItem extends Item {
    public AssemblyBlueprintItem(Properties settings) {
        super(settings);
    }

    /**
     * What the blueprint's recipe (the "Recipe" id in its data) makes, looked up in the recipes the
     * server synced for the world; empty outside a world or for an unknown recipe.
     */
    public static ItemStack output(ItemStack stack, Level level) {
        if (level == null) return ItemStack.EMPTY;
        Identifier recipe = Identifier.tryParse(GameVersion.itemData(stack).getStringOr("Recipe", ""));
        for (MachineRecipeData data : IndustryRecipe.synced()) {
            if (data.id().equals(recipe)) return new ItemStack(BuiltInRegistries.ITEM.getValue(data.output()));
        }
        return ItemStack.EMPTY;
    }
}
