/*
 * Shown when a chamber is completed, with its title and the time taken. The rating button appears
 * only when an origin is given, because rating needs that origin's server address; the manifest
 * constructor passes none. Returning to the library goes through ChamberClient.leave. Staying uses
 * the base close with a null parent, so no screen is left open and menuActive is cleared.
 */
package net.draviria.justifylasers.client.screen;

import java.util.Locale;
import java.util.UUID;

import net.draviria.justifylasers.chambers.ChamberManifest;
import net.draviria.justifylasers.chambers.ChamberOrigin;
import net.draviria.justifylasers.client.ChamberClient;
import net.minecraft.client.gui.GuiGraphicsExtractor;

public final class ChamberResultScreen extends ChamberScreen {
    private final String chamberTitle;
    private final UUID chamber;
    private final long ticks;
    private final ChamberOrigin source;

    public ChamberResultScreen(ChamberManifest manifest, long ticks) {
        this(manifest.title(), manifest.id(), ticks, null);
    }

    public ChamberResultScreen(String title, UUID id, long ticks, ChamberOrigin source) {
        super(null, ChamberClient.text("success"));
        this.chamberTitle = title;
        this.chamber = id;
        this.ticks = ticks;
        this.source = source;
    }

    @Override
    protected void build() {
        if (source != null) button(212, 314, 415, "online.rate", () -> page(new ChamberRatingScreen(this, chamber, chamberTitle, source.address())));
        button(105, 396, 358, "return_library", () -> go(() -> ChamberClient.leave(false)));
        button(490, 396, 358, "stay", this::onClose);
    }

    @Override
    protected void paint(GuiGraphicsExtractor c, int x, int y, float delta) {
        header(c, "success");
        label(c, "01", 116, 190, 60, -8933442, 100);
        label(c, chamberTitle, 212, 205, 32, -986896, 620);
        // Game ticks run at 20 per second, so 630 ticks show as "31.5".
        label(c, ChamberClient.text("completed", String.format(Locale.ROOT, "%.1f", ticks / 20.0)), 212, 264, 20, -4866617, 620);
        back(c);
    }
}
