package net.draviria.justifylasers.client.screen;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/** Faces of the settings screens' controls, drawn in the emitter panel's style. */
public final class TechGui {
    /** What a control shows this frame. */
    public record State(boolean active, boolean pressed, boolean hovered, boolean focused, boolean selected) {
        public static State of(boolean active, boolean pressed, boolean hovered, boolean focused, boolean selected) {
            return new State(active, pressed, hovered, focused, selected);
        }

        /** Lit while usable and pointed at, focused or held. */
        private boolean lit() {
            return active && (pressed || hovered || focused);
        }
    }

    /** A button face; a warning button has a red edge. Selected buttons keep a lit bar along the bottom. */
    public static void button(GuiGraphicsExtractor graphics, int x, int y, int width, int height, State state, boolean warning) {
        int edge = !state.active() ? 0xFF1E2C34 : warning ? 0xFF8A3C36 : state.lit() ? 0xFF75DCE9 : 0xFF2B5363;
        graphics.fill(x, y, x + width, y + height, edge);
        graphics.fill(x + 1, y + 1, x + width - 1, y + height - 1,
                state.pressed() ? 0xFF0A2A33 : state.lit() ? 0xFF163A46 : state.active() ? 0xFF0E202A : 0xFF0A141A);
        if (state.selected()) graphics.fill(x + 1, y + height - 3, x + width - 1, y + height - 1, 0xFF52C9DF);
    }

    /** A slider track filled up to value (0 to 1) with a 6 px knob; a warning slider fills red. */
    public static void slider(GuiGraphicsExtractor graphics, int x, int y, int width, int height, double value, State state, boolean warning) {
        button(graphics, x, y, width, height, State.of(state.active(), state.pressed(), state.hovered(), state.focused(), false), warning);
        int left = x + 4, right = x + width - 4, cy = y + height / 2;
        int knob = left + (int) Math.round(Math.max(0.0, Math.min(1.0, value)) * (right - left));
        graphics.fill(left, cy - 1, right, cy + 1, 0xFF1E3A46);
        graphics.fill(left, cy - 1, knob, cy + 1, !state.active() ? 0xFF35505C : warning ? 0xFFC0524A : 0xFF52C9DF);
        graphics.fill(knob - 3, y + 2, knob + 3, y + height - 2, state.lit() ? 0xFFE7F4FC : state.active() ? 0xFF9FCBD8 : 0xFF4A6470);
    }

    private TechGui() {
    }
}
