/*
 * Lets the player give a chamber one to five stars on the server it came from. Rating data is
 * fetched through ChamberClient.work only when the current online settings point at that same
 * address. The stars and the save button are enabled only once the fetched rating reports the
 * chamber as completed. Each tick compares the current settings object with the one seen at the
 * last refresh, by reference, so a change made in the account screen starts a new fetch.
 */
package net.draviria.justifylasers.client.screen;

import java.util.Locale;
import java.util.UUID;

import net.draviria.justifylasers.chambers.ChamberCatalog;
import net.draviria.justifylasers.client.ChamberClient;
import net.draviria.justifylasers.client.chambers.ChamberOnlinePlay;
import net.draviria.justifylasers.client.chambers.ChamberOnlineSettings;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;

public final class ChamberRatingScreen extends ChamberScreen {
    private final UUID chamber;
    private final String chamberTitle;
    /**
     * Server address of the chamber's origin; rating is possible only while it equals the address
     * in the current settings.
     */
    private final String address;
    private ChamberCatalog.Rating rating;
    /**
     * Selected star count, 0 when none; after a fetch it is set to the stars the server holds.
     */
    private int chosen;
    private ChamberOnlineSettings.Config checked;
    /**
     * Set by the first refresh so that build, which runs again on every init, does not fetch
     * again.
     */
    private boolean requested;

    public ChamberRatingScreen(Screen parent, UUID chamber, String title, String address) {
        super(parent, ChamberClient.text("online.rate"));
        this.chamber = chamber;
        this.chamberTitle = title;
        this.address = address;
    }

    private boolean connected() { return address.equals(ChamberOnlineSettings.get().address()); }
    private boolean available() { return connected() && rating != null && rating.completed(); }

    /**
     * Does nothing while another job runs. If the address does not match, the old rating is
     * dropped so paint shows the server hint. Otherwise pending online play data is flushed first,
     * then the same rating call used for saving is made with 0 in place of a choice.
     */
    public void refresh() {
        if (ChamberClient.busy) return;
        checked = ChamberOnlineSettings.get();
        requested = true;
        if (!connected()) { rating = null; return; }
        ChamberClient.work("online.syncing", () -> {
            ChamberOnlinePlay.flush();
            return ChamberOnlinePlay.rating(chamber, 0);
        }, r -> { rating = r; chosen = r.stars(); });
    }

    @Override
    protected void build() {
        for (int star = 1; star <= 5; star++) {
            // A per-iteration copy for the lambdas; for star 3 the button sits at x 104 + 2 × 55 =
            // 214.
            int value = star;
            addRenderableWidget(new ChamberStars.StarButton(104 + (star - 1) * 55, 260, value, () -> chosen, () -> !ChamberClient.busy && available(), item -> chosen = item));
        }
        // Enabled only when rating is available and a star is chosen; the server's reply replaces
        // the rating, which updates the summary line.
        button(104, 355, 290, 29, ChamberClient.text("online.save_rating"), 18, () -> false,
                () -> available() && chosen > 0, () -> ChamberClient.work("online.sending", () -> ChamberOnlinePlay.rating(chamber, chosen),
                        item -> { rating = item; ChamberClient.status = ChamberClient.text("online.rating_saved"); }));
        button(414, 355, 205, "online.refresh", this::refresh);
        button(104, 432, 330, "online.account", () -> page(new ChamberAccountScreen(this)));
        button(624, 432, 220, "back", this::onClose);
        if (!requested) refresh();
    }

    @Override
    public void tick() {
        super.tick();
        // A reference comparison, so any new settings instance triggers one refresh as soon as no
        // job is running.
        if (checked != ChamberOnlineSettings.get() && !ChamberClient.busy) refresh();
    }

    @Override
    public void onClose() {
        go(() -> { minecraft.gui.setScreen(parent); if (parent instanceof ChamberCatalogScreen catalogue) catalogue.refresh(); });
    }

    @Override
    protected void paint(GuiGraphicsExtractor c, int x, int y, float delta) {
        header(c, "online.rate");
        label(c, chamberTitle, 104, 174, 27, -1118482, 735);
        // Order of checks: a wrong server comes first, then no data yet, then completed versus
        // locked.
        String state = !connected() ? "online.rating_server" : rating == null ? "online.syncing"
                : rating.completed() ? "online.your_rating" : "online.rating_locked";
        label(c, ChamberClient.text(state), 104, 224, 18, -4602674, 730);
        if (chosen > 0) label(c, chosen + " / 5", 411, 274, 25, -1458588, 160);
        // Locale.ROOT keeps a dot as the decimal separator, so an average of 3.67 shows as "3.7".
        if (rating != null) label(c, ChamberClient.text("online.rating_summary", String.format(Locale.ROOT, "%.1f", rating.ratingAverage()), rating.ratingCount()),
                104, 320, 16, -4602674, 730);
        back(c);
    }
}
