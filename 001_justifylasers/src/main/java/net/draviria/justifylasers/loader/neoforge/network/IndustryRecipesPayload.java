/*
 * Syncs machine recipes in slices of at most 32. batches cuts a full list into consecutive slices,
 * each tagged with its offset and the overall total. apply hands one slice to
 * IndustryRecipe.synchronizePart. Recipes travel through the IndustryRecipe serializer's stream
 * codec: they are wrapped in an IndustryRecipe on encode and unwrapped with data() on decode.
 */
package net.draviria.justifylasers.loader.neoforge.network;

import java.util.ArrayList;
import java.util.List;

import net.draviria.justifylasers.loader.neoforge.industry.IndustryRecipe;
import net.draviria.justifylasers.loader.neoforge.industry.MachineRecipeData;
import net.draviria.justifylasers.loader.neoforge.platform.GameVersion;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record IndustryRecipesPayload(List<MachineRecipeData> recipes, int offset, int total) implements CustomPacketPayload {
    /**
     * 8192 recipes at 32 per slice means at most 256 payloads for a full list.
     */
    private static final int MAX_RECIPES = 8192, MAX_PART_RECIPES = 32;
    public static final Type<IndustryRecipesPayload> ID = new Type<>(GameVersion.id("justify_api", "industry_recipes"));

    public IndustryRecipesPayload {
        recipes = List.copyOf(recipes);
        // offset > total - size is the overflow-free form of offset + size > total. For total 70
        // and a slice of 6, offset 64 passes and 65 throws.
        if (total < 0 || total > MAX_RECIPES || offset < 0 || recipes.size() > MAX_PART_RECIPES || offset > total - recipes.size())
            throw new IllegalArgumentException("Invalid industrial recipe batch");
    }

    public static List<IndustryRecipesPayload> batches(List<MachineRecipeData> recipes) {
        if (recipes.size() > MAX_RECIPES) throw new IllegalArgumentException("Too many industrial recipes");
        List<IndustryRecipesPayload> batches = new ArrayList<>();
        for (int i = 0; i < recipes.size(); i += MAX_PART_RECIPES)
            batches.add(new IndustryRecipesPayload(recipes.subList(i, Math.min(i + MAX_PART_RECIPES, recipes.size())), i, recipes.size()));
        // For 70 recipes this gives offsets 0, 32 and 64 with sizes 32, 32 and 6, all with total
        // 70. An empty list still yields one empty batch with total 0, so synchronizePart is still
        // called once.
        return batches.isEmpty() ? List.of(new IndustryRecipesPayload(List.of(), 0, 0)) : List.copyOf(batches);
    }

    public static final StreamCodec<RegistryFriendlyByteBuf, IndustryRecipesPayload> CODEC =
            new StreamCodec<>() {
                @Override
                public IndustryRecipesPayload decode(RegistryFriendlyByteBuf buffer) {
                    int offset = buffer.readVarInt(), total = buffer.readVarInt(), count = buffer.readVarInt();
                    // The count is checked before sizing the list, so an out-of-range value fails
                    // before allocation.
                    if (count < 0 || count > MAX_PART_RECIPES) throw new IllegalArgumentException("Invalid recipe count");
                    var recipes = new ArrayList<MachineRecipeData>(count);
                    for (int i = 0; i < count; i++) recipes.add(IndustryRecipe.SERIALIZER.streamCodec().decode(buffer).data());
                    return new IndustryRecipesPayload(recipes, offset, total);
                }

                @Override
                public void encode(RegistryFriendlyByteBuf buffer, IndustryRecipesPayload payload) {
                    buffer.writeVarInt(payload.offset); buffer.writeVarInt(payload.total); buffer.writeVarInt(payload.recipes.size());
                    for (MachineRecipeData recipe : payload.recipes)
                        IndustryRecipe.SERIALIZER.streamCodec().encode(buffer, new IndustryRecipe(recipe));
                }
            };

    public void apply() { IndustryRecipe.synchronizePart(recipes, offset, total); }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return ID;
    }
}
