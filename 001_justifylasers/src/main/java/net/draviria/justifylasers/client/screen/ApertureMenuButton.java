/*
 * Draws a square button whose face is an eight-blade mark and places it on vanilla menus. The mark
 * is rasterised once into a 56×56 grid and scaled into the button. On the pause screen the owner
 * calls placeInPause after the screen's widgets exist; it picks a free spot beside the existing
 * controls, or hides the button if none fits. On the title screen, extractContents snaps the Y
 * position every frame to the row of a wide centre-left button, so the button follows layout
 * changes without any placement call.
 */
package net.draviria.justifylasers.client.screen;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.network.chat.Component;

import org.joml.Matrix3x2fStack;

public final class ApertureMenuButton extends Button {
    /**
     * Side length of the MARK grid; drawing scales this grid to the button's inner area.
     */
    private static final int SIZE = 56;
    /**
     * Computed once when the class loads and shared by every instance; indexed [row][column].
     */
    private static final boolean[][] MARK = mark();

    public ApertureMenuButton(int x, int y, Runnable action) {
        this(x, y, 20, Component.literal("Justify Test Chambers"), action);
    }

    public ApertureMenuButton(int x, int y, int size, Component tooltip, Runnable action) {
        // Width and height both take size, so the button is square; the tooltip text is also the
        // message used for narration.
        super(x, y, size, size, tooltip, b -> action.run(), DEFAULT_NARRATION);
        setTooltip(Tooltip.create(tooltip));
    }

    public void placeInPause(PauseScreen screen) {
        List<AbstractWidget> controls = screen.children().stream()
                .filter(AbstractWidget.class::isInstance).map(AbstractWidget.class::cast)
                .filter(b -> b != this && b.visible).toList();
        // Top of the first control at least 80 px wide, which is the top of the menu column; with
        // no such control, a quarter of the screen height plus 8 is assumed.
        int first = controls.stream()
                .filter(b -> b.getWidth() >= 80)
                .mapToInt(AbstractWidget::getY)
                .min()
                .orElse(screen.height / 4 + 8);
        int bestX = 0;
        int bestY = 0;
        int best = Integer.MAX_VALUE;
        // Fixed candidate columns: both screen edges with a 6 px margin, and just outside either
        // side of a 216 px centre column.
        List<Integer> xs = new ArrayList<>(List.of(
                6,
                screen.width - width - 6,
                screen.width / 2 + 108,
                screen.width / 2 - 108 - width));
        List<Integer> ys = new ArrayList<>(List.of(
                Math.max(58, first - 2),
                screen.height - height - 6));
        // Each control adds columns 8 px to either side of it and rows level with it, 8 px below
        // it and 8 px above it.
        for (AbstractWidget b : controls) {
            xs.add(b.getX() + b.getWidth() + 8);
            xs.add(b.getX() - width - 8);
            ys.add(b.getY() - 2);
            ys.add(b.getY() + b.getHeight() + 8);
            ys.add(b.getY() - height - 8);
        }
        for (int y : ys) {
            for (int x : xs) {
                // Rejects spots outside the 6 px margins or above y = 58, which keeps the top band
                // clear.
                if (x < 6 || y < 58 || x + width > screen.width - 6
                        || y + height > screen.height - 6) {
                    continue;
                }
                int px = x;
                int py = y;
                // Rejects any spot that comes within 5 px of a control.
                if (controls.stream().anyMatch(b ->
                        px < b.getX() + b.getWidth() + 5
                                && px + width > b.getX() - 5
                                && py < b.getY() + b.getHeight() + 5
                                && py + height > b.getY() - 5)) {
                    continue;
                }
                // Prefers the spot right of the centre column, level with the menu top, and
                // vertical distance costs four times as much as horizontal. Example: on a 480-wide
                // screen with first = 100, the ideal spot (348, 98) scores 0, (348, 108) scores 40
                // and (6, 98) scores 342. Ties keep the earlier candidate because the comparison
                // is strict.
                int score = Math.abs(x - (screen.width / 2 + 108)) + 4 * Math.abs(y - (first - 2));
                if (score < best) {
                    best = score;
                    bestX = x;
                    bestY = y;
                }
            }
        }
        // best stays at MAX_VALUE only when every candidate was rejected; the button is then
        // hidden and keeps its old position.
        visible = best < Integer.MAX_VALUE;
        if (visible) {
            setX(bestX);
            setY(bestY);
        }
    }

    public void renderButton(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        extractWidgetRenderState(graphics, mouseX, mouseY, delta);
    }

    @Override
    public void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        // Re-anchors every frame while the title screen is showing, so placement tracks resizes;
        // only Y is changed here.
        Screen tracked = Minecraft.getInstance().gui.screen();
        if (tracked instanceof TitleScreen) {
            int preferred = tracked.height / 4 + 96;
            int distance = Integer.MAX_VALUE;
            int row = preferred;
            for (GuiEventListener child : tracked.children()) {
                // Only buttons at least 80 px wide whose left edge lies between centre−101 and
                // centre count, which covers the centred menu column. The one nearest height/4 +
                // 96 wins, and with none the preferred row is used.
                if (child instanceof Button b && b != this && b.getWidth() >= 80
                        && b.getX() >= tracked.width / 2 - 101 && b.getX() <= tracked.width / 2) {
                    int d = Math.abs(b.getY() - preferred);
                    if (d < distance) {
                        distance = d;
                        row = b.getY();
                    }
                }
            }
            setY(row);
        }
        int x = getX();
        int y = getY();
        boolean focus = isHovered() || isFocused();
        // Three nested fills give a 1 px outer border and a 1 px bevel, and the inner two change
        // colour on hover or focus.
        graphics.fill(x, y, x + width, y + height, -15459808);
        graphics.fill(x + 1, y + 1, x + width - 1, y + height - 1, focus ? -12551276 : -13089459);
        graphics.fill(x + 2, y + 2, x + width - 2, y + height - 2, focus ? -14337210 : -14406348);
        Matrix3x2fStack m = graphics.pose();
        m.pushMatrix();
        m.translate(x + 3, y + 3);
        // Fits the 56-cell grid inside a 3 px inset; for the default 20 px button this is 14/56 =
        // 0.25, so each cell is a quarter pixel.
        float scale = (width - 6) / (float) SIZE;
        m.scale(scale, scale);
        for (int row = 0; row < SIZE; row++) {
            int col = 0;
            // Each horizontal run of set cells becomes a single fill, so a row costs one call per
            // run rather than one per cell.
            while (col < SIZE) {
                if (!MARK[row][col]) {
                    col++;
                    continue;
                }
                int start = col;
                while (col < SIZE && MARK[row][col]) {
                    col++;
                }
                graphics.fill(start, row, col, row + 1, focus ? -1 : -2298639);
            }
        }
        m.popMatrix();
    }

    /**
     * Builds the grid as the union of eight quadrilaterals rotated in 45° steps about (28, 28).
     * Each has two corners at radius 27 and two at radius 11.5, spanning about 1.16 rad, which is
     * more than the step, so neighbouring blades overlap.
     */
    private static boolean[][] mark() {
        boolean[][] pixels = new boolean[SIZE][SIZE];
        for (int blade = 0; blade < 8; blade++) {
            double baseAngle = blade * Math.PI / 4.0;
            double[] radii = {27.0, 27.0, 11.5, 11.5};
            double[] angles = {
                    baseAngle + 0.06, baseAngle + 0.73,
                    baseAngle + 1.22, baseAngle + 0.55};
            double[] px = new double[4];
            double[] py = new double[4];
            for (int i = 0; i < 4; i++) {
                px[i] = 28.0 + Math.cos(angles[i]) * radii[i];
                py[i] = 28.0 + Math.sin(angles[i]) * radii[i];
            }
            for (int y = 0; y < SIZE; y++) {
                for (int x = 0; x < SIZE; x++) {
                    // even-odd ray test of the pixel centre against the blade quad
                    boolean inside = false;
                    for (int i = 0, j = 3; i < 4; j = i++) {
                        // The division only runs when the edge straddles the scanline, so py[j]
                        // differs from py[i] and the divisor is never zero.
                        if ((py[i] > y + 0.5) != (py[j] > y + 0.5)
                                && x + 0.5 < (px[j] - px[i]) * (y + 0.5 - py[i])
                                / (py[j] - py[i]) + px[i]) {
                            inside = !inside;
                        }
                    }
                    pixels[y][x] |= inside;
                }
            }
        }
        return pixels;
    }
}
