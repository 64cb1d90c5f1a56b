/*
 * Community browser showing remote entries filtered by player count and a search query, with
 * paging arithmetic that assumes seven entries per page. refresh sends the list request through
 * ChamberClient.work. On success it replaces the entries, keeps the selection on the same id when
 * that id is still listed, and rebuilds all widgets. build lays out the tabs, search field, one
 * row per entry and the actions for the selected entry. Its first call triggers the initial
 * refresh.
 */
package net.draviria.justifylasers.client.screen;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.draviria.justifylasers.chambers.ChamberCatalog;
import net.draviria.justifylasers.chambers.ChamberManifest;
import net.draviria.justifylasers.client.ChamberClient;
import net.draviria.justifylasers.client.chambers.ChamberAvatars;
import net.draviria.justifylasers.client.chambers.ChamberOnlineSettings;
import net.minecraft.SharedConstants;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

public final class ChamberCatalogScreen extends ChamberBrowseScreen {
    private int players; private List<ChamberCatalog.Remote> entries = List.of();
    /**
     * selected is an index into entries, or -1 when nothing is chosen.
     */
    private int page, total, selected = -1; private boolean requested;
    private String query = ""; private ChamberField search;

    public ChamberCatalogScreen(Screen parent, int players) {
        super(parent, ChamberClient.text("main.community"));
        this.players = players;
    }

    public ChamberCatalogScreen(Screen parent, int players, boolean mine) {
        this(parent, players);
    }

    /**
     * Returns null for any index outside the current list, for example an old index after a
     * shorter page loads.
     */
    private ChamberCatalog.Remote selected() {
        return selected >= 0 && selected < entries.size() ? entries.get(selected) : null;
    }

    public void refresh() {
        // Returns without a request while ChamberClient.busy is set, so refreshes do not overlap.
        if (ChamberClient.busy) return;
        UUID previous = selected() == null ? null : selected().id();
        ChamberClient.work("online.browsing", () -> ChamberOnlineSettings.api()
                .list(query, players, SharedConstants.getCurrentVersion().name(), page, false), result -> {
            entries = result.items();
            total = result.total();
            // Defaults to the first row, then moves to the row whose id matches the previous
            // selection, if it is still there.
            selected = entries.isEmpty() ? -1 : 0;
            for (int i = 0; i < entries.size(); i++) if (entries.get(i).id().equals(previous)) selected = i;
            rebuild();
        });
    }

    private void rebuild() {
        // Clearing before build drops the rows of the old page, which build would otherwise add on
        // top.
        clearWidgets();
        build();
    }

    private void search() {
        query = search.getValue().strip();
        // A new query starts again from the first page.
        page = 0;
        refresh();
    }

    @Override
    protected void build() {
        button(664, 47, 232, 30, ChamberClient.text("local.library"), 16, () -> false, () -> true, () -> page(new ChamberHubScreen(browseParent()))).surface();
        for (int i = 1; i <= 2; i++) {
            // Copied into a final local so each tab's lambdas capture their own count, 1 or 2.
            int players = i;
            button(64 + (i - 1) * 239, 111, 225, 29, ChamberClient.text(i == 1 ? "community.solo" : "community.coop"), 17, () -> this.players == players, () -> true, () -> {
                this.players = players; page = 0; refresh();
            }).browseTab();
        }
        button(484, 152, 44, 30, ChamberClient.text("online.refresh"), 15, () -> false, () -> true, this::refresh).refreshGlyph();
        search = field(64, 152, 324, query, 80, true);
        search.setMessage(ChamberClient.text("library.search"));
        button(396, 152, 80, 30, ChamberClient.text("online.search"), 14, () -> false, () -> true, this::search);

        for (int i = 0; i < entries.size(); i++) {
            // Detail reads unrated, or the average to one decimal with plays, such as 4.3 / 5 ·
            // followed by the plays text.
            int index = i; var item = entries.get(i); String detail = item.ratingCount() == 0
                ? ChamberClient.text("online.unrated").getString()
                : String.format(Locale.ROOT, "%.1f / 5", item.ratingAverage()) + " · " + ChamberClient.text("online.plays", item.plays()).getString();
            // Rows start at y 193 and are 38 px apart, so the seventh sits at 421; clicking a row
            // selects it and rebuilds to show its actions.
            addRenderableWidget(new ChamberBrowseUi.Row(193 + i * 38, 36, item.manifest().title(), item.owner().name(), detail, 0xFF596268, () -> selected == index, () -> { selected = index; rebuild(); }));
        }
        var item = selected();
        if (item != null) {
            // Each action is enabled only while the selected entry is approved.
            button(561, 384, 151, 30, ChamberClient.text("online.play"), 17, () -> false, item::approved, () -> go(() -> ChamberClient.download(item, this, true))).primary();
            button(720, 384, 160, 30, ChamberClient.text("online.download"), 16, () -> false, item::approved, () -> ChamberClient.download(item, this, false));
            button(561, 424, 151, 30, ChamberClient.text("online.rate"), 15, () -> false, item::approved,
                    () -> page(new ChamberRatingScreen(this, item.id(), item.manifest().title(), ChamberOnlineSettings.get().address()))).browseTab();
            button(720, 424, 160, 30, ChamberClient.text("online.report"), 15, () -> false, item::approved, () -> {
                // Reporting needs a session, so a signed-out user is sent to the browser sign-in
                // first.
                if (!ChamberOnlineSettings.signedIn()) page(new ChamberBrowserLoginScreen(this, ChamberOnlineSettings.get().address()));
                else page(new ChamberReportScreen(this, item));
            }).browseTab();
        }
        button(64, 471, 176, 24, ChamberClient.text("back"), 15, () -> false, () -> true, this::onClose);
        button(440, 471, 38, 24, Component.literal("‹"), 18, () -> false, () -> page > 0, () -> changePage(-1));
        // Next is enabled while (page + 1) * 7 < total; with 15 entries it is on for page 1 (14 <
        // 15) and off for page 2 (21).
        button(488, 471, 40, 24, Component.literal("›"), 18, () -> false, () -> (page + 1) * 7 < total, () -> changePage(1));
        if (!requested) { requested = true; refresh(); }
    }

    private void changePage(int delta) {
        // Same bounds as the paging buttons, so scrolling cannot move past the first or last page.
        if (page + delta < 0 || (page + delta) * 7 >= total) return;
        if (ChamberClient.busy) return;
        // Picks up text typed into the field even if search was never pressed.
        query = search.getValue().strip();
        page += delta; refresh();
    }

    @Override
    protected boolean scroll(double amount) {
        // A negative wheel amount moves to the next page; the event is consumed either way.
        if (amount != 0) changePage(amount < 0 ? 1 : -1);
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent justifyInput) {
        int key = justifyInput.key();
        int scan = justifyInput.scancode();
        int mods = justifyInput.modifiers();
        // 257 and 335 are the GLFW codes for Enter and keypad Enter; they run the search only
        // while the field has focus.
        if ((key == 257 || key == 335) && search.isFocused()) {
            search();
            return true;
        }
        return super.keyPressed(new KeyEvent(key, scan, mods));
    }

    @Override
    protected void paint(GuiGraphicsExtractor c, int x, int y, float d) {
        ChamberBrowseUi.shell(c, "main.community");
        ChamberBrowseUi.panel(c);
        // Placeholder text is drawn only while the field is empty and unfocused.
        if (search.getValue().isEmpty() && !search.isFocused()) label(c, ChamberClient.text("library.search"), 74, 161, 14, 0xFF596268, 304);
        var item = selected();
        if (item != null) {
            var m = item.manifest();
            ChamberBrowseUi.lines(c, m.title(), 565, 170, 311, 23, 2, 0xFF262C30);
            label(c, ChamberBrowseUi.clipped(item.owner().name(), 14, 311), 565, 230, 14, 0xFF596268, 311);
            label(c, "Minecraft " + m.minecraft() + " · " + ChamberClient.text("players", m.players()).getString(), 565, 253, 12, 0xFF596268, 311);
            ChamberBrowseUi.lines(c, m.description(), 565, 279, 311, 14, 2, 0xFF596268);
            ChamberAvatars.draw(c, ChamberOnlineSettings.get().address(), item.owner(), item.owner().name(), 565, 327, 38);
            ChamberBrowseUi.stars(c, 616, 330, 17, item.ratingAverage());
            label(c, item.ratingCount() == 0 ? ChamberClient.text("online.unrated")
                    : ChamberClient.text("online.rating_short", String.format(Locale.ROOT, "%.1f", item.ratingAverage()), item.ratingCount()), 730, 332, 12, 0xFF262C30, 145);
            label(c, ChamberClient.text("library.stats", item.plays(), item.downloads()), 616, 356, 12, 0xFF596268, 259);
        } else ChamberBrowseUi.lines(c, ChamberClient.text("online.empty").getString(), 88, 238, 407, 19, 3, 0xFF596268);
        // (total + 6) / 7 rounds the page count up, so 15 entries give 3 pages; with no entries it
        // shows page 0 of 1.
        label(c, ChamberClient.text("library.page", total == 0 ? 0 : page + 1, Math.max(1, (total + 6) / 7), total), 561, 479, 13, 0xFF596268, 321);
    }
}
