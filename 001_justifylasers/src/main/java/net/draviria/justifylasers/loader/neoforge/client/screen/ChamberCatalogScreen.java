/*
 * Lists community chambers from the online catalog, filtered by player count and a search text and
 * paged in steps of seven, and shows details and actions for the selected entry. refresh fetches a
 * page through ChamberClient.work. Its result callback replaces the entries and rebuilds every
 * widget, so build always reflects the current list and selection. Tabs, search, page buttons,
 * scrolling and Enter each adjust players, query or page and then call refresh. Play, download,
 * rate and report act on the selected entry and are enabled only when it is approved.
 */
package net.draviria.justifylasers.loader.neoforge.client.screen;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.draviria.justifylasers.loader.neoforge.chambers.ChamberCatalog;
import net.draviria.justifylasers.loader.neoforge.chambers.ChamberManifest;
import net.draviria.justifylasers.loader.neoforge.client.ChamberClient;
import net.draviria.justifylasers.loader.neoforge.client.chambers.ChamberAvatars;
import net.draviria.justifylasers.loader.neoforge.client.chambers.ChamberOnlineSettings;
import net.minecraft.SharedConstants;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

public final class ChamberCatalogScreen extends ChamberBrowseScreen {
    /**
     * Player count of the active tab, 1 for solo and 2 for co-op; it is sent with each list
     * request.
     */
    private int players;
    private List<ChamberCatalog.Remote> entries = List.of();
    private int page;
    /**
     * Total number of matches across all pages, as reported by the last result; the paging bounds
     * are computed from it.
     */
    private int total;
    private int selected = -1;
    /**
     * Makes the first build start the initial fetch; later rebuilds do not fetch again.
     */
    private boolean requested;
    private String query = "";
    private ChamberField search;

    public ChamberCatalogScreen(Screen parent, int players) {
        super(parent, ChamberClient.text("main.community"));
        this.players = players;
    }

    public ChamberCatalogScreen(Screen parent, int players, boolean mine) {
        this(parent, players);
    }

    private ChamberCatalog.Remote selected() {
        // Bounds-checked, so a stale index after the list shrinks yields null instead of throwing.
        return selected >= 0 && selected < entries.size() ? entries.get(selected) : null;
    }

    public void refresh() {
        // A request made while another job runs is dropped, not queued.
        if (ChamberClient.busy) {
            return;
        }
        // The old id is remembered so the same chamber stays selected if it appears in the new
        // result; otherwise the first row is chosen, or -1 when the result is empty.
        UUID previous = selected() == null ? null : selected().id();
        ChamberClient.work("online.browsing",
                () -> ChamberOnlineSettings.api().list(query, players,
                        SharedConstants.getCurrentVersion().name(), page, false), result -> {
                    entries = result.items();
                    total = result.total();
                    selected = entries.isEmpty() ? -1 : 0;
                    for (int i = 0; i < entries.size(); i++) {
                        if (entries.get(i).id().equals(previous)) {
                            selected = i;
                        }
                    }
                    rebuild();
                });
    }

    private void rebuild() {
        // Widgets are recreated from scratch because the rows and the detail buttons depend on
        // entries and selected.
        clearWidgets();
        build();
    }

    private void search() {
        query = search.getValue().strip();
        // A new search always starts from the first page.
        page = 0;
        refresh();
    }

    @Override
    protected void build() {
        button(664, 47, 232, 30, ChamberClient.text("local.library"), 16, () -> false, () -> true, () -> page(new ChamberHubScreen(browseParent()))).surface();
        for (int i = 1; i <= 2; i++) {
            // Copied for each loop pass so that each tab's lambdas keep their own count.
            int count = i;
            button(64 + (i - 1) * 239, 111, 225, 29, ChamberClient.text(i == 1 ? "community.solo" : "community.coop"), 17, () -> players == count, () -> true, () -> {
                players = count;
                page = 0;
                refresh();
            }).browseTab();
        }
        button(484, 152, 44, 30, ChamberClient.text("online.refresh"), 15, () -> false, () -> true, this::refresh).refreshGlyph();
        // The field is recreated on each rebuild with query as its text; search and changePage
        // copy its value into query before refreshing.
        search = field(64, 152, 324, query, 80, true);
        search.setMessage(ChamberClient.text("library.search"));
        button(396, 152, 80, 30, ChamberClient.text("online.search"), 14, () -> false, () -> true, this::search);

        for (int i = 0; i < entries.size(); i++) {
            int index = i;
            var item = entries.get(i);
            // Shows unrated when there are no ratings; otherwise it shows, for example, 4.3 / 5
            // followed by the plays text.
            String rating = item.ratingCount() == 0 ? ChamberClient.text("online.unrated").getString()
                    : String.format(Locale.ROOT, "%.1f / 5", item.ratingAverage()) + " · "
                    + ChamberClient.text("online.plays", item.plays()).getString();
            // Rows are stacked 38 pixels apart starting at y 193; picking one rebuilds the screen
            // so the detail buttons switch to that entry.
            addRenderableWidget(new ChamberBrowseUi.Row(193 + i * 38, 36, item.manifest().title(),
                    item.owner().name(), rating, -10_919_320, () -> selected == index, () -> {
                        selected = index;
                        rebuild();
                    }));
        }

        var item = selected();
        if (item != null) {
            button(561, 384, 151, 30, ChamberClient.text("online.play"), 17, () -> false, item::approved, () -> go(() -> ChamberClient.download(item, this, true))).primary();
            button(720, 384, 160, 30, ChamberClient.text("online.download"), 16, () -> false, item::approved, () -> ChamberClient.download(item, this, false));
            button(561, 424, 151, 30, ChamberClient.text("online.rate"), 15, () -> false, item::approved, () -> page(new ChamberRatingScreen(this, item.id(), item.manifest().title(), ChamberOnlineSettings.get().address()))).browseTab();
            // Reporting needs a session, so a signed-out player is first sent to browser login for
            // the current server.
            button(720, 424, 160, 30, ChamberClient.text("online.report"), 15, () -> false, item::approved, () -> {
                if (!ChamberOnlineSettings.signedIn()) {
                    page(new ChamberBrowserLoginScreen(this, ChamberOnlineSettings.get().address()));
                } else {
                    page(new ChamberReportScreen(this, item));
                }
            }).browseTab();
        }

        button(64, 471, 176, 24, ChamberClient.text("back"), 15, () -> false, () -> true, this::onClose);
        button(440, 471, 38, 24, Component.literal("‹"), 18, () -> false, () -> page > 0, () -> changePage(-1));
        // Next is enabled while items remain beyond this page: with a total of 15, page 1 allows
        // it (14 < 15) and page 2 does not (21 >= 15).
        button(488, 471, 40, 24, Component.literal("›"), 18, () -> false, () -> (page + 1) * 7 < total, () -> changePage(1));
        if (!requested) {
            requested = true;
            refresh();
        }
    }

    private void changePage(int d) {
        // Same bounds as the page buttons, checked again because scrolling calls this method
        // directly.
        if (page + d < 0 || (page + d) * 7 >= total) return;
        if (ChamberClient.busy) return;
        query = search.getValue().strip();
        page += d;
        refresh();
    }

    @Override
    protected boolean scroll(double amount) {
        // Scrolling down (a negative amount) moves to the next page, and the event is always
        // consumed.
        if (amount != 0) changePage(amount < 0 ? 1 : -1);
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent justifyInput) {
        int key = justifyInput.key();
        int scan = justifyInput.scancode();
        int mods = justifyInput.modifiers();
        // Enter or keypad Enter in the search field runs the search
        if ((key != 257 && key != 335) || !search.isFocused()) {
            // Other keys, or Enter pressed outside the search field, go to the base handler.
            return super.keyPressed(new KeyEvent(key, scan, mods));
        }
        search();
        return true;
    }

    @Override
    protected void paint(GuiGraphicsExtractor c, int x, int y, float d) {
        ChamberBrowseUi.shell(c, "main.community");
        ChamberBrowseUi.panel(c);
        // The hint is drawn only when the field is empty and unfocused.
        if (search.getValue().isEmpty() && !search.isFocused()) {
            label(c, ChamberClient.text("library.search"), 74, 161, 14, -10_919_320, 304);
        }
        var item = selected();
        if (item != null) {
            ChamberManifest m = item.manifest();
            ChamberBrowseUi.lines(c, m.title(), 565, 170, 311, 23, 2, -14_275_536);
            label(c, ChamberBrowseUi.clipped(item.owner().name(), 14, 311), 565, 230, 14, -10_919_320, 311);
            label(c, "Minecraft " + m.minecraft() + " · "
                    + ChamberClient.text("players", m.players()).getString(), 565, 253, 12, -10_919_320, 311);
            ChamberBrowseUi.lines(c, m.description(), 565, 279, 311, 14, 2, -10_919_320);
            ChamberAvatars.draw(c, ChamberOnlineSettings.get().address(), item.owner(), item.owner().name(), 565, 327, 38);
            ChamberBrowseUi.stars(c, 616, 330, 17, item.ratingAverage());
            label(c, item.ratingCount() == 0 ? ChamberClient.text("online.unrated")
                    : ChamberClient.text("online.rating_short", String.format(Locale.ROOT, "%.1f", item.ratingAverage()), item.ratingCount()), 730, 332, 12, -14_275_536, 145);
            label(c, ChamberClient.text("library.stats", item.plays(), item.downloads()), 616, 356, 12, -10_919_320, 259);
        } else {
            ChamberBrowseUi.lines(c, ChamberClient.text("online.empty").getString(), 88, 238, 407, 19, 3, -10_919_320);
        }
        // The page count is total divided by 7 rounded up, with a minimum of 1, so 15 items show 3
        // pages and an empty list shows page 0 of 1.
        label(c, ChamberClient.text("library.page", total == 0 ? 0 : page + 1, Math.max(1, (total + 6) / 7), total), 561, 479, 13, -10_919_320, 321);
    }
}
