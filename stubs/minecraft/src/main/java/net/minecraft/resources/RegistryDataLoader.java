// Stand-in for Minecraft's net.minecraft.resources.RegistryDataLoader: fills data-driven registries and binds tags from the data packs on the class path.
package net.minecraft.resources;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.FileSystemNotFoundException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.stream.Stream;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.core.Holder;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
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
        try {
            for (URL url : Collections.list(Thread.currentThread().getContextClassLoader().getResources("data"))) {
                List<Path> namespaces;
                try (Stream<Path> list = Files.list(dataRoot(url.toURI()))) {
                    namespaces = list.toList();
                }
                for (Path namespace : namespaces) {
                    Path root = namespace.resolve(folder);
                    if (!Files.isDirectory(root)) continue;
                    List<Path> files = new ArrayList<>();
                    try (Stream<Path> walk = Files.walk(root)) {
                        walk.filter(f -> f.toString().endsWith(".json")).sorted().forEach(files::add);
                    }
                    for (Path file : files) {
                        String name = root.relativize(file).toString().replace('\\', '/');
                        read.accept(Identifier.fromNamespaceAndPath(namespace.getFileName().toString(),
                                name.substring(0, name.length() - ".json".length())), JsonParser.parseString(Files.readString(file)));
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The data folder at a class path entry: a directory, or inside a jar (whose file system stays open for later reads). */
    private static Path dataRoot(URI uri) throws IOException {
        if (!"jar".equals(uri.getScheme())) return Path.of(uri);
        try {
            return FileSystems.getFileSystem(uri).getPath("/data");
        } catch (FileSystemNotFoundException e) {
            return FileSystems.newFileSystem(uri, Map.of()).getPath("/data");
        }
    }
}
