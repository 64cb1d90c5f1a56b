/*
 * Sends machine recipe data in slices of at most 32, each tagged with its start offset and the
 * full total, so the receiver can pass every slice to IndustryRecipe.synchronizePart. batches
 * splits a list into these payloads. The codec writes offset, total and count, then encodes each
 * entry through the IndustryRecipe serializer, wrapping the data on the way out and unwrapping it
 * on the way in.
 */
package net.draviria.justifylasers.network;

import java.util.ArrayList;
import java.util.List;

import net.draviria.justifylasers.industry.IndustryRecipe;
import net.draviria.justifylasers.industry.MachineRecipeData;
import net.draviria.justifylasers.platform.GameVersion;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record IndustryRecipesPayload(List<MachineRecipeData> recipes, int offset, int total) implements CustomPacketPayload {
	public static final Type<IndustryRecipesPayload> ID = new Type<>(GameVersion.id("justify_api", "industry_recipes"));
	private static final int MAX_RECIPES = 8192;
	private static final int BATCH = 32;

	/**
	 * Keeps each slice inside the total. For 70 recipes the last slice has offset 64 and 6
	 * entries; 64 > 70 - 6 is false, so it passes, while offset 65 would fail. Totals above 8192
	 * or slices over 32 entries also throw.
	 */
	public IndustryRecipesPayload {
		recipes = List.copyOf(recipes);
		if (total < 0 || total > MAX_RECIPES || offset < 0
			|| recipes.size() > BATCH || offset > total - recipes.size()) {
			throw new IllegalArgumentException("Invalid industrial recipe batch");
		}
	}

	public static List<IndustryRecipesPayload> batches(List<MachineRecipeData> recipes) {
		if (recipes.size() > MAX_RECIPES) throw new IllegalArgumentException("Too many industrial recipes");
		var result = new ArrayList<IndustryRecipesPayload>();
		for (int offset = 0; offset < recipes.size(); offset += BATCH) {
			int end = Math.min(offset + BATCH, recipes.size());
			result.add(new IndustryRecipesPayload(recipes.subList(offset, end), offset, recipes.size()));
		}
		// An empty input still yields one payload with offset 0 and total 0, so the receiver is
		// told there are no recipes.
		return result.isEmpty() ? List.of(new IndustryRecipesPayload(List.of(), 0, 0)) : List.copyOf(result);
	}

	public static final StreamCodec<RegistryFriendlyByteBuf, IndustryRecipesPayload> CODEC =
		new StreamCodec<>() {
			@Override
			public IndustryRecipesPayload decode(RegistryFriendlyByteBuf buffer) {
				int offset = buffer.readVarInt();
				int total = buffer.readVarInt();
				int count = buffer.readVarInt();
				// The count is checked before the list is sized. Offset and total are left for the
				// constructor to check.
				if (count < 0 || count > BATCH) throw new IllegalArgumentException("Invalid recipe count");
				var result = new ArrayList<MachineRecipeData>(count);
				for (int index = 0; index < count; index++) {
					result.add(IndustryRecipe.SERIALIZER.streamCodec().decode(buffer).data());
				}
				return new IndustryRecipesPayload(result, offset, total);
			}

			@Override
			public void encode(RegistryFriendlyByteBuf buffer, IndustryRecipesPayload payload) {
				buffer.writeVarInt(payload.offset);
				buffer.writeVarInt(payload.total);
				buffer.writeVarInt(payload.recipes.size());
				for (var recipe : payload.recipes) {
					IndustryRecipe.SERIALIZER.streamCodec().encode(buffer, new IndustryRecipe(recipe));
				}
			}
		};

	public void apply() {
		IndustryRecipe.synchronizePart(recipes, offset, total);
	}

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return ID;
	}
}
