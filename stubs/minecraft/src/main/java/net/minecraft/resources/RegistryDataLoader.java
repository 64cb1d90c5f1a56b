// Stand-in for Minecraft's net.minecraft.resources.RegistryDataLoader: fills a data-driven registry from the data packs on the class path.
package net.minecraft.resources;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Stream;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.tags.TagKey;

public final class RegistryDataLoader {
    private RegistryDataLoader() {
    }

    /** Every data/NAMESPACE/REGISTRY_PATH/NAME.json on the class path, read into a new registry under NAMESPACE:NAME. */
    public static <T> Registry<T> load(ResourceKey<? extends Registry<T>> key, Function<JsonObject, T> read) {
        MappedRegistry<T> registry = new MappedRegistry<>(key);
        try {
            for (URL url : Collections.list(Thread.currentThread().getContextClassLoader().getResources("data"))) {
                URI uri = url.toURI();
                Path data = "jar".equals(uri.getScheme()) ? FileSystems.newFileSystem(uri, Map.of()).getPath("/data") : Path.of(uri);
                List<Path> namespaces;
                try (Stream<Path> list = Files.list(data)) {
                    namespaces = list.toList();
                }
                for (Path namespace : namespaces) {
                    Path folder = namespace.resolve(key.identifier().getPath());
                    if (!Files.isDirectory(folder)) continue;
                    try (Stream<Path> files = Files.walk(folder)) {
                        for (Path file : files.filter(f -> f.toString().endsWith(".json")).toList()) {
                            String name = folder.relativize(file).toString().replace('\\', '/');
                            Identifier id = Identifier.fromNamespaceAndPath(namespace.getFileName().toString(),
                                    name.substring(0, name.length() - ".json".length()));
                            registry.register(ResourceKey.create(key, id), read.apply(JsonParser.parseString(Files.readString(file)).getAsJsonObject()));
                        }
                    }
                }
            }
            bindTags(registry, key);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        return registry;
    }

    /** Every data/NAMESPACE/tags/REGISTRY_PATH/NAME.json binds the entries in its "values" to the tag NAMESPACE:NAME. */
    private static <T> void bindTags(MappedRegistry<T> registry, ResourceKey<? extends Registry<T>> key) throws IOException, URISyntaxException {
        for (URL url : Collections.list(Thread.currentThread().getContextClassLoader().getResources("data"))) {
            URI uri = url.toURI();
            Path data = "jar".equals(uri.getScheme()) ? FileSystems.getFileSystem(uri).getPath("/data") : Path.of(uri);
            List<Path> namespaces;
            try (Stream<Path> list = Files.list(data)) {
                namespaces = list.toList();
            }
            for (Path namespace : namespaces) {
                Path folder = namespace.resolve("tags").resolve(key.identifier().getPath());
                if (!Files.isDirectory(folder)) continue;
                try (Stream<Path> files = Files.list(folder)) {
                    for (Path file : files.filter(f -> f.toString().endsWith(".json")).toList()) {
                        String name = file.getFileName().toString();
                        TagKey<T> tag = TagKey.create(key, Identifier.fromNamespaceAndPath(namespace.getFileName().toString(),
                                name.substring(0, name.length() - ".json".length())));
                        for (var value : JsonParser.parseString(Files.readString(file)).getAsJsonObject().getAsJsonArray("values")) {
                            registry.get(Identifier.parse(value.getAsString())).ifPresent(holder -> holder.bindTags(List.of(tag)));
                        }
                    }
                }
            }
        }
    }
}
