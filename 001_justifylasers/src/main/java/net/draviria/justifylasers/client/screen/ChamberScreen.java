/*
 * Base for the mod's menu screens, which lay out and draw everything on a fixed 960×540 canvas,
 * scaled evenly and centered in the window. Subclasses add widgets in build, which init calls, and
 * draw in paint, which extractRenderState calls inside the canvas transform before the widgets,
 * the shared status line and the progress bar. Navigation goes through go: with transitions on, it
 * stores the action, tick runs it after a delay, and the tile sweep covers the screen meanwhile.
 * Mouse coordinates are mapped into the canvas, and clicks, drags and keys are swallowed while a
 * transition is pending.
 */
package net.draviria.justifylasers.client.screen;

import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.function.DoubleConsumer;
import java.util.function.DoubleSupplier;

import net.draviria.justifylasers.client.ChamberClient;
import net.draviria.justifylasers.client.chambers.ChamberMenuMedia;
import net.draviria.justifylasers.client.chambers.ChamberMenuSettings;
import net.draviria.justifylasers.client.chambers.ChamberTypography;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FontDescription;
import net.minecraft.resources.Identifier;

import org.joml.Matrix3x2fStack;

public abstract class ChamberScreen extends Screen {
    public static final Identifier FONT = ChamberMenuMedia.id("menu");
    private static final int PORTRAIT_WIDTH = 960;
    private static final int PORTRAIT_HEIGHT = 540;

    /**
     * Screen returned to on close; may be null, as the result screen passes.
     */
    protected final Screen parent;
    /**
     * Start time in nanoseconds of the uncovering sweep; reset on init and when a pending action
     * fires.
     */
    private long entered;
    private long leaving;
    /**
     * Pending navigation action. While it is set, further go calls and most input are ignored.
     */
    private Runnable destination;

    protected ChamberScreen(Screen parent, Component title) { super(title); this.parent = parent; }

    @Override
    protected final void init() {
        ChamberMenuSettings.load();
        ChamberClient.menuActive = true;
        clearWidgets();
        entered = System.nanoTime();
        build();
    }

    protected abstract void build();
    protected abstract void paint(GuiGraphicsExtractor c, int x, int y, float delta);

    /**
     * The smaller ratio keeps the whole canvas visible: a 1920×1200 window gives min(2.0, 2.22) =
     * 2.0, so the canvas fills 1920×1080 with 60 pixels above and below.
     */
    public float canvasScale() { return Math.min(width / (float) PORTRAIT_WIDTH, height / (float) PORTRAIT_HEIGHT); }
    /**
     * Reverses the centering offset and the scale; in the 1920×1200 case, canvasY(660) = (660 −
     * 60) / 2 = 300.
     */
    public double canvasX(double x) { return (x - (width - PORTRAIT_WIDTH * canvasScale()) / 2f) / canvasScale(); }
    public double canvasY(double y) { return (y - (height - PORTRAIT_HEIGHT * canvasScale()) / 2f) / canvasScale(); }

    protected ChamberButton button(int x, int y, int w, int h, Component text, int size,
                                   BooleanSupplier selected, BooleanSupplier available, Runnable action) {
        // Any button built here is also disabled while the client is busy, whatever its own
        // availability says.
        return addRenderableWidget(new ChamberButton(x, y, w, h, () -> text, size, selected,
                () -> !ChamberClient.busy && available.getAsBoolean(), action));
    }

    protected ChamberButton button(int x, int y, int w, String key, Runnable action) {
        return button(x, y, w, 29, ChamberClient.text(key), 18, () -> false, () -> true, action);
    }

    protected ChamberField field(int x, int y, int w, String value, int max, boolean editable) {
        var field = new ChamberField(x, y, w, 30);
        field.setMaxLength(max);
        field.setValue(value);
        field.setEditable(editable);
        // Read-only fields are also marked inactive, not just non-editable.
        field.active = editable;
        addRenderableWidget(field);
        return field;
    }

    protected void slider(int x, int y, int w, double min, double max,
            DoubleSupplier value, DoubleConsumer change) {
        addRenderableWidget(new ChamberSlider(x, y, w, min, max, value, change));
    }

    /**
     * Without transitions the action runs at once; otherwise it waits for tick.
     */
    public void go(Runnable action) {
        if (destination != null || ChamberClient.busy) return;
        if (!ChamberMenuSettings.transitions) { action.run(); return; }
        ChamberMenuMedia.sound("flip");
        destination = action;
        leaving = System.nanoTime();
    }

    protected void page(Screen screen) { go(() -> { ChamberClient.status = Component.empty(); minecraft.gui.setScreen(screen); }); }

    @Override
    public void tick() {
        // Fires 0.48 s after leaving began. Clearing destination and resetting entered switches
        // tiles to the uncovering sweep, and the action is queued through schedule rather than run
        // inside tick. Subclasses that override tick must call this, or navigation never
        // completes.
        if (destination != null && System.nanoTime() - leaving > 480_000_000L) {
            Runnable action = destination;
            destination = null;
            entered = System.nanoTime();
            minecraft.schedule(action);
        }
    }

    public void onClose() {
        if (ChamberClient.busy) return;
        ChamberMenuMedia.sound("back");
        go(() -> {
            // menuActive is cleared only when returning to a screen outside this hierarchy,
            // including null.
            if (!(parent instanceof ChamberScreen)) ChamberClient.menuActive = false;
            minecraft.gui.setScreen(parent);
        });
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Returning true while a transition is pending consumes the click before any widget sees
        // it.
        return destination != null || super.mouseClicked(new MouseButtonEvent(canvasX(event.x()), canvasY(event.y()),
                new MouseButtonInfo(event.button(), event.modifiers())), doubleClick);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        // Releases are not blocked, so a widget pressed before a transition began still gets its
        // release.
        return super.mouseReleased(new MouseButtonEvent(canvasX(event.x()), canvasY(event.y()),
                new MouseButtonInfo(event.button(), event.modifiers())));
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
        // Drag deltas are divided by the scale as well, so slider movement matches canvas units.
        return destination != null || super.mouseDragged(new MouseButtonEvent(canvasX(event.x()), canvasY(event.y()),
                new MouseButtonInfo(event.button(), event.modifiers())), dx / canvasScale(), dy / canvasScale());
    }

    /**
     * Both scroll signatures go to scroll, which by default handles nothing.
     */
    public boolean mouseScrolled(double x, double y, double amount) { return scroll(amount); }

    public boolean mouseScrolled(double x, double y, double horizontal, double vertical) { return scroll(vertical); }

    protected boolean scroll(double amount) { return false; }

    @Override
    public boolean keyPressed(KeyEvent event) {
        return destination != null || super.keyPressed(new KeyEvent(event.key(), event.scancode(), event.modifiers()));
    }

    /**
     * Left empty: extractRenderState draws the background itself, in window space.
     */
    public void extractBackground(GuiGraphicsExtractor c) {}

    public void extractBackground(GuiGraphicsExtractor c, int x, int y, float delta) {}

    @Override
    public final void extractRenderState(GuiGraphicsExtractor c, int mx, int my, float delta) {
        ChamberMenuMedia.background(c, width, height);
        Matrix3x2fStack m = c.pose();
        m.pushMatrix();
        try {
            float scale = canvasScale();
            m.translate((width - PORTRAIT_WIDTH * scale) / 2f, (height - PORTRAIT_HEIGHT * scale) / 2f);
            m.scale(scale, scale);
            paint(c, (int) canvasX(mx), (int) canvasY(my), delta);
            super.extractRenderState(c, (int) canvasX(mx), (int) canvasY(my), delta);
            if (!ChamberClient.status.getString().isEmpty())
                label(c, ChamberClient.status, 105, 508, 13, -4599337, ChamberClient.busy ? 445 : 740);
            if (ChamberClient.busy && !(this instanceof ChamberLoadingScreen)) progressBar(c, 570, 512, 230, ChamberClient.progress);
        } finally { m.popMatrix(); }
        tiles(c);
    }

    protected void header(GuiGraphicsExtractor c, String key) {
        c.fill(80, 70, 884, 486, -1710683374);
        label(c, ChamberClient.text(key).getString().toUpperCase(Locale.ROOT), 104, 91, 29, -1710619, 746);
        c.fill(104, 135, 856, 136, 1670223260);
    }

    protected static void progressBar(GuiGraphicsExtractor c, int x, int y, int width, int percentage) {
        // Clamps to 0–100, so 150 draws a full bar; 40 fills 230 × 40 / 100 = 92 units.
        int value = Math.max(0, Math.min(100, percentage));
        c.fill(x, y, x + width, y + 8, -12433067);
        c.fill(x, y, x + width * value / 100, y + 8, -3675662);
        label(c, value + "%", x + width + 12, y - 6, 18, -1184275, 65);
    }

    protected void back(GuiGraphicsExtractor c) {
        // These page types put the ESC hint lower than other screens do.
        int y = this instanceof ChamberSettingsPage || this instanceof ChamberMenuOptionsScreen
                || this instanceof ChamberServerSettingsScreen || this instanceof ChamberHelpScreen ? 492 : 478;
        label(c, "ESC", 104, y, 12, -5987158, 50);
        label(c, ChamberClient.text("back"), 132, y - 2, 15, -3355441, 160);
    }

    public static Component type(Component text) {
        // Restyles a copy, so the caller's component keeps its own style.
        return text.copy().setStyle(text.getStyle().withFont(new FontDescription.Resource(FONT)));
    }

    public static float textWidth(String text, float size) {
        return ChamberTypography.width(text, size);
    }

    public static void label(GuiGraphicsExtractor c, String text, float x, float y,
                             float size, int color, float maxWidth) {
        label(c, Component.literal(text), x, y, size, color, maxWidth);
    }

    public static void label(GuiGraphicsExtractor c, Component text, float x, float y,
                             float size, int color, float maxWidth) {
        ChamberTypography.draw(c, text.getString(), x, y, size, color, maxWidth);
    }

    protected static void paragraph(GuiGraphicsExtractor c, Component text, int x, int y,
                                    int width, int size, int color) {
        String line = "";
        // Greedy wrapping: a word moves to a new line only when the current line is not empty, so
        // a single word wider than the width still gets its own line. Lines are size + 7 apart, so
        // 26 units at size 19.
        for (String word : text.getString().split("\\s+")) {
            String candidate = line.isEmpty() ? word : line + " " + word;
            if (!line.isEmpty() && textWidth(candidate, size) > width) {
                label(c, line, x, y, size, color, width);
                y += size + 7;
                line = word;
            } else {
                line = candidate;
            }
        }
        if (!line.isEmpty()) label(c, line, x, y, size, color, width);
    }

    // Screen transition: tiles sweep diagonally, covering the screen on exit and uncovering it on entry.
    private void tiles(GuiGraphicsExtractor c) {
        if (!ChamberMenuSettings.transitions) return;
        boolean fadeIn = destination == null;
        // During entry, time counts from entered; during exit, from leaving. Past 0.52 s nothing
        // is drawn.
        double elapsed = (System.nanoTime() - (fadeIn ? entered : leaving)) / 1_000_000_000.0;
        if (elapsed > 0.52) return;
        // Tiles are at least 20 pixels. Counts round up to cover the window, so a size of 136 on a
        // 1920-wide window gives 15 columns.
        int size = Math.max(20, Math.round(68 * canvasScale()));
        int columns = (width + size - 1) / size;
        int rows = (height + size - 1) / size;
        Identifier id = ChamberMenuMedia.id("textures/gui/tile.png");
        for (int row = 0; row < rows; row++) for (int column = 0; column < columns; column++) {
            // The far corner starts 0.17 s late, and each tile animates over 0.29 s, so the last
            // one finishes by 0.46 s, inside the 0.52 s window.
            double delay = (column + row) / (double) (columns + rows) * 0.17;
            double progress = Math.max(0, Math.min(1, (elapsed - delay) / 0.29));
            // When entering, progress is inverted so tiles shrink away; nearly invisible tiles are
            // skipped.
            progress = fadeIn ? 1 - progress : progress; if (progress < 0.002) continue;
            double eased = Math.sin(progress * Math.PI / 2);
            // A sine ease widens each tile from its horizontal center and brightens it from 30% to
            // full.
            int visible = (int) Math.ceil(size * eased);
            int brightness = Math.round((float) (0.3 + 0.7 * eased) * 255.0F);
            // The same brightness goes into red, green and blue, with full alpha, for a gray tint.
            int tint = 0xFF000000 | brightness * 0x010101;
            c.blit(RenderPipelines.GUI_TEXTURED, id, column * size + (size - visible) / 2,
                    row * size, 0, 0, visible, size, 128, 128, 128, 128, tint);
        }
    }
}
