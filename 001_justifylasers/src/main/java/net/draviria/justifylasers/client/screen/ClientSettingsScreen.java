/*
 * Edits the ClientSettings instance by reflection: each row name in TABS is looked up as a public
 * field, and the field's declared type picks the widget. init lays out one page of at most ROWS
 * rows, paging arrows when the tab holds more, and a Done button. extractBackground draws the
 * labels for the same page with the same index arithmetic, so the two loops must stay in step.
 * Sliders work in whole units, the value times its Range scale, and convert back when they set the
 * field.
 */
package net.draviria.justifylasers.client.screen;

import java.lang.reflect.Field;
import java.util.Locale;
import java.util.Map;

import net.draviria.justifylasers.character.PlayerCharacter;
import net.draviria.justifylasers.client.ClientSettings;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * One tab of the client settings, in ChamberOptionsScreen's tab order. Each row edits the
 * ClientSettings field of its name: a switch for a flag, a cycling choice for a model or render
 * mode, a slider for a number. A "+name" row opens a further settings screen. Changes apply at
 * once and are saved when the screen closes.
 */
public final class ClientSettingsScreen extends Screen {
    /**
     * TITLES and TABS are both indexed by the tab number, so they must keep the same length and
     * order; the constructor reads TITLES[tab], and a tab outside them throws.
     */
    private static final String[] TITLES = {"optics", "effects", "audio", "mirrors", "machines", "gpu", "portals",
        "funnels", "bridges", "gels", "tag", "models", "characters"};
    /**
     * Each entry is a ClientSettings field name, or a "+" name for a button to another screen,
     * which control matches in its switch.
     */
    private static final String[][] TABS = {
        {"cubeCore"},
        {"scorchMarks", "faithPlateGlass"},
        {"soundVolume", "portalVolume", "funnelVolume", "gelVolume"},
        {"mirrorShaders"},
        {"solarLightShafts"},
        {"gpuModels", "gpuEffects", "hidePhysxGpuOffer", "+physx"},
        {"portalViews", "portalShaders", "portalOcclusionHints", "portalEmission", "maxPortalViews", "portalRecursion",
            "portalDistance", "+portal_gun_view"},
        {"funnelRender", "funnelAnimation", "funnelEmission"},
        {"bridgeRender"},
        {"realisticGel", "maxGelSplashDrops", "maxGelRenderBlobs", "gelStreamCohesion", "gelSurfaceQuality"},
        {"tagGunModel", "+tag_gun_view"},
        {"portalGunModel", "cubeModel", "ballModel", "turretModel", "frankenturretModel", "funnelModel",
            "faithPlateModel", "floorButtonModel", "standingButtonModel", "portalEmitterModel", "portalDoorModel",
            "itemDropperModel", "gelDispenserModel", "chamberDecorModel", "liftPlatformModel", "pistonLiftModel",
            "armPanelModel", "chamberElevatorModel"},
        {"playerCharacter"}};

    /** A slider's range and step in the field's units times scale. */
    private record Range(int min, int max, int step, int scale, boolean logarithmic) {}

    /** Volumes are fractions, shown and set in per cent. */
    private static final Range VOLUME = new Range(0, 100, 1, 100, false);
    /**
     * Ranges for number rows whose names do not end in "Volume"; such a row needs an entry here to
     * get a slider. Example: gelStreamCohesion has scale 100 and step 5, so a value of 1.25 is 125
     * units and the slider spans 0.00 to 4.00.
     */
    private static final Map<String, Range> RANGES = Map.of(
        "maxPortalViews", new Range(0, 16, 1, 1, false),
        "portalRecursion", new Range(0, 4, 1, 1, false),
        "portalDistance", new Range(8, 256, 1, 1, false),
        "maxGelSplashDrops", new Range(0, 4096, 1, 1, true),
        "maxGelRenderBlobs", new Range(0, 1024, 1, 1, true),
        "gelStreamCohesion", new Range(0, 400, 5, 100, false),
        "gelSurfaceQuality", new Range(25, 200, 5, 100, false),
        "playerCharacter", new Range(0, 5, 1, 1, false));
    private static final int ROWS = 8;
    private static final int WIDTH = 340;
    /**
     * With 8 rows this is 272: 30 pixels above the first row, rows 26 apart, and room for the
     * bottom buttons at HEIGHT - 30.
     */
    private static final int HEIGHT = ROWS * 26 + 64;

    private final Screen parent;
    private final int tab;
    /**
     * Starts at 0 and survives rebuildWidgets, because init reads it to choose which rows to lay
     * out.
     */
    private int page;
    private int left;
    private int top;

    public ClientSettingsScreen(Screen parent, int tab) {
        super(Component.translatable("gui.justifylasers.client." + TITLES[tab]));
        this.parent = parent;
        this.tab = tab;
    }

    /**
     * getField finds only public fields, so every row name must be a public field; a misspelt name
     * fails at once, with the name in the message.
     */
    private static Field field(String name) {
        try {
            return ClientSettings.class.getField(name);
        } catch (NoSuchFieldException missing) {
            throw new IllegalStateException("No client setting " + name, missing);
        }
    }

    /**
     * Reads from ClientSettings.get() on every call, so each widget shows the live value, not one
     * captured when the widget was built.
     */
    private static Object get(String name) {
        try {
            return field(name).get(ClientSettings.get());
        } catch (IllegalAccessException hidden) {
            throw new IllegalStateException(hidden);
        }
    }

    private static void set(String name, Object value) {
        try {
            field(name).set(ClientSettings.get(), value);
        } catch (IllegalAccessException hidden) {
            throw new IllegalStateException(hidden);
        }
    }

    /**
     * Any name ending in "Volume" shares VOLUME; any other name comes from RANGES and is null when
     * absent, which label takes to mean the row shows no value.
     */
    private static Range range(String name) {
        return name.endsWith("Volume") ? VOLUME : RANGES.get(name);
    }

    /** A number field in slider units: the value times the range's scale, rounded. */
    private static int units(String name) {
        // Example: soundVolume 0.37 becomes 37 units, and portalDistance 64 stays 64.
        return (int) Math.round(((Number) get(name)).doubleValue() * range(name).scale());
    }

    private static Component text(String key) {
        return Component.translatable("gui.justifylasers.client." + key);
    }

    @Override
    protected void init() {
        left = (width - WIDTH) / 2;
        // The top is clamped to at least 4, so the title stays on screen in a short window.
        top = Math.max(4, (height - HEIGHT) / 2);
        String[] rows = TABS[tab];
        // The row index is page * ROWS + row. The models tab has 18 rows: page 0 shows rows 0 to
        // 7, page 1 shows 8 to 15, and page 2 shows 16 and 17.
        for (int row = 0; row < ROWS && page * ROWS + row < rows.length; row++)
            control(rows[page * ROWS + row], top + 30 + row * 26);
        int bottom = top + HEIGHT - 30;
        // Arrows appear only when the tab overflows a page: "<" is active while page > 0, and ">"
        // while another page follows. Each arrow changes page and then rebuilds, so init lays out
        // the new page.
        if (rows.length > ROWS) {
            addRenderableWidget(new TechTextButton(left + 12, bottom, 24, 22, () -> Component.literal("<"), () -> false,
                    () -> page > 0, () -> { page--; rebuildWidgets(); }));
            addRenderableWidget(new TechTextButton(left + 40, bottom, 24, 22, () -> Component.literal(">"), () -> false,
                    () -> (page + 1) * ROWS < rows.length, () -> { page++; rebuildWidgets(); }));
        }
        addRenderableWidget(new TechTextButton(left + WIDTH - 102, bottom, 90, 22, () -> Component.translatable("gui.done"),
                () -> false, () -> true, this::onClose));
    }

    private void control(String name, int y) {
        int x = left + 176, width = WIDTH - 188;
        // A "+" row opens its sub-screen with this screen as parent; any "+" name other than the
        // first two cases opens the tag gun view.
        if (name.startsWith("+")) {
            addRenderableWidget(new TechTextButton(x, y, width, 22, () -> text("open"), () -> false, () -> true,
                    () -> minecraft.gui.setScreen(switch (name) {
                        case "+physx" -> new PhysxGpuInstallScreen(this);
                        case "+portal_gun_view" -> new PortalGunViewScreen(this);
                        default -> new TagGunViewScreen(this);
                    })));
            return;
        }
        // boolean fields become on/off toggles, enums cycle, and every other type becomes a
        // slider.
        Class<?> type = field(name).getType();
        if (type == boolean.class) {
            addRenderableWidget(new TechTextButton(x, y, width, 22,
                    () -> Component.translatable((Boolean) get(name) ? "options.on" : "options.off"),
                    () -> (Boolean) get(name), () -> true, () -> set(name, !(Boolean) get(name))));
        } else if (type.isEnum()) {
            Object[] values = type.getEnumConstants();
            addRenderableWidget(new TechTextButton(x, y, width, 22,
                    () -> text("value." + ((Enum<?>) get(name)).name().toLowerCase(Locale.ROOT)), () -> false, () -> true,
                    () -> set(name, values[(((Enum<?>) get(name)).ordinal() + 1) % values.length])));
        } else {
            Range range = range(name);
            addRenderableWidget(new TechSlider(x, y, width, 22, range.min(), range.max(), range.step(), range.logarithmic(),
                    () -> units(name), value -> set(name, type == int.class ? (Object) (value / range.scale())
                            : (Object) (value / (double) range.scale())), () -> true));
        }
    }

    /** The row's label, with a slider's value: per cent for volumes, two decimals for scaled numbers. */
    private static Component label(String name) {
        Component label = text("option." + (name.startsWith("+") ? name.substring(1) : name));
        // "+" rows, switches and choices show the bare label.
        if (name.startsWith("+") || range(name) == null) return label;
        Range range = range(name);
        int units = units(name);
        // playerCharacter shows the character's name for its index. A volume of 37 units shows
        // "37%". A scale of 1 shows the plain integer, and any other scale shows two decimals,
        // e.g. 125 at scale 100 shows "1.25".
        Object value = name.equals("playerCharacter") ? text("character." + PlayerCharacter.name(units)).getString()
                : range == VOLUME ? units + "%"
                : range.scale() == 1 ? Integer.toString(units) : String.format(Locale.ROOT, "%.2f", units / (double) range.scale());
        return label.copy().append(": " + value);
    }

    @Override
    public void onClose() {
        // Done calls onClose as well, so the settings are saved on either way out before the
        // parent screen returns.
        ClientSettings.save();
        minecraft.gui.setScreen(parent);
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        PoweredLaserEmitterScreen.panel(graphics, left, top, WIDTH, HEIGHT, false);
        graphics.centeredText(font, title, left + WIDTH / 2, top + 11, 0xFFD6EDF4);
        String[] rows = TABS[tab];
        // This is the same page loop as in init. Text sits 7 pixels below each widget's top, so it
        // lines up with the 22-pixel-high control beside it.
        for (int row = 0; row < ROWS && page * ROWS + row < rows.length; row++)
            graphics.text(font, label(rows[page * ROWS + row]), left + 12, top + 37 + row * 26, 0xFF7EA7B6);
    }
}
