/*
 * Shown after a chamber is finished, with its title and completion time. A rating button appears
 * only when an origin is given, and the origin's address tells the rating screen which service to
 * use. The manifest constructor passes no origin, so it never gets that button.
 */
package net.draviria.justifylasers.loader.neoforge.client.screen;

import java.util.Locale;
import java.util.UUID;

import net.draviria.justifylasers.loader.neoforge.chambers.ChamberManifest;
import net.draviria.justifylasers.loader.neoforge.chambers.ChamberOrigin;
import net.draviria.justifylasers.loader.neoforge.client.ChamberClient;
import net.minecraft.client.gui.GuiGraphicsExtractor;

public final class ChamberResultScreen extends ChamberScreen {
    private final String chamberTitle;
    private final UUID chamber;
    private final long ticks;
    private final ChamberOrigin source;

    public ChamberResultScreen(ChamberManifest m, long ticks) {
        this(m.title(), m.id(), ticks, null);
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
        if (source != null) {
            button(212, 314, 415, "online.rate", () -> page(new ChamberRatingScreen(
                    this, chamber, chamberTitle, source.address())));
        }
        // Leaves the chamber through ChamberClient.leave, whereas "stay" only closes this screen.
        button(105, 396, 358, "return_library", () -> go(() -> ChamberClient.leave(false)));
        button(490, 396, 358, "stay", this::onClose);
    }

    @Override
    protected void paint(GuiGraphicsExtractor c, int x, int y, float d) {
        header(c, "success"); label(c, "01", 116, 190, 60, 0xFF77AFBE, 100);
        label(c, chamberTitle, 212, 205, 32, 0xFFF0F0F0, 620);
        // Ticks are divided by 20 per second, e.g. 1234 ticks shows as 61.7.
        label(c, ChamberClient.text("completed", String.format(Locale.ROOT, "%.1f", ticks / 20.0)), 212, 264, 20, 0xFFB5BDC7, 620);
        back(c);
    }
}
