/*
 * Lets the player give a chamber one to five stars and save them to the online service, but only
 * once the service reports the chamber as completed. refresh fetches the current rating in the
 * background and seeds the star choice from it. tick repeats the fetch whenever the online
 * settings object changes. The star and save buttons read the shared fields through suppliers, so
 * they follow the latest rating without a rebuild.
 */
package net.draviria.justifylasers.loader.neoforge.client.screen;

import java.util.Locale;
import java.util.UUID;

import net.draviria.justifylasers.loader.neoforge.chambers.ChamberCatalog;
import net.draviria.justifylasers.loader.neoforge.client.ChamberClient;
import net.draviria.justifylasers.loader.neoforge.client.chambers.ChamberOnlinePlay;
import net.draviria.justifylasers.loader.neoforge.client.chambers.ChamberOnlineSettings;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;

public final class ChamberRatingScreen extends ChamberScreen {
    private final UUID chamber;
    private final String chamberTitle;
    private final String address;
    private ChamberCatalog.Rating rating;
    private int chosen;
    private ChamberOnlineSettings.Config checked;
    /**
     * Set by the first refresh attempt so that later rebuilds do not fetch again.
     */
    private boolean requested;

    public ChamberRatingScreen(Screen parent, UUID chamber, String title, String address) {
        super(parent, ChamberClient.text("online.rate"));
        this.chamber = chamber;
        this.chamberTitle = title;
        this.address = address;
    }

    /**
     * The screen only talks to the service when its address matches the one currently configured;
     * otherwise nothing is fetched and the rating is cleared.
     */
    private boolean connected() {
        return address.equals(ChamberOnlineSettings.get().address());
    }

    private boolean available() {
        return connected() && rating != null && rating.completed();
    }

    /**
     * Does nothing while another background task runs. The fetch calls flush first, then calls the
     * same rating method used for saving, with 0 in place of a star count. The returned stars
     * become the current choice.
     */
    public void refresh() {
        if (ChamberClient.busy) return;
        checked = ChamberOnlineSettings.get();
        requested = true;
        if (!connected()) {
            rating = null;
            return;
        }
        ChamberClient.work("online.syncing", () -> {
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
            // Stars sit 55 pixels apart, x from 104 to 324, and each writes its value 1–5 into
            // chosen.
            addRenderableWidget(new ChamberStars.StarButton(104 + (i - 1) * 55, 260, i, () -> chosen,
                    () -> !ChamberClient.busy && available(), v -> chosen = v));
        }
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
        // The settings are compared by reference, so any new settings object triggers a refetch,
        // not only a changed address.
        if (checked != ChamberOnlineSettings.get() && !ChamberClient.busy) refresh();
    }

    @Override
    public void onClose() {
        go(() -> {
            minecraft.gui.setScreen(parent);
            if (parent instanceof ChamberCatalogScreen catalogue) catalogue.refresh();
        });
    }

    @Override
    protected void paint(GuiGraphicsExtractor c, int x, int y, float d) {
        header(c, "online.rate"); label(c, chamberTitle, 104, 174, 27, 0xFFEEEEEE, 735);
        // Four separate lines cover the states not connected, still loading, completed and not yet
        // completed.
        String key = !connected() ? "online.rating_server" : rating == null ? "online.syncing"
                : rating.completed() ? "online.your_rating" : "online.rating_locked";
        label(c, ChamberClient.text(key), 104, 224, 18, 0xFFB9C4CE, 730);
        if (chosen > 0) label(c, chosen + " / 5", 411, 274, 25, 0xFFE9BE64, 160);
        if (rating != null) {
            // Locale.ROOT keeps the decimal separator a dot, e.g. an average of 3.66 prints as
            // "3.7".
            label(c, ChamberClient.text("online.rating_summary", String.format(Locale.ROOT, "%.1f", rating.ratingAverage()), rating.ratingCount()),
                    104, 320, 16, 0xFFB9C4CE, 730);
        }
        back(c);
    }
}
