package net.draviria.justifylasers.client;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import net.draviria.justifylasers.JustifyLasers;
import net.draviria.justifylasers.platform.Platform;

/**
 * This machine's own display, sound and model choices, kept in justify-client.json in the config
 * directory. Volumes are fractions, 0 to 1.
 */
public final class ClientSettings {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static ClientSettings current = new ClientSettings();

    /** Which of two models a device or weapon draws with. */
    public enum PortalGunModel { DEFAULT, REALISTIC }

    /** ENHANCED draws on the GPU where it can, falling back to the plain mesh. */
    public enum FunnelRender { SIMPLE, ENHANCED }

    public enum BridgeRender { SIMPLE, ENHANCED }

    /** First-person weapon pose presets; choosing one replaces the edited pose with its values. */
    public enum PortalGunView {
        STANDARD(70, 1, 0, 0, 0, 0, 0, 0),
        CENTERED(70, 1, -0.2, 0.04, 0, 0, -6, 0),
        LOWERED(70, 0.9, 0, -0.12, 0, 8, 0, 0);

        private final double[] values;

        PortalGunView(double... values) {
            this.values = values;
        }

        PortalGunPose pose() {
            double[] v = values;
            return new PortalGunPose(v[0], v[1], v[2], v[3], v[4], v[5], v[6], v[7]);
        }
    }

    /** A first-person weapon pose: lens field of view in degrees, scale, offset, and angles in degrees. */
    public static final class PortalGunPose {
        public double fov, scale, x, y, z, pitch, yaw, roll;

        PortalGunPose(double fov, double scale, double x, double y, double z, double pitch, double yaw, double roll) {
            this.fov = fov;
            this.scale = scale;
            this.x = x;
            this.y = y;
            this.z = z;
            this.pitch = pitch;
            this.yaw = yaw;
            this.roll = roll;
        }

        /**
         * The hand is drawn with the game's fixed 70° hand lens; this rescales x and y to the
         * chosen lens, e.g. 1 at 70°, about 0.49 at 110° and 2.6 at 30°.
         */
        public double lensScale() {
            double fov = Math.max(30, Math.min(110, this.fov));
            return Math.tan(Math.toRadians(35)) / Math.tan(Math.toRadians(fov / 2));
        }
    }

    public double soundVolume = 1, portalVolume = 1, funnelVolume = 1, gelVolume = 1;
    public boolean scorchMarks = true, solarLightShafts = true, cubeCore = true;
    public boolean gpuModels = true, gpuEffects = true;
    public boolean portalViews = true, portalShaders = true, mirrorShaders = true;
    public boolean portalOcclusionHints = true, portalEmission = true;
    /** Portal views captured per frame, how deep views nest, and how far, in blocks, they are captured. */
    public int maxPortalViews = 4, portalRecursion = 2;
    public double portalDistance = 64;
    public FunnelRender funnelRender = FunnelRender.ENHANCED;
    public boolean funnelAnimation = true, funnelEmission = true;
    public BridgeRender bridgeRender = BridgeRender.ENHANCED;
    public boolean realisticGel = true;
    public int maxGelSplashDrops = 512, maxGelRenderBlobs = 256;
    /** How strongly gel blobs merge and trail into streams, 0 to 4; and the blob surface quality. */
    public double gelStreamCohesion = 1, gelSurfaceQuality = 1;
    public boolean faithPlateGlass = true;
    /** 0 to 5, see PlayerCharacter.name. */
    public int playerCharacter;
    public boolean hidePhysxGpuOffer;
    public PortalGunModel portalGunModel = PortalGunModel.DEFAULT, tagGunModel = PortalGunModel.DEFAULT,
            cubeModel = PortalGunModel.DEFAULT, ballModel = PortalGunModel.DEFAULT,
            turretModel = PortalGunModel.DEFAULT, frankenturretModel = PortalGunModel.DEFAULT,
            funnelModel = PortalGunModel.DEFAULT, faithPlateModel = PortalGunModel.DEFAULT,
            floorButtonModel = PortalGunModel.DEFAULT, standingButtonModel = PortalGunModel.DEFAULT,
            portalEmitterModel = PortalGunModel.DEFAULT, portalDoorModel = PortalGunModel.DEFAULT,
            itemDropperModel = PortalGunModel.DEFAULT, gelDispenserModel = PortalGunModel.DEFAULT,
            chamberDecorModel = PortalGunModel.DEFAULT, liftPlatformModel = PortalGunModel.DEFAULT,
            pistonLiftModel = PortalGunModel.DEFAULT, armPanelModel = PortalGunModel.DEFAULT,
            chamberElevatorModel = PortalGunModel.DEFAULT;
    /** The configurator wheel's key, as ClientSettingsKey names it. */
    String configuratorKey = "key.keyboard.r";
    private PortalGunView portalGunView = PortalGunView.STANDARD, tagGunView = PortalGunView.STANDARD;
    private PortalGunPose portalGunPose = PortalGunView.STANDARD.pose(), tagGunPose = PortalGunView.STANDARD.pose();

    public static void initialize() {
        current = load();
    }

    public static ClientSettings get() {
        return current;
    }

    /** Writes the settings in force; false (and logged) when the file could not be written. */
    public static boolean save() {
        Path file = file();
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, GSON.toJson(current));
            return true;
        } catch (IOException | RuntimeException failure) {
            JustifyLasers.LOGGER.error("Could not save client settings {}", file, failure);
            return false;
        }
    }

    public PortalGunView portalGunView() {
        return portalGunView;
    }

    public void portalGunView(PortalGunView view) {
        portalGunView = view;
        portalGunPose = view.pose();
    }

    public PortalGunPose portalGunPose() {
        return portalGunPose;
    }

    /** The same pose object, for a screen to change in place. */
    public PortalGunPose editPortalGunPose() {
        return portalGunPose;
    }

    public void resetPortalGunPose() {
        portalGunPose = portalGunView.pose();
    }

    public PortalGunView tagGunView() {
        return tagGunView;
    }

    public void tagGunView(PortalGunView view) {
        tagGunView = view;
        tagGunPose = view.pose();
    }

    public PortalGunPose tagGunPose() {
        return tagGunPose;
    }

    public PortalGunPose editTagGunPose() {
        return tagGunPose;
    }

    public void resetTagGunPose() {
        tagGunPose = tagGunView.pose();
    }

    private static Path file() {
        return Platform.configDirectory().resolve("justify-client.json");
    }

    /**
     * A missing file is written with the defaults; a broken one leaves the defaults in force.
     * Missing or unknown values (Gson reads an unknown enum name as null) take their defaults.
     */
    private static ClientSettings load() {
        Path file = file();
        try {
            if (!Files.isRegularFile(file)) {
                ClientSettings defaults = new ClientSettings();
                Files.createDirectories(file.getParent());
                Files.writeString(file, GSON.toJson(defaults));
                return defaults;
            }
            ClientSettings settings = GSON.fromJson(Files.readString(file), ClientSettings.class);
            if (settings == null) return new ClientSettings();
            ClientSettings defaults = new ClientSettings();
            for (Field field : ClientSettings.class.getDeclaredFields())
                if (!Modifier.isStatic(field.getModifiers()) && field.get(settings) == null)
                    field.set(settings, field.get(defaults));
            settings.soundVolume = fraction(settings.soundVolume);
            settings.portalVolume = fraction(settings.portalVolume);
            settings.funnelVolume = fraction(settings.funnelVolume);
            settings.gelVolume = fraction(settings.gelVolume);
            return settings;
        } catch (IOException | ReflectiveOperationException | RuntimeException failure) {
            JustifyLasers.LOGGER.error("Could not read client settings {}; using defaults", file, failure);
            return new ClientSettings();
        }
    }

    private static double fraction(double value) {
        return Double.isFinite(value) ? Math.max(0, Math.min(1, value)) : 1;
    }
}
