/*
 * Base for the chamber menus: each screen draws onto a fixed 960 by 540 canvas that is scaled and
 * centred in the window. Mouse coordinates are mapped back into canvas space before they reach
 * widgets. Subclasses supply build, which init calls after clearing widgets, and paint, which
 * render calls before drawing the widgets. Navigation goes through go, which can delay the action
 * for a tile animation while input is swallowed, and the shared busy flag disables buttons and
 * navigation during background work.
 */
package net.draviria.justifylasers.loader.forge.client.screen;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.function.DoubleConsumer;
import java.util.function.DoubleSupplier;

import net.draviria.justifylasers.loader.forge.client.ChamberClient;
import net.draviria.justifylasers.loader.forge.client.chambers.ChamberMenuMedia;
import net.draviria.justifylasers.loader.forge.client.chambers.ChamberMenuSettings;
import net.draviria.justifylasers.loader.forge.client.chambers.ChamberTypography;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public abstract class ChamberScreen extends Screen {
    public static final ResourceLocation FONT = ChamberMenuMedia.id("menu");
    protected final Screen parent;
    /**
     * System.nanoTime stamps that time the entry and exit tile animations.
     */
    private long entered, leaving;
    /**
     * Action waiting for the exit animation; non-null means a transition is in progress.
     */
    private Runnable destination;

    protected ChamberScreen(Screen parent, Component title) {
        super(title);
        this.parent = parent;
    }

    @Override
    protected final void init() {
        ChamberMenuSettings.load();
        ChamberClient.menuActive = true;
        // init runs again on resize, so widgets are cleared before build adds them anew.
        clearWidgets();
        entered = System.nanoTime();
        build();
    }

    protected abstract void build();

    protected abstract void paint(GuiGraphics c, int x, int y, float delta);

    /**
     * Largest uniform scale that fits the canvas: a 1920 by 1200 window gives min(2, 2.22) = 2,
     * leaving 60 pixels above and below.
     */
    public float canvasScale() {
        return Math.min(width / 960.0f, height / 540.0f);
    }

    public double canvasX(double x) {
        return (x - (width - 960.0f * canvasScale()) / 2.0f) / canvasScale();
    }

    /**
     * Undoes the centring and the scale: in that window, y 660 maps to (660 - 60) / 2 = 300.
     */
    public double canvasY(double y) {
        return (y - (height - 540.0f * canvasScale()) / 2.0f) / canvasScale();
    }

    protected ChamberButton button(int x, int y, int w, int h, Component text, int size,
                                   BooleanSupplier selected, BooleanSupplier available, Runnable action) {
        return (ChamberButton) addRenderableWidget(new ChamberButton(x, y, w, h, () -> text, size,
                selected, () -> !ChamberClient.busy && available.getAsBoolean(), action));
    }

    protected ChamberButton button(int x, int y, int w, String key, Runnable action) {
        return button(x, y, w, 29, ChamberClient.text(key), 18, () -> false, () -> true, action);
    }

    protected ChamberField field(int x, int y, int w, String value, int max, boolean editable) {
        ChamberField f = new ChamberField(x, y, w, 30);
        f.setMaxLength(max);
        f.setValue(value);
        f.setEditable(editable);
        f.active = editable;
        addRenderableWidget(f);
        return f;
    }

    protected void slider(int x, int y, int w, double min, double max, DoubleSupplier value, DoubleConsumer change) {
        addRenderableWidget(new ChamberSlider(x, y, w, min, max, value, change));
    }

    public void go(Runnable action) {
        // Only one navigation can be pending; calls made during a transition or while busy are
        // dropped.
        if (destination != null || ChamberClient.busy) return;
        if (!ChamberMenuSettings.transitions) {
            action.run();
            return;
        }
        ChamberMenuMedia.sound("flip");
        destination = action;
        leaving = System.nanoTime();
    }

    protected void page(Screen screen) {
        go(() -> {
            ChamberClient.status = Component.empty();
            minecraft.setScreen(screen);
        });
    }

    @Override
    public void tick() {
        // Runs the stored action 0.48 s after go, when the exit tiles have fully covered the
        // window. destination is cleared first so the action may call go again.
        if (destination != null && System.nanoTime() - leaving > 480_000_000L) {
            Runnable action = destination;
            destination = null;
            action.run();
        }
    }

    @Override
    public void onClose() {
        if (ChamberClient.busy) return;
        ChamberMenuMedia.sound("back");
        go(() -> {
            // Leaving the chamber menus altogether, to a non-chamber or null parent, clears
            // menuActive.
            if (!(parent instanceof ChamberScreen)) ChamberClient.menuActive = false;
            minecraft.setScreen(parent);
        });
    }

    @Override
    public boolean mouseClicked(double x, double y, int b) {
        // While a transition is pending, clicks, drags and keys are consumed without reaching
        // widgets; releases still pass through.
        return destination != null || super.mouseClicked(canvasX(x), canvasY(y), b);
    }

    @Override
    public boolean mouseReleased(double x, double y, int b) {
        return super.mouseReleased(canvasX(x), canvasY(y), b);
    }

    @Override
    public boolean mouseDragged(double x, double y, int b, double dx, double dy) {
        return destination != null || super.mouseDragged(canvasX(x), canvasY(y), b,
                dx / canvasScale(), dy / canvasScale());
    }

    /**
     * Both scroll signatures forward to scroll, which subclasses override; by default the event is
     * reported as unhandled.
     */
    public boolean mouseScrolled(double x, double y, double amount) {
        return scroll(amount);
    }

    public boolean mouseScrolled(double x, double y, double horizontal, double vertical) {
        return scroll(vertical);
    }

    protected boolean scroll(double amount) {
        return false;
    }

    @Override
    public boolean keyPressed(int key, int scan, int mods) {
        return destination != null || super.keyPressed(key, scan, mods);
    }

    /**
     * The background hooks are left empty because render draws the chamber backdrop itself before
     * applying the canvas transform.
     */
    public void renderBackground(GuiGraphics c) {
    }

    @Override
    public void renderBackground(GuiGraphics c, int x, int y, float delta) {
    }

    @Override
    public final void render(GuiGraphics c, int mx, int my, float delta) {
        ChamberMenuMedia.background(c, width, height);
        PoseStack m = c.pose();
        m.pushPose();
        try {
            float scale = canvasScale();
            m.translate((width - 960.0f * scale) / 2.0f, (height - 540.0f * scale) / 2.0f, 0);
            m.scale(scale, scale, 1.0f);
            int x = (int) canvasX(mx), y = (int) canvasY(my);
            paint(c, x, y, delta);
            super.render(c, x, y, delta);
            if (!ChamberClient.status.getString().isEmpty()) {
                // The status line is narrowed while busy to leave room for the progress bar at x
                // 570.
                label(c, ChamberClient.status, 105, 508, 13, 0xFFB9D1D7, ChamberClient.busy ? 445 : 740);
            }
            if (ChamberClient.busy && !(this instanceof ChamberLoadingScreen)) {
                progressBar(c, 570, 512, 230, ChamberClient.progress);
            }
        } finally {
            // Popping in finally keeps the pose stack balanced even if painting throws.
            m.popPose();
        }
        // Tiles are drawn after the pop, in window pixels, so they cover the whole window rather
        // than only the canvas.
        tiles(c);
        RenderSystem.setShaderColor(1, 1, 1, 1);
    }

    protected void header(GuiGraphics c, String key) {
        c.fill(80, 70, 884, 486, 0x9A090B12);
        label(c, ChamberClient.text(key).getString().toUpperCase(Locale.ROOT), 104, 91, 29,
                0xFFE5E5E5, 746);
        c.fill(104, 135, 856, 136, 0x638D959C);
    }

    protected static void progressBar(GuiGraphics c, int x, int y, int width, int percentage) {
        // Clamped to 0 to 100; at 50 on a 230-wide bar the fill is 115 units.
        int p = Math.max(0, Math.min(100, percentage));
        c.fill(x, y, x + width, y + 8, 0xFF424955);
        c.fill(x, y, x + width * p / 100, y + 8, 0xFFC7E9F2);
        label(c, p + "%", x + width + 12, y - 6, 18, 0xFFEDEDED, 65);
    }

    protected void back(GuiGraphics c) {
        // These screens place the back hint lower, at 492 instead of 478.
        int y = this instanceof ChamberSettingsPage
                || this instanceof ChamberMenuOptionsScreen
                || this instanceof ChamberServerSettingsScreen
                || this instanceof ChamberHelpScreen ? 492 : 478;
        label(c, "ESC", 104, y, 12, 0xFFA4A4AA, 50);
        label(c, ChamberClient.text("back"), 132, y - 2, 15, 0xFFCCCCCF, 160);
    }

    public static Component type(Component text) {
        return text.copy().setStyle(text.getStyle().withFont(FONT));
    }

    public static float textWidth(String text, float size) {
        return ChamberTypography.width(text, size);
    }

    public static void label(GuiGraphics c, String text, float x, float y, float size, int color, float maxWidth) {
        label(c, Component.literal(text), x, y, size, color, maxWidth);
    }

    public static void label(GuiGraphics c, Component text, float x, float y, float size, int color,
                             float maxWidth) {
        ChamberTypography.draw(c, text.getString(), x, y, size, color, maxWidth);
    }

    protected static void paragraph(GuiGraphics c, Component text, int x, int y, int w, int size, int color) {
        String line = "";
        // Greedy word wrap: a line is flushed once adding the next word would exceed w, and each
        // new line moves down by size + 7. A single word wider than w still gets its own line, and
        // blank text draws nothing.
        for (String word : text.getString().split("\\s+")) {
            String next = line.isEmpty() ? word : line + " " + word;
            if (!line.isEmpty() && textWidth(next, size) > w) {
                label(c, line, x, y, size, color, w);
                y += size + 7;
                line = word;
            } else line = next;
        }
        if (!line.isEmpty()) label(c, line, x, y, size, color, w);
    }

    private void tiles(GuiGraphics c) {
        if (!ChamberMenuSettings.transitions) return;
        boolean exit = destination != null;
        double t = (System.nanoTime() - (exit ? leaving : entered)) / 1_000_000_000.0;
        if (t > 0.52) return;
        // Tile size is 68 canvas units converted to pixels, with a minimum of 20. At scale 2 a
        // tile is 136 pixels, and a 1920-wide window needs (1920 + 135) / 136 = 15 columns.
        int tile = Math.max(20, Math.round(68.0f * canvasScale()));
        int nx = (width + tile - 1) / tile, ny = (height + tile - 1) / tile;
        ResourceLocation id = ChamberMenuMedia.id("textures/gui/tile.png");
        for (int row = 0; row < ny; row++) for (int col = 0; col < nx; col++) {
            // Tiles start later toward the bottom right, by up to 0.17 s, and each takes 0.29 s,
            // so the whole sweep ends before the 0.52 s cutoff.
            double delay = (double) (col + row) / (nx + ny) * 0.17;
            double phase = Math.max(0.0, Math.min(1.0, (t - delay) / 0.29));
            // On exit the tiles grow to cover the window; on entry they shrink away from full
            // cover.
            double cover = exit ? phase : 1.0 - phase;
            if (cover < 0.002) continue;
            // A sine ease sets the tile width, and narrower tiles are drawn darker, from 0.3 up to
            // full brightness.
            double extent = Math.sin(cover * Math.PI / 2.0);
            int w = (int) Math.ceil(tile * extent);
            float shade = (float) (0.30 + 0.70 * extent);
            RenderSystem.setShaderColor(shade, shade, shade, 1);
            c.blit(id, col * tile + (tile - w) / 2, row * tile, w, tile, 0, 0, 128, 128, 128, 128);
        }
        RenderSystem.setShaderColor(1, 1, 1, 1);
    }
}
