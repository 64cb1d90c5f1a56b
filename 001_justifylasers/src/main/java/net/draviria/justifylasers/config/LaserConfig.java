package net.draviria.justifylasers.config;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import net.draviria.justifylasers.JustifyLasers;
import net.draviria.justifylasers.platform.Platform;

/** Laser settings from the config directory. */
public final class LaserConfig {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static volatile LaserConfig current = new LaserConfig();

    /** Percent, 0 to 100. */
    public int laserVolume = 100;

    public static void initialize() {
        current = load();
    }

    public static LaserConfig get() {
        return current;
    }

    /** On leaving a server: the settings in force are this machine's own file again. */
    public static void resetServerMode() {
        current = load();
    }

    /** A missing file is written with the defaults; a broken one leaves the defaults in force. */
    private static LaserConfig load() {
        Path file = Platform.configDirectory().resolve("justify-lasers.json");
        try {
            if (!Files.isRegularFile(file)) {
                LaserConfig defaults = new LaserConfig();
                Files.writeString(file, GSON.toJson(defaults));
                return defaults;
            }
            LaserConfig config = GSON.fromJson(Files.readString(file), LaserConfig.class);
            if (config == null) return new LaserConfig();
            config.laserVolume = Math.max(0, Math.min(100, config.laserVolume));
            return config;
        } catch (IOException | RuntimeException failure) {
            JustifyLasers.LOGGER.error("Could not read laser config {}; using defaults", file, failure);
            return new LaserConfig();
        }
    }
}
