// Stand-in for Minecraft's net.minecraft.resources.RegistryDataLoader: fills data-driven registries and binds tags from the data packs on the class path.
package net.minecraft.resources;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.core.Holder;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.tags.TagKey;

public final class RegistryDataLoader {
    private RegistryDataLoader() {
    }

    /** Every data/NAMESPACE/REGISTRY_PATH/NAME.json on the class path, read into a new registry under NAMESPACE:NAME, its tags bound. */
    public static <T> Registry<T> load(ResourceKey<? extends Registry<T>> key, Function<JsonObject, T> read) {
        MappedRegistry<T> registry = new MappedRegistry<>(key);
        forEachFile(key.identifier().getPath(), (id, json) -> registry.register(ResourceKey.create(key, id), read.apply(json.getAsJsonObject())));
        bindTags(registry);
        return registry;
    }

    /**
     * Every data/NAMESPACE/tags/REGISTRY_PATH/NAME.json puts the entries named in its "values" in the tag NAMESPACE:NAME;
     * each entry of the registry then holds exactly the tags that name it (a tag no file names is empty).
     */
    public static <T> void bindTags(Registry<T> registry) {
        Map<Holder.Reference<T>, Set<TagKey<T>>> tags = new HashMap<>();
        forEachFile("tags/" + registry.key().identifier().getPath(), (id, json) -> {
            TagKey<T> tag = TagKey.create(registry.key(), id);
            for (JsonElement value : json.getAsJsonObject().getAsJsonArray("values")) {
                registry.get(Identifier.parse(value.getAsString()))
                        .ifPresent(holder -> tags.computeIfAbsent(holder, h -> new HashSet<>()).add(tag));
            }
        });
        registry.stream().toList().forEach(value -> {
            if (registry.wrapAsHolder(value) instanceof Holder.Reference<T> holder) holder.bindTags(tags.getOrDefault(holder, Set.of()));
        });
    }

    /** Reads every data/NAMESPACE/FOLDER/NAME.json (NAME may hold sub-folders) on the class path, handing on NAMESPACE:NAME. */
    private static void forEachFile(String folder, BiConsumer<Identifier, JsonElement> read) {
        ResourceManager.listClassPath(Thread.currentThread().getContextClassLoader(), "data", folder,
                id -> id.getPath().endsWith(".json")).forEach((file, resource) -> {
            String path = file.getPath();
            try (Reader reader = resource.openAsReader()) {
                read.accept(Identifier.fromNamespaceAndPath(file.getNamespace(),
                        path.substring(folder.length() + 1, path.length() - ".json".length())), JsonParser.parseReader(reader));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
    }
}
