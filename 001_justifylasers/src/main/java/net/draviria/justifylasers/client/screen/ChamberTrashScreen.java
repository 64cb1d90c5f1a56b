/*
 * A paged browser for trashed chamber groups that shows five per page and lets the player restore
 * or permanently purge the selected group. Group data loads asynchronously through
 * ChamberClient.work. Its callback swaps in the new list, keeps the page within range and rebuilds
 * the widgets. The selection is stored by group UUID, so it survives a reload as long as that
 * group is still in the list. The first build starts the first load, and the requested flag stops
 * the reload's own rebuild from starting another.
 */
package net.draviria.justifylasers.client.screen;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.UUID;

import net.draviria.justifylasers.chambers.ChamberLibrary;
import net.draviria.justifylasers.chambers.ChamberTrash;
import net.draviria.justifylasers.client.ChamberClient;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class ChamberTrashScreen extends ChamberScreen {
    private List<ChamberTrash.Group> entries = List.of();
    private int page;
    /**
     * Group UUID of the highlighted row. It is null only when the list is empty or just after a
     * page change, until build picks a new one.
     */
    private UUID selection;
    private boolean requested;

    public ChamberTrashScreen(Screen parent) {
        super(parent, ChamberClient.text("trash"));
    }

    private ChamberTrash.Group selected() {
        return entries.stream().filter(e -> e.id().equals(selection)).findFirst().orElse(null);
    }

    public void refresh() {
        ChamberClient.work("scanning", () -> ChamberClient.trash().groups(), items -> {
            entries = items;
            // Moves the page back if the list shrank. For example, with 11 entries the last page
            // index is (11-1)/5 = 2, and an empty list gives page 0.
            page = Math.min(page, Math.max(0, (entries.size() - 1) / 5));
            clearWidgets(); build();
        });
    }

    @Override
    protected void build() {
        // When the saved selection is gone, this falls back to the first entry on the current
        // page. The index page*5 exists because page is always kept within the last valid page.
        if (entries.stream().noneMatch(e -> e.id().equals(selection)))
            selection = entries.isEmpty() ? null : entries.get(page * 5).id();
        for (int row = 0; row < 5; row++) {
            int i = page * 5 + row;
            if (i >= entries.size()) break;
            ChamberTrash.Group item = entries.get(i);
            // removedAt is epoch milliseconds, shown in the system time zone.
            String date = Instant.ofEpochMilli(item.removedAt()).atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm"));
            addRenderableWidget(new ChamberLibraryUi.Row(168 + row * 55, item.manifest().title(), date,
                    ChamberClient.text("library.trash_saved").getString(), 0xFFB4C9D4,
                    () -> item.id().equals(selection), () -> { selection = item.id(); clearWidgets(); build(); }));
        }
        ChamberTrash.Group item = selected();
        if (item != null) {
            button(561, 373, 319, 34, ChamberClient.text("restore"), 18, () -> false, () -> true,
                    () -> ChamberClient.work("restoring", () -> ChamberClient.trash().restoreAll(item.entries()), p -> refresh())).primary();
            button(561, 423, 319, 29, ChamberClient.text("purge"), 15, () -> false, () -> true,
                    () -> ChamberClient.confirm(this, "library.purge", item.manifest().title(),
                            () -> ChamberClient.work("deleting", () -> { ChamberClient.trash().purgeAll(item.entries()); return true; }, v -> refresh()))).danger();
        }
        button(64, 471, 190, 24, ChamberClient.text("local.library"), 14, () -> false, () -> true, this::onClose).surface();
        button(440, 471, 38, 24, Component.literal("‹"), 18, () -> false, () -> page > 0, () -> changePage(-1)).surface();
        button(488, 471, 40, 24, Component.literal("›"), 18, () -> false, () -> (page + 1) * 5 < entries.size(), () -> changePage(1)).surface();
        // Only the first build triggers a load. Later builds, including the one refresh's callback
        // runs, skip it.
        if (!requested) { requested = true; refresh(); }
    }

    private void changePage(int d) {
        // Math.max(1, size) keeps the last page at 0 for an empty list. For example, with 7
        // entries on page 1, moving +1 gives min((7-1)/5 = 1, 2) = 1.
        page = Math.max(0, Math.min((Math.max(1, entries.size()) - 1) / 5, page + d));
        selection = null; clearWidgets(); build();
    }

    @Override
    protected boolean scroll(double amount) {
        // Scrolling down (a negative amount) goes to the next page, and scrolling up goes to the
        // previous one.
        if (amount != 0) changePage(amount < 0 ? 1 : -1);
        return true;
    }

    @Override
    public void onClose() {
        go(() -> {
            minecraft.gui.setScreen(parent);
            // Refreshing the hub lets it show any groups restored here.
            if (parent instanceof ChamberHubScreen hub) hub.refresh();
        });
    }

    @Override
    protected void paint(GuiGraphicsExtractor c, int x, int y, float d) {
        ChamberLibraryUi.shell(c, "trash", ChamberClient.text("library.trash_hint").getString());
        ChamberLibraryUi.panel(c);
        ChamberTrash.Group item = selected();
        if (item == null) ChamberLibraryUi.lines(c, ChamberClient.text("trash.empty").getString(), 84, 208, 420, 20, 3, 0xFFB5CBD7);
        else {
            ChamberLibraryUi.lines(c, item.manifest().title(), 565, 175, 310, 23, 2, 0xFFEDF6FA);
            // Counts how many of the group's entries are drafts and how many are runs, for the
            // contents line below.
            long drafts = item.entries().stream().filter(e -> e.kind() == ChamberLibrary.Kind.DRAFT).count();
            long runs = item.entries().stream().filter(e -> e.kind() == ChamberLibrary.Kind.RUN).count();
            label(c, ChamberClient.text("library.trash_contents", drafts, runs), 565, 244, 14, 0xFFAFC9D6, 310);
            ChamberLibraryUi.lines(c, ChamberClient.text("library.restore_hint").getString(), 565, 284, 310, 14, 3, 0xFFAFC9D6);
        }
        // The page count rounds up. For example, 11 entries give (11+4)/5 = 3 pages. An empty list
        // shows page 0 of 1.
        label(c, ChamberClient.text("library.page", entries.isEmpty() ? 0 : page + 1, Math.max(1, (entries.size() + 4) / 5), entries.size()), 561, 479, 13, 0xFFA4BDC9, 321);
    }
}
