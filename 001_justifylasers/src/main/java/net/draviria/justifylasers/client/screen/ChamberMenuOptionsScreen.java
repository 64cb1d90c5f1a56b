/*
 * Menu settings page with two toggle tiles (motion and transitions), two volume sliders and a back
 * tile. Every change writes straight into the static ChamberMenuSettings fields and calls save at
 * once, with no confirm step. Button labels and volume labels read the current values each frame,
 * so they stay current without a rebuild.
 */
package net.draviria.justifylasers.client.screen;

import net.draviria.justifylasers.client.ChamberClient;
import net.draviria.justifylasers.client.chambers.ChamberMenuSettings;
import net.minecraft.client.gui.GuiGraphicsExtractor;

public final class ChamberMenuOptionsScreen extends ChamberScreen {
    public ChamberMenuOptionsScreen(final ChamberScreen parent) {
        super(parent, ChamberClient.text("options.menu"));
    }

    @Override
    protected void build() {
        for (int i = 0; i < 2; i++) {
            // Tile 0 toggles motion and tile 1 toggles transitions. The label key is built from
            // both, for example "options.video.on".
            boolean video = i == 0;
            addRenderableWidget(new ChamberButton(112, 171 + i * 47, 714, 32, () -> ChamberClient.text(
                "options." + (video ? "video" : "transitions") + "." + ((video ? ChamberMenuSettings.motion : ChamberMenuSettings.transitions) ? "on" : "off")), 20,
                () -> false, () -> true, () -> {
                // The lambda captures video, so each tile flips only its own setting.
                if (video) ChamberMenuSettings.motion = !ChamberMenuSettings.motion;
                else ChamberMenuSettings.transitions = !ChamberMenuSettings.transitions;
                ChamberMenuSettings.save();
            }).tile());
        }
        // The slider works in 0–100 while the setting is stored as a 0–1 fraction: 75 becomes
        // 0.75F.
        slider(502, 273, 311, 0, 100, () -> ChamberMenuSettings.volume * 100, value -> {
            ChamberMenuSettings.volume = (float) value / 100F;
            ChamberMenuSettings.save();
        });
        slider(502, 326, 311, 0, 100, () -> ChamberMenuSettings.effectsVolume * 100, value -> {
            ChamberMenuSettings.effectsVolume = (float) value / 100F;
            ChamberMenuSettings.save();
        });
        button(112, 438, 250, "back", this::onClose).tile();
    }

    @Override
    protected void paint(final GuiGraphicsExtractor c, final int x, final int y, final float d) {
        ChamberOptionsScreen.panel(c, 100, 85, 746, 395);
        label(c, title, 120, 110, 29, 0xff111518, 690);
        // The labels show the rounded percentage: a volume of 0.755 gives 75.5, which rounds to
        // 76.
        label(c, ChamberClient.text("options.volume", Math.round(ChamberMenuSettings.volume * 100)), 123, 279, 20, 0xff1b2024, 369);
        label(c, ChamberClient.text("options.effects", Math.round(ChamberMenuSettings.effectsVolume * 100)), 123, 332, 20, 0xff1b2024, 369);
        back(c);
    }
}
