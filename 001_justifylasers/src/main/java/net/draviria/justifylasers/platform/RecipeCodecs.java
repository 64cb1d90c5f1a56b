/*
 * Builds a recipe serializer for custom recipes whose only saved state is their crafting-book
 * category.
 */
package net.draviria.justifylasers.platform;

import java.util.function.Function;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.crafting.CraftingBookCategory;
import net.minecraft.world.item.crafting.CustomRecipe;
import net.minecraft.world.item.crafting.RecipeSerializer;

/** JustifyLasers special recipes only need their crafting-book category. */
public final class RecipeCodecs {
    public static <T extends CustomRecipe> RecipeSerializer<T> special(Function<CraftingBookCategory, T> create) {
        // The map codec reads an optional "category" field that defaults to MISC and builds the
        // recipe through create. The stream codec sends just the category enum and rebuilds the
        // recipe the same way.
        return new RecipeSerializer<>(
            CraftingBookCategory.CODEC.optionalFieldOf("category", CraftingBookCategory.MISC)
                .xmap(create, CustomRecipe::category),
            StreamCodec.of(
                (RegistryFriendlyByteBuf buffer, T recipe) -> buffer.writeEnum(recipe.category()),
                (RegistryFriendlyByteBuf buffer) -> create.apply(buffer.readEnum(CraftingBookCategory.class))));
    }

    private RecipeCodecs() { }
}
