/*
 * Edits menu presentation settings with two toggle tiles, for video motion and transitions, and
 * two 0–100 sliders, for music and effects volume. Every change writes a static field in
 * ChamberMenuSettings and saves at once, so there is no separate apply step. Labels read the same
 * fields each frame, so they always show the stored values.
 */
package net.draviria.justifylasers.loader.forge.client.screen;

import net.draviria.justifylasers.loader.forge.client.ChamberClient;
import net.draviria.justifylasers.loader.forge.client.chambers.ChamberMenuSettings;
import net.minecraft.client.gui.GuiGraphics;

public final class ChamberMenuOptionsScreen extends ChamberScreen {
    public ChamberMenuOptionsScreen(ChamberScreen parent) {
        super(parent, ChamberClient.text("options.menu"));
    }

    @Override
    protected void build() {
        // Iteration 0 builds the video tile and iteration 1 the transitions tile. video is
        // captured per iteration, so each lambda toggles its own setting.
        for (int i = 0; i < 2; i++) {
            boolean video = i == 0;
            // The label supplier builds keys such as options.video.on or options.transitions.off
            // from the current value.
            addRenderableWidget(new ChamberButton(112, 171 + i * 47, 714, 32,
                    () -> ChamberClient.text("options." + (video ? "video" : "transitions") + "."
                            + ((video ? ChamberMenuSettings.motion : ChamberMenuSettings.transitions)
                                    ? "on" : "off")), 20, () -> false, () -> true, () -> {
                                if (video) ChamberMenuSettings.motion = !ChamberMenuSettings.motion;
                                else ChamberMenuSettings.transitions = !ChamberMenuSettings.transitions;
                                ChamberMenuSettings.save();
                            }).tile());
        }
        // Volumes are stored as floats from 0 to 1 and edited on a 0–100 slider. For example, a
        // slider value of 40 is stored as 0.4 and read back as 40.
        slider(502, 273, 311, 0, 100, () -> ChamberMenuSettings.volume * 100,
                value -> { ChamberMenuSettings.volume = (float) value / 100; ChamberMenuSettings.save(); });
        slider(502, 326, 311, 0, 100, () -> ChamberMenuSettings.effectsVolume * 100,
                value -> { ChamberMenuSettings.effectsVolume = (float) value / 100;
                    ChamberMenuSettings.save(); });
        button(112, 438, 250, "back", this::onClose).tile();
    }

    @Override
    protected void paint(GuiGraphics graphics, int mouseX, int mouseY,
            float partialTick) {
        // Uses the shared light panel from the options screen behind all controls.
        ChamberOptionsScreen.panel(graphics, 100, 85, 746, 395);
        label(graphics, this.title, 120, 110, 29, 0xFF111518, 690);
        // The shown percentage is rounded, so a stored 0.333 displays as 33.
        label(graphics, ChamberClient.text("options.volume",
                Math.round(ChamberMenuSettings.volume * 100)), 123, 279, 20, 0xFF1B2024, 369);
        label(graphics, ChamberClient.text("options.effects",
                Math.round(ChamberMenuSettings.effectsVolume * 100)), 123, 332, 20, 0xFF1B2024, 369);
        back(graphics);
    }
}
