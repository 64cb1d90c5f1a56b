/*
 * Lists a chamber's saves five to a page. Each row is labelled by its kind and completion, stamped
 * with its last change time, and starts play or editing of that save when clicked. Paging rebuilds
 * every widget from scratch with the new page index.
 */
package net.draviria.justifylasers.client.screen;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;

import net.draviria.justifylasers.chambers.ChamberCollection;
import net.draviria.justifylasers.chambers.ChamberLibrary;
import net.draviria.justifylasers.client.ChamberClient;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

final class ChamberSavesScreen extends ChamberScreen {
    private static final int VISIBLE_SAVES = 5;

    private final ChamberHubScreen hub;
    private final ChamberCollection.Chamber chamber;
    /**
     * Zero-based page number; only turn changes it.
     */
    private int page;

    ChamberSavesScreen(ChamberHubScreen hub, ChamberCollection.Chamber chamber) {
        super(hub, ChamberClient.text("library.saves"));
        this.hub = hub;
        this.chamber = chamber;
    }

    @Override
    protected void build() {
        List<ChamberCollection.Save> saves = chamber.saves();
        for (int row = 0; row < VISIBLE_SAVES; row++) {
            // On page 1, row 2 shows index 7, and the label number is index + 1, here 8.
            int index = page * VISIBLE_SAVES + row;
            if (index >= saves.size()) break;
            ChamberCollection.Save save = saves.get(index);
            // Drafts always get the author label; other saves are labelled finished or in progress
            // by their complete flag.
            String name = ChamberClient.text(save.entry().kind() == ChamberLibrary.Kind.DRAFT ? "library.author_save"
                    : save.complete() ? "library.finished_save" : "library.play_save", index + 1).getString();
            // Formatted in the system time zone as day.month.year hour:minute.
            String time = Instant.ofEpochMilli(save.modified()).atZone(ZoneId.systemDefault())
                    .format(DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm"));
            addRenderableWidget(new ChamberLibraryUi.Row(165 + row * 55, name, time,
                    ChamberClient.text(save.entry().kind() == ChamberLibrary.Kind.DRAFT ? "library.edit"
                            : "library.continue").getString(), -5776153, () -> false,
                    () -> go(() -> ChamberClient.play(save.entry(), hub, false))));
        }
        button(64, 471, 130, 24, ChamberClient.text("back"), 14, () -> false, () -> true, this::onClose).surface();
        button(440, 471, 38, 24, Component.literal("‹"), 18, () -> false, () -> page > 0, () -> turn(-1)).surface();
        // Enabled while later saves exist: with 12 saves, page 1 checks 2 × 5 = 10 < 12, so it is
        // on, while page 2 checks 15 < 12, so it is off.
        button(488, 471, 40, 24, Component.literal("›"), 18, () -> false, () -> (page + 1) * VISIBLE_SAVES < saves.size(),
                () -> turn(1)).surface();
    }

    /**
     * Makes no bounds check itself; it relies on the paging buttons being disabled at either end.
     * clearWidgets also removes the back and paging buttons, so build must add them again.
     */
    private void turn(int step) {
        page += step;
        clearWidgets();
        build();
    }

    @Override
    protected void paint(GuiGraphicsExtractor c, int x, int y, float delta) {
        ChamberLibraryUi.shell(c, "library.saves", chamber.manifest().title());
        ChamberLibraryUi.lines(c, ChamberClient.text("library.saves_hint").getString(), 566, 177, 314, 18, 5, -4797483);
    }
}
