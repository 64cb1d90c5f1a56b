package net.draviria.justifylasers.config;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.ObjIntConsumer;
import java.util.function.ToIntFunction;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.draviria.justifylasers.JustifyLasers;
import net.draviria.justifylasers.chambers.ChamberRuntime;
import net.draviria.justifylasers.platform.Platform;
import net.draviria.justifylasers.portal.PortalSurfaces;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;

/**
 * Server-wide portal and gel rules. Every option is an int within its range, so the same values
 * persist to the config file, travel in GelPacket and fill chamber manifests.
 */
public final class PortalConfig {
    private static volatile PortalConfig current = new PortalConfig();

    public boolean gridportals = false;
    public boolean gelCoatsPlayers = true;
    public int maxGelBlobs = 1024;
    public int maxGelBlobsPerDispenser = 128;
    public double gelPaintRadiusMultiplier = 1.0;
    public double gelSpawnMultiplier = 1.0;
    /** Blocks. */
    public double gelRepulsionJumpHeight = 4.0;
    /** Blocks per second. */
    public double gelPropulsionSpeed = 20.0;
    /** Blocks per second squared. */
    public double gelPropulsionAcceleration = 40.0;
    /** Blocks per second squared; 32 is the game's own. */
    public double playerGravity = 32.0;
    /** Blocks per second squared. */
    public double gelGravity = 14.0;
    public PortalSurfaces.Rule portalSurfaceRule = PortalSurfaces.Rule.ANY;

    /** Values are ints; a scale of 100 keeps two decimals, so 1.25 is stored as 125. */
    public enum Option {
        GRIDPORTALS("gridportals", 0, 1, 1, c -> c.gridportals ? 1 : 0, (c, v) -> c.gridportals = v != 0),
        GEL_COATS_PLAYERS("gelCoatsPlayers", 0, 1, 1, c -> c.gelCoatsPlayers ? 1 : 0, (c, v) -> c.gelCoatsPlayers = v != 0),
        MAX_GEL_BLOBS("maxGelBlobs", 0, 8192, 1, c -> c.maxGelBlobs, (c, v) -> c.maxGelBlobs = v),
        MAX_GEL_BLOBS_PER_DISPENSER("maxGelBlobsPerDispenser", 0, 1024, 1, c -> c.maxGelBlobsPerDispenser, (c, v) -> c.maxGelBlobsPerDispenser = v),
        GEL_PAINT_RADIUS_MULTIPLIER("gelPaintRadiusMultiplier", 10, 500, 100, c -> scaled(c.gelPaintRadiusMultiplier), (c, v) -> c.gelPaintRadiusMultiplier = v / 100.0),
        GEL_SPAWN_MULTIPLIER("gelSpawnMultiplier", 0, 1000, 100, c -> scaled(c.gelSpawnMultiplier), (c, v) -> c.gelSpawnMultiplier = v / 100.0),
        GEL_REPULSION_JUMP_HEIGHT("gelRepulsionJumpHeight", 0, 102400, 100, c -> scaled(c.gelRepulsionJumpHeight), (c, v) -> c.gelRepulsionJumpHeight = v / 100.0),
        GEL_PROPULSION_SPEED("gelPropulsionSpeed", 0, 128000, 100, c -> scaled(c.gelPropulsionSpeed), (c, v) -> c.gelPropulsionSpeed = v / 100.0),
        GEL_PROPULSION_ACCELERATION("gelPropulsionAcceleration", 0, 100000, 100, c -> scaled(c.gelPropulsionAcceleration), (c, v) -> c.gelPropulsionAcceleration = v / 100.0),
        PLAYER_GRAVITY("playerGravity", 0, 32000, 100, c -> scaled(c.playerGravity), (c, v) -> c.playerGravity = v / 100.0),
        GEL_GRAVITY("gelGravity", 0, 14000, 100, c -> scaled(c.gelGravity), (c, v) -> c.gelGravity = v / 100.0),
        PORTAL_SURFACE_RULE("portalSurfaceRule", 0, 2, 1, c -> c.portalSurfaceRule.ordinal(), (c, v) -> c.portalSurfaceRule = PortalSurfaces.Rule.values()[v]);

        public final String key;
        public final int min;
        public final int max;
        public final int defaults;
        public final int scale;
        private final ToIntFunction<PortalConfig> read;
        private final ObjIntConsumer<PortalConfig> write;

        Option(String key, int min, int max, int scale, ToIntFunction<PortalConfig> read, ObjIntConsumer<PortalConfig> write) {
            this.key = key;
            this.min = min;
            this.max = max;
            this.scale = scale;
            this.read = read;
            this.write = write;
            this.defaults = read.applyAsInt(new PortalConfig());
        }

        public int value(PortalConfig config) {
            return read.applyAsInt(config);
        }

        /** Rejects a value outside min..max with an IllegalArgumentException. */
        public void set(PortalConfig config, int value) {
            if (value < min || value > max) throw new IllegalArgumentException("Portal setting outside limits: " + key + "=" + value);
            write.accept(config, value);
        }

        /** An on/off option. */
        public boolean toggle() {
            return this == GRIDPORTALS || this == GEL_COATS_PLAYERS;
        }

        /** An option choosing one of a few named values. */
        public boolean choice() {
            return this == PORTAL_SURFACE_RULE;
        }
    }

    private static int scaled(double value) {
        return (int) Math.round(value * 100);
    }

    public static void initialize() {
        Path file = file();
        try {
            if (Files.isRegularFile(file)) {
                JsonObject json = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
                PortalConfig config = new PortalConfig();
                for (Option option : Option.values())
                    if (json.has(option.key)) option.set(config, json.get(option.key).getAsInt());
                current = config;
            } else {
                current.write();
            }
        } catch (IOException | RuntimeException failure) {
            // A broken file leaves the defaults in force; it is kept for the admin to fix.
            JustifyLasers.LOGGER.error("Could not read portal config {}; using defaults", file, failure);
        }
    }

    /** The global config, as read from the config directory. */
    public static PortalConfig get() {
        return current;
    }

    /** The config in force for this server: a test chamber's own rules, or the global config. */
    public static PortalConfig get(MinecraftServer server) {
        return ChamberRuntime.config(server);
    }

    /** The config in force for the level's server; the global config where no server runs. */
    public static PortalConfig get(Level level) {
        MinecraftServer server = level.getServer();
        return server == null ? get() : get(server);
    }

    /** A config from values in Option order, rejecting a wrong count or a value out of range. */
    public static PortalConfig fromValues(int[] values) {
        Option[] options = Option.values();
        if (values.length != options.length) throw new IllegalArgumentException("Expected " + options.length + " portal settings");
        PortalConfig config = new PortalConfig();
        for (Option option : options) option.set(config, values[option.ordinal()]);
        return config;
    }

    /** The values in Option order. */
    public int[] snapshot() {
        Option[] options = Option.values();
        int[] values = new int[options.length];
        for (Option option : options) values[option.ordinal()] = option.value(this);
        return values;
    }

    /**
     * Validates the values and writes them where this server reads its config: the loaded test
     * chamber's manifest, or else the global config file.
     */
    public static void apply(MinecraftServer server, int[] values) throws IOException {
        PortalConfig config = fromValues(values);
        if (server != null && ChamberRuntime.configure(server, config)) return;
        config.write();
        current = config;
    }

    /** A gel blob's radius for a dispenser of the given size, random being 0 to 1. */
    public float blobRadius(int size, double random) {
        return (float) (size * (0.16 + 0.08 * random));
    }

    private void write() throws IOException {
        JsonObject json = new JsonObject();
        for (Option option : Option.values()) json.addProperty(option.key, option.value(this));
        Path file = file();
        Files.createDirectories(file.getParent());
        Files.writeString(file, new GsonBuilder().setPrettyPrinting().create().toJson(json));
    }

    private static Path file() {
        return Platform.configDirectory().resolve("justify-portals.json");
    }
}
