package net.draviria.justifylasers.physics;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * PhysX settings from justify-physics/settings.json, read once at startup. A missing file is
 * written with the defaults so it can be edited.
 */
public record PhysicsConfig(Backend backend, int cpuThreads) {
    /** AUTO uses the CUDA package when it is installed and valid, and the CPU solver otherwise. */
    public enum Backend { AUTO, CPU, GPU }

    public PhysicsConfig {
        if (backend == null || cpuThreads < 0 || cpuThreads > 64) throw new IllegalArgumentException("Invalid PhysX settings");
    }

    public static PhysicsConfig load(Path file) throws IOException {
        if (!Files.isRegularFile(file)) {
            var defaults = new PhysicsConfig(Backend.AUTO, Math.max(1, Math.min(4, Runtime.getRuntime().availableProcessors() / 2)));
            var json = new JsonObject();
            json.addProperty("backend", defaults.backend.name().toLowerCase(Locale.ROOT));
            json.addProperty("cpuThreads", defaults.cpuThreads);
            Files.createDirectories(file.getParent());
            Files.writeString(file, new GsonBuilder().setPrettyPrinting().create().toJson(json));
            return defaults;
        }
        try {
            var json = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
            return new PhysicsConfig(Backend.valueOf(json.get("backend").getAsString().toUpperCase(Locale.ROOT)),
                    json.get("cpuThreads").getAsInt());
        } catch (RuntimeException invalid) {
            throw new IOException("Invalid PhysX settings in " + file, invalid);
        }
    }
}
