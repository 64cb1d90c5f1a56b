/*
 * Lets the player pick a music track from ChamberMusicTrack in pages of seven rows, preview it,
 * and save the choice. The selected track and the page are screen state; changing the page
 * rebuilds the widgets, and the screen opens on the page that holds the starting track. A preview
 * is stopped on a new selection, on save and when the screen is removed. Every button is disabled
 * while the client is busy.
 */
package net.draviria.justifylasers.loader.forge.client.screen;

import net.draviria.justifylasers.loader.forge.chambers.ChamberMusicTrack;
import net.draviria.justifylasers.loader.forge.client.ChamberClient;
import net.draviria.justifylasers.loader.forge.client.chambers.ChamberMusic;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class ChamberMusicScreen extends ChamberScreen {
    private ChamberMusicTrack selected;
    private int page;

    public ChamberMusicScreen(Screen parent, String id) {
        super(parent, ChamberClient.text("music.title"));
        // The page is the track's ordinal divided by seven, so ordinal 9 opens on page 1, the
        // second page.
        this.selected = ChamberMusicTrack.require(id);
        this.page = selected.ordinal() / 7;
    }

    /**
     * Clears and re-adds all widgets so the rows match the new page.
     */
    private void rebuild() { clearWidgets(); build(); }

    @Override
    protected void build() {
        var values = ChamberMusicTrack.values();
        // Rows stop after seven or at the end of the values, so the last page can be shorter.
        for (int row = 0; row < 7 && page * 7 + row < values.length; row++) {
            var track = values[page * 7 + row];
            // The NONE track shows a translated label; every other track shows its album and title
            // as literal text.
            button(104, 148 + row * 34, 744, 30, track == ChamberMusicTrack.NONE
                    ? ChamberClient.text("music.none")
                    : Component.literal(track.album + " / " + track.title), 17,
                    () -> selected == track, () -> !ChamberClient.busy,
                    () -> { selected = track; ChamberMusic.stopPreview(); }).choiceMark();
        }
        // The label switches between stop and preview depending on playback state. The button is
        // disabled when NONE is selected.
        addRenderableWidget(new ChamberButton(490, 389, 358, 28,
                () -> ChamberClient.text(ChamberMusic.previewing() ? "music.stop" : "music.preview"),
                17, () -> false, () -> !ChamberClient.busy && selected != ChamberMusicTrack.NONE,
                () -> {
                    if (ChamberMusic.previewing()) ChamberMusic.stopPreview();
                    else ChamberMusic.preview(selected.id);
                }));
        button(104, 427, 160, 32, ChamberClient.text("back"), 18, () -> false,
                () -> !ChamberClient.busy, this::onClose);
        button(292, 427, 44, 32, Component.literal("<"), 23, () -> false,
                () -> !ChamberClient.busy && page > 0, () -> { page--; rebuild(); });
        // The next-page button is enabled while another page exists. With 10 tracks, page 0 allows
        // it because 7 < 10, but page 1 does not because 14 is not below 10.
        button(350, 427, 44, 32, Component.literal(">"), 23, () -> false,
                () -> !ChamberClient.busy && (page + 1) * 7 < values.length,
                () -> { page++; rebuild(); });
        button(490, 427, 358, 32, ChamberClient.text("save"), 18, () -> false,
                () -> !ChamberClient.busy, () -> {
                    ChamberMusic.stopPreview();
                    // Stops any preview first, then passes onClose to ChamberClient.music instead
                    // of closing directly.
                    ChamberClient.music(selected.id, this::onClose);
                });
    }

    @Override
    protected void paint(GuiGraphics graphics, int mouseX, int mouseY,
            float partialTick) {
        header(graphics, "music.title");
        // The page number is shown one-based.
        label(graphics, page + 1 + " / 2", 410, 433, 17, 0xFFB5BAC2, 68);
        back(graphics);
    }

    @Override
    public void removed() { ChamberMusic.stopPreview(); super.removed(); }
}
