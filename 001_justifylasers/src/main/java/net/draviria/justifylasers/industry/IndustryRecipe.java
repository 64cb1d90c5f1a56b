package net.draviria.justifylasers.industry;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;

/** An industrial machine recipe, as IndustryRecipesPayload carries it to clients. */
public record IndustryRecipe(MachineRecipeData data) {
    public static final Serializer SERIALIZER = new Serializer(StreamCodec.of(
            (RegistryFriendlyByteBuf buffer, IndustryRecipe recipe) -> {
                MachineRecipeData data = recipe.data();
                buffer.writeIdentifier(data.id());
                buffer.writeUtf(data.machine(), 64);
                buffer.writeVarInt(data.inputs().size());
                data.inputs().forEach(buffer::writeIdentifier);
                buffer.writeIdentifier(data.output());
                buffer.writeVarInt(data.ticks());
            },
            (RegistryFriendlyByteBuf buffer) -> {
                Identifier id = buffer.readIdentifier();
                String machine = buffer.readUtf(64);
                int count = buffer.readVarInt();
                if (count < 0 || count > 64) throw new IllegalArgumentException("Invalid recipe inputs");
                List<Identifier> inputs = new ArrayList<>(count);
                for (int i = 0; i < count; i++) inputs.add(buffer.readIdentifier());
                return new IndustryRecipe(new MachineRecipeData(id, machine, inputs, buffer.readIdentifier(), buffer.readVarInt()));
            }));

    /** The recipes the server last sent, in its order; empty until a full list has arrived. */
    private static List<MachineRecipeData> synced = List.of();
    private static final List<MachineRecipeData> pending = new ArrayList<>();

    /** The network form of the recipe. */
    public record Serializer(StreamCodec<RegistryFriendlyByteBuf, IndustryRecipe> streamCodec) {}

    public static List<MachineRecipeData> synced() {
        return synced;
    }

    /**
     * Collects one batch. Offset 0 starts a new list; the list replaces the synced one once total
     * recipes have arrived. A batch that does not continue the list is dropped with it.
     */
    public static synchronized void synchronizePart(List<MachineRecipeData> recipes, int offset, int total) {
        if (offset == 0) pending.clear();
        if (offset != pending.size()) {
            pending.clear();
            return;
        }
        pending.addAll(recipes);
        if (pending.size() == total) {
            synced = List.copyOf(pending);
            pending.clear();
        }
    }
}
