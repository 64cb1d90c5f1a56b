// Stand-in for Fabric Loader's net.fabricmc.loader.api.FabricLoader: the mods are the fabric.mod.json files on the class path.
package net.fabricmc.loader.api;

import net.fabricmc.api.EnvType;
import net.fabricmc.loader.impl.launch.MixinAgent;
import net.fabricmc.loader.impl.launch.ModJsons;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();
    private static final Set<String> BUILT_IN = Set.of("minecraft", "java", "fabricloader");

    private FabricLoader() {
    }

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    public boolean isModLoaded(String id) {
        return BUILT_IN.contains(id) || ModJsons.all().stream().anyMatch(mod -> id.equals(mod.get("id").getAsString()));
    }

    /** {@code <run directory>/config}; the run directory is the system property fabric.gameDir or the working directory. */
    public Path getConfigDir() {
        Path directory = Path.of(System.getProperty("fabric.gameDir", "")).toAbsolutePath().resolve("config");
        try {
            return Files.createDirectories(directory);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public EnvType getEnvironmentType() {
        return MixinAgent.client() ? EnvType.CLIENT : EnvType.SERVER;
    }
}
