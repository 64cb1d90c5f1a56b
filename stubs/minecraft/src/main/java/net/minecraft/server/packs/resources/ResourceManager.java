// Stand-in for Minecraft's net.minecraft.server.packs.resources.ResourceManager: only the members the program calls.
package net.minecraft.server.packs.resources;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.FileSystemNotFoundException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.minecraft.resources.Identifier;

/** The resources of the loaded packs, by id. */
public interface ResourceManager {
    Optional<Resource> getResource(Identifier id);

    /** Every resource under the folder (namespace:folder/...) whose id the filter accepts, by id. */
    Map<Identifier, Resource> listResources(String folder, Predicate<Identifier> filter);

    default Resource getResourceOrThrow(Identifier id) throws FileNotFoundException {
        return getResource(id).orElseThrow(() -> new FileNotFoundException(id.toString()));
    }

    default InputStream open(Identifier id) throws IOException {
        return getResourceOrThrow(id).open();
    }

    /** The mods' resources on the class path: id namespace:path is the file assets/namespace/path. */
    static ResourceManager fromClassPath() {
        ClassLoader loader = ResourceManager.class.getClassLoader();
        return new ResourceManager() {
            @Override
            public Optional<Resource> getResource(Identifier id) {
                URL url = loader.getResource("assets/" + id.getNamespace() + "/" + id.getPath());
                return url == null ? Optional.empty() : Optional.of(new Resource(url::openStream));
            }

            @Override
            public Map<Identifier, Resource> listResources(String folder, Predicate<Identifier> filter) {
                return listClassPath(loader, "assets", folder, filter);
            }
        };
    }

    /**
     * Every file under TYPE/NAMESPACE/FOLDER (TYPE is assets or data) in each class path entry of the loader,
     * directories and jars, whose id NAMESPACE:FOLDER/PATH the filter accepts, by id.
     */
    static Map<Identifier, Resource> listClassPath(ClassLoader loader, String type, String folder, Predicate<Identifier> filter) {
        Map<Identifier, Resource> found = new TreeMap<>();
        try {
            for (URL url : Collections.list(loader.getResources(type))) {
                List<Path> namespaces;
                try (Stream<Path> list = Files.list(root(url.toURI(), type))) {
                    namespaces = list.toList();
                }
                for (Path namespace : namespaces) {
                    Path root = namespace.resolve(folder);
                    if (!Files.isDirectory(root)) continue;
                    try (Stream<Path> walk = Files.walk(root)) {
                        for (Path file : walk.filter(Files::isRegularFile).toList()) {
                            Identifier id = Identifier.fromNamespaceAndPath(namespace.getFileName().toString(),
                                folder + "/" + root.relativize(file).toString().replace('\\', '/'));
                            if (filter.test(id)) found.put(id, new Resource(() -> Files.newInputStream(file)));
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        return found;
    }

    /** The TYPE folder at a class path entry: a directory, or inside a jar (whose file system stays open for later reads). */
    private static Path root(URI uri, String type) throws IOException {
        if (!"jar".equals(uri.getScheme())) return Path.of(uri);
        try {
            return FileSystems.getFileSystem(uri).getPath("/" + type);
        } catch (FileSystemNotFoundException e) {
            return FileSystems.newFileSystem(uri, Map.of()).getPath("/" + type);
        }
    }
}
