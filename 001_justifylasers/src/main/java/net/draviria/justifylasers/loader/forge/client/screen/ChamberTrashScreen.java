/*
 * Lists trashed chamber groups five per page, lets the user select one, and restores it or
 * permanently purges it. The first build() starts an asynchronous scan through ChamberClient.work.
 * Its callback replaces entries, clamps page, and rebuilds the widgets. Selection is tracked by
 * group UUID rather than by index, so it survives a refresh as long as the group still exists.
 */
package net.draviria.justifylasers.loader.forge.client.screen;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;

import net.draviria.justifylasers.loader.forge.chambers.ChamberLibrary;
import net.draviria.justifylasers.loader.forge.chambers.ChamberTrash;
import net.draviria.justifylasers.loader.forge.client.ChamberClient;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class ChamberTrashScreen extends ChamberScreen {
    private List<ChamberTrash.Group> entries = List.of();
    private int page;
    private java.util.UUID selection;
    /**
     * Guards the one-time initial scan. Without it, every rebuild triggered by refresh() would
     * start another scan.
     */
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
            // Clamps page to the last page that still has entries, for example 6 entries gives
            // (6-1)/5 = 1. When the list is empty, the page falls back to 0.
            page = Math.min(page, Math.max(0, (entries.size() - 1) / 5));
            clearWidgets();
            build();
        });
    }

    protected void build() {
        // When the current selection has vanished or was cleared, the first entry on the current
        // page is selected instead. The clamped page keeps page*5 inside the list.
        if (entries.stream().noneMatch(e -> e.id().equals(selection))) selection = entries.isEmpty() ? null : entries.get(page * 5).id();
        for (int row = 0; row < 5; row++) {
            int i = page * 5 + row;
            if (i >= entries.size()) break;
            ChamberTrash.Group item = entries.get(i);
            String date = Instant.ofEpochMilli(item.removedAt()).atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm"));
            addRenderableWidget(new ChamberLibraryUi.Row(168 + row * 55, item.manifest().title(), date,
                    ChamberClient.text("library.trash_saved").getString(), 0xFFB4C9D4, () -> item.id().equals(selection),
                    () -> { selection = item.id(); clearWidgets(); build(); }));
        }
        ChamberTrash.Group item = selected();
        if (item != null) {
            button(561, 373, 319, 34, ChamberClient.text("restore"), 18, () -> false, () -> true,
                    () -> ChamberClient.work("restoring", () -> ChamberClient.trash().restoreAll(item.entries()), p -> refresh())).primary();
            // Purging goes through a confirmation dialog first. Both restore and purge rescan the
            // trash when they complete.
            button(561, 423, 319, 29, ChamberClient.text("purge"), 15, () -> false, () -> true,
                    () -> ChamberClient.confirm(this, "library.purge", item.manifest().title(),
                            () -> ChamberClient.work("deleting", () -> { ChamberClient.trash().purgeAll(item.entries()); return true; }, v -> refresh()))).danger();
        }
        button(64, 471, 190, 24, ChamberClient.text("local.library"), 14, () -> false, () -> true, this::onClose).surface();
        button(440, 471, 38, 24, Component.literal("‹"), 18, () -> false, () -> page > 0, () -> changePage(-1)).surface();
        // The next-page arrow is active only while more entries remain beyond the current page,
        // for example page 1 with 12 entries gives 10 < 12.
        button(488, 471, 40, 24, Component.literal("›"), 18, () -> false, () -> (page + 1) * 5 < entries.size(), () -> changePage(1)).surface();
        if (!requested) { requested = true; refresh(); }
    }

    private void changePage(int d) {
        // The highest page is (size-1)/5, with an empty list treated as size 1 so the result is
        // page 0. Clearing the selection makes build() select the first row of the new page.
        page = Math.max(0, Math.min((Math.max(1, entries.size()) - 1) / 5, page + d));
        selection = null;
        clearWidgets();
        build();
    }

    @Override
    protected boolean scroll(double amount) {
        // A negative scroll amount (wheel down) moves to the next page and a positive one to the
        // previous page. The event is always reported as handled.
        if (amount != 0.0D) changePage(amount < 0.0D ? 1 : -1);
        return true;
    }

    public void onClose() {
        // Returning to a hub screen also refreshes it, so the hub reflects any groups restored or
        // purged here.
        go(() -> { minecraft.setScreen(parent); if (parent instanceof ChamberHubScreen hub) hub.refresh(); });
    }

    @Override
    protected void paint(GuiGraphics c, int x, int y, float d) {
        ChamberLibraryUi.shell(c, "trash", ChamberClient.text("library.trash_hint").getString());
        ChamberLibraryUi.panel(c);
        ChamberTrash.Group item = selected();
        if (item == null) ChamberLibraryUi.lines(c, ChamberClient.text("trash.empty").getString(), 84, 208, 420, 20, 3, 0xFFB5CBD7);
        else {
            ChamberLibraryUi.lines(c, item.manifest().title(), 565, 175, 310, 23, 2, 0xFFEDF6FA);
            // Counts the draft and run entries inside the selected group separately for the
            // contents label.
            long drafts = item.entries().stream().filter(e -> e.kind() == ChamberLibrary.Kind.DRAFT).count();
            long runs = item.entries().stream().filter(e -> e.kind() == ChamberLibrary.Kind.RUN).count();
            label(c, ChamberClient.text("library.trash_contents", drafts, runs), 565, 244, 14, 0xFFAFC9D6, 310);
            ChamberLibraryUi.lines(c, ChamberClient.text("library.restore_hint").getString(), 565, 284, 310, 14, 3, 0xFFAFC9D6);
        }
        // The total page count rounds up, for example 12 entries gives (12+4)/5 = 3 pages. An
        // empty list shows page 0 of 1.
        label(c, ChamberClient.text("library.page", entries.isEmpty() ? 0 : page + 1, Math.max(1, (entries.size() + 4) / 5), entries.size()), 561, 479, 13, 0xFFA4BDC9, 321);
    }
}
