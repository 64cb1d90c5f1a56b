// Stand-in for Minecraft's net.minecraft.client.resources.model.ModelManager: holds the block state models and the items' baked models; apply() ends a resource reload.
package net.minecraft.client.resources.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.BlockStateModelSet;
import net.minecraft.client.renderer.block.model.TextureSlots;
import net.minecraft.client.renderer.item.ItemModel;
import net.minecraft.client.renderer.item.ItemModels;
import net.minecraft.client.resources.model.cuboid.ItemTransform;
import net.minecraft.client.resources.model.cuboid.ItemTransforms;
import net.minecraft.client.resources.model.sprite.Material;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import org.joml.Matrix4f;
import org.joml.Vector3f;

public class ModelManager {
    private final BlockStateModelSet blockStateModelSet = new BlockStateModelSet();
    private final Map<Item, ItemModel> itemModels = new HashMap<>();

    public BlockStateModelSet getBlockStateModelSet() {
        return blockStateModelSet;
    }

    /** The baked model of each item that has an item definition. */
    public Map<Item, ItemModel> itemModels() {
        return itemModels;
    }

    /**
     * Installs the reloaded models: each item definition on the class path (assets/NAMESPACE/items/NAME.json, for
     * the item NAMESPACE:NAME) has its "model" decoded by the codec its "type" names in ItemModels.ID_MAPPER; the
     * models it depends on are read (models/PATH.json for NAMESPACE:PATH), and it is baked through a model baker
     * that answers them.
     */
    public void apply() {
        itemModels.clear();
        ResourceManager resources = Minecraft.getInstance().getResourceManager();
        Map<Identifier, ResolvedModel> models = new HashMap<>();
        ModelBaker baker = models::get;
        resources.listResources("items", id -> id.getPath().endsWith(".json")).forEach((file, resource) -> {
            String path = file.getPath();
            Identifier id = Identifier.fromNamespaceAndPath(file.getNamespace(),
                path.substring("items/".length(), path.length() - ".json".length()));
            JsonObject definition;
            try (Reader reader = resource.openAsReader()) {
                definition = JsonParser.parseReader(reader).getAsJsonObject().getAsJsonObject("model");
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            ItemModel.Unbaked unbaked = ItemModels.ID_MAPPER.get(Identifier.parse(definition.get("type").getAsString()))
                .codec().parse(JsonOps.INSTANCE, definition).getOrThrow();
            unbaked.resolveDependencies(model -> models.computeIfAbsent(model, dependency -> readModel(resources, dependency)));
            BuiltInRegistries.ITEM.get(id).ifPresent(item -> itemModels.put(item.value(),
                unbaked.bake(new ItemModel.BakingContext(baker), new Matrix4f())));
        });
    }

    /** A block model file: its display transforms by context, and its textures (a "#name" takes the named one's). */
    private static ResolvedModel readModel(ResourceManager resources, Identifier id) {
        // Only this file is read and its "parent" is ignored, so any display transforms and
        // textures it would inherit are absent, unlike Minecraft, which fills in what a model
        // lacks from its parent chain.
        JsonObject model;
        Identifier file = Identifier.fromNamespaceAndPath(id.getNamespace(), "models/" + id.getPath() + ".json");
        // A missing model file throws here and ends the whole apply(), unlike Minecraft, which
        // uses its missing model in that place.
        try (Reader reader = resources.getResourceOrThrow(file).openAsReader()) {
            model = JsonParser.parseReader(reader).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        Map<ItemDisplayContext, ItemTransform> transforms = new EnumMap<>(ItemDisplayContext.class);
        JsonObject display = model.has("display") ? model.getAsJsonObject("display") : new JsonObject();
        for (ItemDisplayContext context : ItemDisplayContext.values()) {
            // THIRD_PERSON_LEFT_HAND is written thirdperson_lefthand.
            String name = context.name().toLowerCase(Locale.ROOT).replace("_person_", "person_").replace("_hand", "hand");
            if (!display.has(name)) continue;
            JsonObject transform = display.getAsJsonObject(name);
            // Translation and scale are not clamped, unlike Minecraft, which limits translation to
            // ±5 after the 1/16 scaling and scale to ±4.
            transforms.put(context, new ItemTransform(vector(transform, "rotation", 0.0F),
                vector(transform, "translation", 0.0F).mul(0.0625F), vector(transform, "scale", 1.0F)));
        }
        Map<String, String> names = new HashMap<>();
        if (model.has("textures")) {
            model.getAsJsonObject("textures").entrySet().forEach(entry -> names.put(entry.getKey(), entry.getValue().getAsString()));
        }
        Map<String, Material> textures = new HashMap<>();
        names.forEach((slot, value) -> {
            for (int depth = 0; value != null && value.startsWith("#") && depth < names.size(); depth++) {
                value = names.get(value.substring(1));
            }
            if (value != null && !value.startsWith("#")) textures.put(slot, new Material(Identifier.parse(value), false));
        });
        TextureSlots slots = new TextureSlots(textures);
        ItemTransforms itemTransforms = new ItemTransforms(transforms);
        return new ResolvedModel() {
            @Override
            public TextureSlots getTopTextureSlots() {
                return slots;
            }

            @Override
            public ItemTransforms getTopTransforms() {
                return itemTransforms;
            }
        };
    }

    private static Vector3f vector(JsonObject object, String key, float missing) {
        if (!object.has(key)) return new Vector3f(missing);
        JsonArray values = object.getAsJsonArray(key);
        return new Vector3f(values.get(0).getAsFloat(), values.get(1).getAsFloat(), values.get(2).getAsFloat());
    }
}
