/*
 * Builds a recipe serializer for recipes whose only saved state is their crafting-book category,
 * so a single constructor that takes a category serves both the data codec and the network codec.
 */
package net.draviria.justifylasers.loader.neoforge.platform;

import java.util.function.Function;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.crafting.CraftingBookCategory;
import net.minecraft.world.item.crafting.CustomRecipe;
import net.minecraft.world.item.crafting.RecipeSerializer;

public final class RecipeCodecs {
    /**
     * The data codec reads an optional "category" field, defaults it to MISC and maps it through
     * the constructor. The stream codec writes the category as an enum and rebuilds the recipe
     * from it on read.
     */
    public static <T extends CustomRecipe> RecipeSerializer<T> special(Function<CraftingBookCategory, T> constructor) {
        return new RecipeSerializer<>(
                CraftingBookCategory.CODEC.optionalFieldOf("category", CraftingBookCategory.MISC).xmap(constructor, CustomRecipe::category),
                StreamCodec.of(
                        (buffer, recipe) -> buffer.writeEnum(recipe.category()),
                        buffer -> constructor.apply(buffer.readEnum(CraftingBookCategory.class))));
    }

    private RecipeCodecs() {
    }
}
