/*
 * Lets the player pick a music track from ChamberMusicTrack, seven per page, preview it and save
 * the choice. The screen opens on the given track and on the page that holds it. Choosing a row
 * stops any preview. Save stops the preview and passes the track id to ChamberClient.music, along
 * with a callback that closes the screen. removed also stops the preview, so the sound does not
 * outlive the screen.
 */
package net.draviria.justifylasers.client.screen;

import net.draviria.justifylasers.chambers.ChamberMusicTrack;
import net.draviria.justifylasers.client.ChamberClient;
import net.draviria.justifylasers.client.chambers.ChamberMusic;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class ChamberMusicScreen extends ChamberScreen {
    private ChamberMusicTrack selected;
    private int page;

    public ChamberMusicScreen(final Screen parent, final String music) {
        super(parent, ChamberClient.text("music.title"));
        this.selected = ChamberMusicTrack.require(music);
        // Seven tracks per page, so ordinal 9 lands on page 1.
        this.page = selected.ordinal() / 7;
    }

    /**
     * Rows are created for one page only, so changing the page clears all widgets and builds them
     * again.
     */
    private void rebuild() {
        clearWidgets();
        build();
    }

    @Override
    protected void build() {
        var tracks = ChamberMusicTrack.values();
        // The loop stops after seven rows or at the end of the track list, so the last page may be
        // short.
        for (int row = 0; row < 7 && page * 7 + row < tracks.length; row++) {
            var track = tracks[page * 7 + row];
            button(104, 148 + row * 34, 744, 30, track == ChamberMusicTrack.NONE ? ChamberClient.text("music.none") : Component.literal(track.album + " / " + track.title), 17, () -> selected == track,
                () -> !ChamberClient.busy, () -> {
                    selected = track;
                    ChamberMusic.stopPreview();
                }
            ).choiceMark();
        }
        // The label flips between preview and stop every frame. The button is disabled while busy
        // and when NONE is selected.
        addRenderableWidget(new ChamberButton(490, 389, 358, 28, () -> ChamberClient.text(ChamberMusic.previewing() ? "music.stop" : "music.preview"), 17, () -> false, () -> !ChamberClient.busy && selected != ChamberMusicTrack.NONE, () -> {
            if (ChamberMusic.previewing()) ChamberMusic.stopPreview();
            else ChamberMusic.preview(selected.id);
        }));
        button(104, 427, 160, 32, ChamberClient.text("back"), 18, () -> false, () -> !ChamberClient.busy, this::onClose);
        button(292, 427, 44, 32, Component.literal("<"), 23, () -> false, () -> !ChamberClient.busy && page > 0, () -> {
            page--;
            rebuild();
        });
        // Enabled while more tracks remain: with 10 tracks, page 0 checks 7<10 (enabled) and page
        // 1 checks 14<10 (disabled).
        button(350, 427, 44, 32, Component.literal(">"), 23, () -> false, () -> !ChamberClient.busy && (page + 1) * 7 < tracks.length, () -> {
            page++;
            rebuild();
        });
        button(490, 427, 358, 32, ChamberClient.text("save"), 18, () -> false, () -> !ChamberClient.busy, () -> {
            ChamberMusic.stopPreview();
            ChamberClient.music(selected.id, () -> onClose());
        });
    }

    @Override
    protected void paint(final GuiGraphicsExtractor c, final int x, final int y, final float delta) {
        header(c, "music.title");
        // The current page is shown one-based.
        label(c, page + 1 + " / 2", 410, 433, 17, 0xffb5bac2, 68);
        back(c);
    }

    @Override
    public void removed() {
        ChamberMusic.stopPreview();
        super.removed();
    }
}
