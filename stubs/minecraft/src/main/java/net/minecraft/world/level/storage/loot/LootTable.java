// Stand-in for Minecraft's net.minecraft.world.level.storage.loot.LootTable: the block tables the program ships, read from data.
package net.minecraft.world.level.storage.loot;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * Pools of item entries, each pool rolled a whole number of times. Kept: "minecraft:item" entries and the conditions
 * "minecraft:survives_explosion" (breaking here is never by explosion, so it holds) and "minecraft:block_state_property".
 */
public final class LootTable {
    public static final LootTable EMPTY = new LootTable(List.of());

    private final List<Pool> pools;

    private LootTable(List<Pool> pools) {
        this.pools = pools;
    }

    /**
     * The game decodes loot tables with codecs and supports many more entry, condition and
     * function types. This stub reads rolls only as a plain integer rather than a number provider,
     * ignores weights, bonus rolls and functions, and throws IllegalArgumentException for any
     * other entry or condition type.
     */
    public static LootTable read(JsonObject json) {
        List<Pool> pools = new ArrayList<>();
        if (json.has("pools")) {
            for (JsonElement element : json.getAsJsonArray("pools")) {
                JsonObject pool = element.getAsJsonObject();
                List<Entry> entries = new ArrayList<>();
                for (JsonElement entry : pool.getAsJsonArray("entries")) {
                    JsonObject item = entry.getAsJsonObject();
                    if (!"minecraft:item".equals(item.get("type").getAsString())) {
                        throw new IllegalArgumentException("Unsupported loot entry " + item);
                    }
                    entries.add(new Entry(Identifier.parse(item.get("name").getAsString()), conditions(item)));
                }
                pools.add(new Pool(pool.get("rolls").getAsInt(), conditions(pool), entries));
            }
        }
        return new LootTable(pools);
    }

    private static List<JsonObject> conditions(JsonObject json) {
        List<JsonObject> conditions = new ArrayList<>();
        if (json.has("conditions")) {
            for (JsonElement condition : json.getAsJsonArray("conditions")) {
                String type = condition.getAsJsonObject().get("condition").getAsString();
                if (!type.equals("minecraft:survives_explosion") && !type.equals("minecraft:block_state_property")) {
                    throw new IllegalArgumentException("Unsupported loot condition " + condition);
                }
                conditions.add(condition.getAsJsonObject());
            }
        }
        return conditions;
    }

    /** What breaking a block in this state yields: every pool's passing entries, once per roll. */
    public List<ItemStack> getRandomItems(BlockState state) {
        // In the game each roll picks one weighted random entry from those whose conditions pass,
        // but here every passing entry is added on every roll.
        List<ItemStack> items = new ArrayList<>();
        for (Pool pool : pools) {
            if (!holds(pool.conditions(), state)) continue;
            for (int roll = 0; roll < pool.rolls(); roll++) {
                for (Entry entry : pool.entries()) {
                    if (holds(entry.conditions(), state)) items.add(new ItemStack(BuiltInRegistries.ITEM.getValue(entry.item())));
                }
            }
        }
        return items;
    }

    private static boolean holds(List<JsonObject> conditions, BlockState state) {
        for (JsonObject condition : conditions) {
            if (!condition.get("condition").getAsString().equals("minecraft:block_state_property")) continue;
            if (!BuiltInRegistries.BLOCK.getKey(state.getBlock()).equals(Identifier.parse(condition.get("block").getAsString()))) return false;
            if (!condition.has("properties")) continue;
            for (Map.Entry<String, JsonElement> wanted : condition.getAsJsonObject("properties").entrySet()) {
                if (!matches(state, wanted.getKey(), wanted.getValue().getAsString())) return false;
            }
        }
        return true;
    }

    private static boolean matches(BlockState state, String name, String value) {
        for (Property<?> property : state.getProperties()) {
            if (property.getName().equals(name)) return matches(state, property, value);
        }
        return false;
    }

    private static <T extends Comparable<T>> boolean matches(BlockState state, Property<T> property, String value) {
        return property.getValue(value).filter(state.getValue(property)::equals).isPresent();
    }

    private record Pool(int rolls, List<JsonObject> conditions, List<Entry> entries) {
    }

    private record Entry(Identifier item, List<JsonObject> conditions) {
    }
}
