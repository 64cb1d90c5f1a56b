/*
 * Lets the player give a chamber one to five stars on the server it came from. Refresh fetches the
 * stored rating in the background and seeds the chosen stars from it. The stars and save button
 * stay disabled until the current online settings point at that server and the fetched rating
 * reports completion. Tick reloads whenever the settings object changes, and closing refreshes a
 * catalogue parent.
 */
package net.draviria.justifylasers.loader.forge.client.screen;

import java.util.Locale;
import java.util.UUID;

import net.draviria.justifylasers.loader.forge.chambers.ChamberCatalog;
import net.draviria.justifylasers.loader.forge.client.ChamberClient;
import net.draviria.justifylasers.loader.forge.client.chambers.ChamberOnlinePlay;
import net.draviria.justifylasers.loader.forge.client.chambers.ChamberOnlineSettings;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;

public final class ChamberRatingScreen extends ChamberScreen {
    private final UUID chamber;
    private final String chamberTitle;
    private final String address;
    /**
     * Null until a fetch succeeds, and cleared whenever the settings no longer point at this
     * chamber's server.
     */
    private ChamberCatalog.Rating rating;
    private int chosen;
    /**
     * Settings object seen at the last refresh; tick compares it by reference to detect a change.
     */
    private ChamberOnlineSettings.Config checked;
    /**
     * Set by the first refresh, so build, which runs again on every init, triggers a fetch only
     * once by itself.
     */
    private boolean requested;

    public ChamberRatingScreen(Screen parent, UUID chamber, String title, String address) {
        super(parent, ChamberClient.text("online.rate"));
        this.chamber = chamber;
        this.chamberTitle = title;
        this.address = address;
    }

    private boolean connected() {
        return address.equals(ChamberOnlineSettings.get().address());
    }

    private boolean available() {
        return connected() && rating != null && rating.completed();
    }

    public void refresh() {
        // Returns before checked is updated, so tick calls refresh again once the client is idle.
        if (ChamberClient.busy) return;
        checked = ChamberOnlineSettings.get();
        requested = true;
        if (!connected()) {
            rating = null;
            return;
        }
        ChamberClient.work("online.syncing", () -> {
            // Pending online play data is flushed before the rating is requested with 0, whereas
            // the save button passes the chosen stars.
            ChamberOnlinePlay.flush();
            return ChamberOnlinePlay.rating(chamber, 0);
        }, r -> {
            rating = r;
            chosen = r.stars();
        });
    }

    @Override
    protected void build() {
        for (int i = 1; i <= 5; i++) {
            addRenderableWidget(new ChamberStars.StarButton(104 + (i - 1) * 55, 260, i, () -> chosen, () ->
                    !ChamberClient.busy && available(), v -> chosen = v));
        }
        // Enabled only for a completed rating with at least one star chosen; the reply replaces
        // rating but leaves chosen as picked.
        button(104, 355, 290, 29, ChamberClient.text("online.save_rating"), 18, () -> false,
                () -> available() && chosen > 0, () -> ChamberClient.work("online.sending",
                () -> ChamberOnlinePlay.rating(chamber, chosen), r -> {
                    rating = r;
                    ChamberClient.status = ChamberClient.text("online.rating_saved");
                }));
        button(414, 355, 205, "online.refresh", this::refresh);
        button(104, 432, 330, "online.account", () -> page(new ChamberAccountScreen(this)));
        button(624, 432, 220, "back", this::onClose);
        if (!requested) refresh();
    }

    @Override
    public void tick() {
        super.tick();
        if (checked != ChamberOnlineSettings.get() && !ChamberClient.busy) refresh();
    }

    @Override
    public void onClose() {
        go(() -> {
            minecraft.setScreen(parent);
            if (parent instanceof ChamberCatalogScreen catalogue) catalogue.refresh();
        });
    }

    @Override
    protected void paint(GuiGraphics c, int x, int y, float d) {
        header(c, "online.rate");
        label(c, chamberTitle, 104, 174, 27, 0xFFEEEEEE, 735);
        // Message priority: wrong server first, then still loading, then the player's rating, and
        // locked when the rating is not completed.
        String key = !connected() ? "online.rating_server" :
                rating == null ? "online.syncing" : rating.completed() ? "online.your_rating" : "online.rating_locked";
        label(c, ChamberClient.text(key), 104, 224, 18, 0xFFB9C4CE, 730);
        if (chosen > 0) label(c, chosen + " / 5", 411, 274, 25, 0xFFE9BE64, 160);
        if (rating != null) label(c, ChamberClient.text("online.rating_summary",
                String.format(Locale.ROOT, "%.1f", rating.ratingAverage()), rating.ratingCount()), 104, 320, 16, 0xFFB9C4CE, 730);
        back(c);
    }
}
