/*
 * Draws a square menu button whose face is an eight-blade mark, rasterised once into a 56x56
 * boolean mask and scaled to the button's width each time it is drawn. mark() builds the mask
 * during static initialisation. extractContents fills three nested frames and then paints each
 * horizontal run of set mask cells as one rectangle. placeInPause reads the pause screen's current
 * children, so it only gives a useful spot once those widgets exist. On the title screen the
 * button instead re-snaps its row on every draw, and hover or focus brightens both the frame and
 * the mark.
 */
package net.draviria.justifylasers.loader.neoforge.client.screen;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.network.chat.Component;

import org.joml.Matrix3x2fStack;

public final class ApertureMenuButton extends Button {
    /**
     * Side length of the mask grid in mask pixels, independent of the button's on-screen size;
     * mark() builds the blades around the grid centre at 28.
     */
    private static final int SIZE = 56;
    /**
     * Indexed as [row][col], computed once at class load and shared by every instance.
     */
    private static final boolean[][] MARK = mark();

    public ApertureMenuButton(int x, int y, Runnable action) {
        // With the default size of 20, the mask is drawn at scale (20 - 6) / 56 = 0.25.
        this(x, y, 20, Component.literal("Justify Test Chambers"), action);
    }

    public ApertureMenuButton(int x, int y, int size, Component label, Runnable action) {
        // Width and height both come from size, so the button is always square; the press handler
        // ignores the button argument and just runs the action.
        super(x, y, size, size, label, b -> action.run(), DEFAULT_NARRATION);
        setTooltip(Tooltip.create(label));
    }

    // Picks a free spot beside the pause menu's widgets, preferring one right of the centre column
    // near the first wide button; hides the button when nothing fits.
    public void placeInPause(PauseScreen screen) {
        // Only visible AbstractWidget children other than this button count, both as obstacles and
        // as anchors for candidate positions.
        var controls = screen.children().stream()
                .filter(AbstractWidget.class::isInstance)
                .map(AbstractWidget.class::cast)
                .filter(b -> b != this && b.visible)
                .toList();
        // Top edge of the highest wide (at least 80 px) control; with none, a quarter of the
        // screen height plus 8 is used, e.g. 68 for a 240 px tall screen.
        var first = controls.stream()
                .filter(b -> b.getWidth() >= 80)
                .mapToInt(AbstractWidget::getY)
                .min()
                .orElse(screen.height / 4 + 8);

        var bestX = 0;
        var bestY = 0;
        var best = Integer.MAX_VALUE;
        // For a 854 px wide screen and a 20 px button, the fixed x candidates are 6, 828, 535 and
        // 299; each control then adds one spot 8 px right of it and one 8 px left of it.
        var xs = new ArrayList<>(List.of(6, screen.width - width - 6,
                screen.width / 2 + 108, screen.width / 2 - 108 - width));
        // Fixed y candidates are the first wide row (never above 58) and the bottom margin; each
        // control adds its own row and spots 8 px below and above it.
        var ys = new ArrayList<>(List.of(Math.max(58, first - 2), screen.height - height - 6));
        for (var b : controls) {
            xs.add(b.getX() + b.getWidth() + 8);
            xs.add(b.getX() - width - 8);
            ys.add(b.getY() - 2);
            ys.add(b.getY() + b.getHeight() + 8);
            ys.add(b.getY() - height - 8);
        }
        for (var y : ys) {
            for (var x : xs) {
                // Candidates outside a 6 px screen margin, or above y 58, are dropped.
                if (x < 6 || y < 58 || x + width > screen.width - 6 || y + height > screen.height - 6) {
                    continue;
                }
                var px = x;
                var py = y;
                // Overlap test against every control, with each control padded by 5 px on all
                // sides.
                if (controls.stream().anyMatch(b -> px < b.getX() + b.getWidth() + 5
                        && px + width > b.getX() - 5
                        && py < b.getY() + b.getHeight() + 5
                        && py + height > b.getY() - 5)) {
                    continue;
                }
                // Manhattan distance to the preferred spot right of centre on the first row, with
                // vertical distance weighted 4x, so 10 px off vertically costs as much as 40 px
                // sideways; because the comparison is strict, ties keep the earlier candidate in
                // ys-then-xs order.
                var score = Math.abs(x - (screen.width / 2 + 108)) + Math.abs(y - (first - 2)) * 4;
                if (score < best) {
                    best = score;
                    bestX = x;
                    bestY = y;
                }
            }
        }
        // If no candidate survived, best is still MAX_VALUE, so the button is hidden and keeps its
        // old position.
        visible = best < Integer.MAX_VALUE;
        if (visible) {
            setX(bestX);
            setY(bestY);
        }
    }

    public void renderButton(GuiGraphicsExtractor graphics, int mx, int my, float delta) {
        extractWidgetRenderState(graphics, mx, my, delta);
    }

    @Override
    public void extractContents(GuiGraphicsExtractor graphics, int mx, int my, float delta) {
        // On the title screen, snap to the row of the nearest wide button in the centre column.
        if (Minecraft.getInstance().gui.screen() instanceof TitleScreen titleScreen) {
            // Candidates are Buttons at least 80 wide whose left edge lies between centre minus
            // 101 and centre; the one nearest the preferred y wins, the first found on ties, and
            // without any the row stays at the preferred y. This runs every frame, so any y set
            // elsewhere is overwritten while the title screen is open.
            var preferred = titleScreen.height / 4 + 96;
            var distance = Integer.MAX_VALUE;
            var row = preferred;
            for (GuiEventListener child : titleScreen.children()) {
                if (child instanceof Button b && b != this && b.getWidth() >= 80
                        && b.getX() >= titleScreen.width / 2 - 101 && b.getX() <= titleScreen.width / 2) {
                    var d = Math.abs(b.getY() - preferred);
                    if (d < distance) {
                        distance = d;
                        row = b.getY();
                    }
                }
            }
            setY(row);
        }
        var x = getX();
        var y = getY();
        var focus = isHovered() || isFocused();
        // Each fill is inset by 1 px from the previous one, leaving two 1 px border rings around
        // the inner face.
        graphics.fill(x, y, x + width, y + height, 0xFF141A20);
        graphics.fill(x + 1, y + 1, x + width - 1, y + height - 1, focus ? 0xFF407B94 : 0xFF38454D);
        graphics.fill(x + 2, y + 2, x + width - 2, y + height - 2, focus ? 0xFF253B46 : 0xFF242D34);
        var pose = graphics.pose();
        pose.pushMatrix();
        // The mark sits 3 px inside the edge, and the scale maps the 56 mask pixels onto width - 6
        // screen pixels for both axes, which relies on the button being square.
        pose.translate(x + 3, y + 3);
        var scale = (width - 6) / (float) SIZE;
        pose.scale(scale, scale);
        // Run-length drawing: consecutive set cells in a row become one fill from start to col
        // (exclusive), instead of one fill per cell.
        for (var row = 0; row < SIZE; row++) {
            for (var col = 0; col < SIZE;) {
                if (!MARK[row][col]) {
                    col++;
                    continue;
                }
                var start = col;
                while (col < SIZE && MARK[row][col]) {
                    col++;
                }
                graphics.fill(start, row, col, row + 1, focus ? 0xFFFFFFFF : 0xFFDCECF1);
            }
        }
        // Restores the pose so later widgets are not translated or scaled.
        pose.popMatrix();
    }

    // Rasterises eight quadrilateral blades around the centre into a SIZE x SIZE mask.
    private static boolean[][] mark() {
        var pixels = new boolean[SIZE][SIZE];
        // Each blade is rotated a further pi/4 from the previous one. Its four corners lie on the
        // outer radius 27 and the inner radius 11.5 at fixed angular offsets in radians from base,
        // measured around the centre (28, 28).
        for (var blade = 0; blade < 8; blade++) {
            var base = blade * Math.PI / 4;
            var radius = new double[]{27, 27, 11.5, 11.5};
            var angle = new double[]{base + 0.06, base + 0.73, base + 1.22, base + 0.55};
            var px = new double[4];
            var py = new double[4];
            for (var i = 0; i < 4; i++) {
                px[i] = 28 + Math.cos(angle[i]) * radius[i];
                py[i] = 28 + Math.sin(angle[i]) * radius[i];
            }
            for (var y = 0; y < SIZE; y++) {
                for (var x = 0; x < SIZE; x++) {
                    var inside = false;
                    // Even-odd ray test at the pixel centre: edges (3,0), (0,1), (1,2), (2,3) are
                    // checked in turn. The division is only evaluated when the edge straddles y +
                    // 0.5, so its denominator is never zero.
                    for (int i = 0, j = 3; i < 4; j = i++) {
                        if (py[i] > y + 0.5 != py[j] > y + 0.5
                                && x + 0.5 < (px[j] - px[i]) * (y + 0.5 - py[i]) / (py[j] - py[i]) + px[i]) {
                            inside = !inside;
                        }
                    }
                    // OR-ing keeps cells that earlier blades already set, so overlapping blades
                    // merge.
                    pixels[y][x] |= inside;
                }
            }
        }
        return pixels;
    }
}
