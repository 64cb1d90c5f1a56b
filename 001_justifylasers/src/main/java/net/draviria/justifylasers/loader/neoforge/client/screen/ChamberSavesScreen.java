/*
 * Pages through a chamber's saves five at a time. Each save gets a row with a numbered title, its
 * last modification time and a button that opens it. Drafts get an edit label, and other saves get
 * a continue label with a title that depends on completion. Each row hands its entry to
 * ChamberClient.play with the hub as the return screen. Turning a page changes the page index and
 * rebuilds all widgets.
 */
package net.draviria.justifylasers.loader.neoforge.client.screen;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;

import net.draviria.justifylasers.loader.neoforge.chambers.ChamberCollection;
import net.draviria.justifylasers.loader.neoforge.chambers.ChamberLibrary;
import net.draviria.justifylasers.loader.neoforge.client.ChamberClient;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

final class ChamberSavesScreen extends ChamberScreen {
    private final ChamberHubScreen hub;
    private final ChamberCollection.Chamber chamber;
    private int page;

    ChamberSavesScreen(ChamberHubScreen hub, ChamberCollection.Chamber chamber) {
        super(hub, ChamberClient.text("library.saves"));
        this.hub = hub;
        this.chamber = chamber;
    }

    @Override
    protected void build() {
        List<ChamberCollection.Save> saves = chamber.saves();
        for (int i = 0; i < 5; i++) {
            // n is the absolute save index, e.g. page 2 covers saves 10–14, titled 11–15.
            int n = page * 5 + i;
            if (n >= saves.size()) break;
            ChamberCollection.Save save = saves.get(n);
            String title = ChamberClient.text(save.entry().kind() == ChamberLibrary.Kind.DRAFT ? "library.author_save"
                    : save.complete() ? "library.finished_save" : "library.play_save", n + 1).getString();
            // Uses the system time zone, so the same save can show different times on different
            // machines.
            String time = Instant.ofEpochMilli(save.modified()).atZone(ZoneId.systemDefault())
                    .format(DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm"));
            addRenderableWidget(new ChamberLibraryUi.Row(165 + i * 55, title, time,
                    ChamberClient.text(save.entry().kind() == ChamberLibrary.Kind.DRAFT
                            ? "library.edit" : "library.continue").getString(), 0xFFA7DCE7,
                    () -> false, () -> go(() -> ChamberClient.play(save.entry(), hub, false))));
        }
        button(64, 471, 130, 24, ChamberClient.text("back"), 14, () -> false, () -> true, this::onClose).surface();
        button(440, 471, 38, 24, Component.literal("‹"), 18, () -> false, () -> page > 0, () -> turn(-1)).surface();
        // Next stays disabled once this page reaches the end of the list, e.g. with 10 saves page
        // 1 gives 10 < 10, false.
        button(488, 471, 40, 24, Component.literal("›"), 18, () -> false, () -> (page + 1) * 5 < saves.size(), () -> turn(1)).surface();
    }

    /**
     * There is no bounds check here; the buttons' enabled suppliers keep page within range.
     */
    private void turn(int step) {
        page += step;
        clearWidgets();
        build();
    }

    @Override
    protected void paint(GuiGraphicsExtractor c, int x, int y, float d) {
        ChamberLibraryUi.shell(c, "library.saves", chamber.manifest().title());
        ChamberLibraryUi.lines(c, ChamberClient.text("library.saves_hint").getString(), 566, 177, 314, 18, 5, 0xFFB6CBD5);
    }
}
