package net.draviria.justifylasers.client.screen;

import java.util.Arrays;
import java.util.function.BooleanSupplier;
import java.util.function.IntConsumer;
import java.util.function.IntSupplier;

import net.draviria.justifylasers.client.chambers.ChamberMenuMedia;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;

/** Five-pointed rating stars for the chamber menus, filled from pixel rows. */
final class ChamberStars {
    /**
     * A row of count stars, size px each and a quarter size apart, in the empty colour with the
     * rating's share filled: 3.5 fills three stars and the left half of the fourth.
     */
    static void draw(GuiGraphicsExtractor graphics, int x, int y, int size, double rating, int count, int empty, int full) {
        for (int i = 0; i < count; i++)
            star(graphics, x + i * (size + size / 4), y, size, empty, full, Math.max(0.0, Math.min(1.0, rating - i)));
    }

    /**
     * One star in a size × size box. Each pixel row is cut along the star's ten edges; the spans
     * inside are drawn, full colour left of the filled share and empty colour right of it.
     */
    private static void star(GuiGraphicsExtractor graphics, int x, int y, int size, int empty, int full, double filled) {
        double outer = size / 2.0, inner = outer * 0.45, cx = x + outer, cy = y + size * 0.55;
        double[] px = new double[10], py = new double[10];
        for (int k = 0; k < 10; k++) {
            double angle = -Math.PI / 2 + k * Math.PI / 5, radius = k % 2 == 0 ? outer : inner;
            px[k] = cx + Math.cos(angle) * radius;
            py[k] = cy + Math.sin(angle) * radius;
        }
        int split = x + (int) Math.round(size * filled);
        for (int row = y; row < y + size; row++) {
            double sy = row + 0.5;
            double[] crossings = new double[10];
            int n = 0;
            for (int k = 0; k < 10; k++) {
                int next = (k + 1) % 10;
                if (py[k] <= sy != py[next] <= sy)
                    crossings[n++] = px[k] + (sy - py[k]) * (px[next] - px[k]) / (py[next] - py[k]);
            }
            Arrays.sort(crossings, 0, n);
            for (int i = 0; i + 1 < n; i += 2) {
                int from = (int) Math.round(crossings[i]), to = (int) Math.round(crossings[i + 1]);
                if (from < Math.min(to, split)) graphics.fill(from, row, Math.min(to, split), row + 1, full);
                if (Math.max(from, split) < to) graphics.fill(Math.max(from, split), row, to, row + 1, empty);
            }
        }
    }

    /** A star to rate with: pressing it chooses its value, and it is filled while the choice reaches it. */
    static final class StarButton extends Button {
        private final int value;
        private final IntSupplier chosen;
        private final BooleanSupplier available;

        StarButton(int x, int y, int value, IntSupplier chosen, BooleanSupplier available, IntConsumer choose) {
            super(x, y, 48, 48, Component.literal(value + " / 5"), button -> choose.accept(value), DEFAULT_NARRATION);
            this.value = value;
            this.chosen = chosen;
            this.available = available;
        }

        @Override
        public boolean isActive() {
            return super.isActive() && available.getAsBoolean();
        }

        @Override
        public void playDownSound(SoundManager manager) {
            ChamberMenuMedia.sound("accept");
        }

        @Override
        public void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
            active = available.getAsBoolean();
            if (active && (isHovered() || isFocused())) graphics.fill(getX(), getY(), getX() + width, getY() + height, 0x3373DCE9);
            star(graphics, getX() + 4, getY() + 4, width - 8, active ? 0xFF4A5258 : 0xFF33393D, 0xFFE9BE64,
                    chosen.getAsInt() >= value ? 1.0 : 0.0);
        }
    }

    private ChamberStars() {
    }
}
