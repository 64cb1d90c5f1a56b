/*
 * Success screen shown after finishing a chamber. It gives the time taken and offers to return to
 * the library or stay in place, plus a rating button when the chamber has an online origin.
 */
package net.draviria.justifylasers.loader.forge.client.screen;

import java.util.Locale;
import java.util.UUID;

import net.draviria.justifylasers.loader.forge.chambers.ChamberManifest;
import net.draviria.justifylasers.loader.forge.chambers.ChamberOrigin;
import net.draviria.justifylasers.loader.forge.client.ChamberClient;
import net.minecraft.client.gui.GuiGraphics;

public final class ChamberResultScreen extends ChamberScreen {
    private final String chamberTitle;
    private final UUID chamber;
    private final long ticks;
    private final ChamberOrigin source;

    public ChamberResultScreen(ChamberManifest m, long ticks) {
        this(m.title(), m.id(), ticks, null);
    }

    public ChamberResultScreen(String title, UUID id, long ticks, ChamberOrigin source) {
        // With no parent, the base onClose used by the stay button clears menuActive and sets a
        // null screen.
        super(null, ChamberClient.text("success"));
        this.chamberTitle = title;
        this.chamber = id;
        this.ticks = ticks;
        this.source = source;
    }

    @Override
    protected void build() {
        // Rating needs the origin's server address, so the button is added only when a source is
        // given.
        if (source != null) {
            button(212, 314, 415, "online.rate", () -> page(
                    new ChamberRatingScreen(this, chamber, chamberTitle, source.address())));
        }
        button(105, 396, 358, "return_library", () -> go(() -> ChamberClient.leave(false)));
        button(490, 396, 358, "stay", this::onClose);
    }

    @Override
    protected void paint(GuiGraphics c, int x, int y, float d) {
        header(c, "success");
        label(c, "01", 116, 190, 60, 0xFF77AFBE, 100);
        label(c, chamberTitle, 212, 205, 32, 0xFFF0F0F0, 620);
        // Ticks are converted to seconds at 20 per second, so 250 ticks read as 12.5.
        label(c, ChamberClient.text("completed", String.format(Locale.ROOT, "%.1f", ticks / 20.0)), 212, 264, 20, 0xFFB5BDC7, 620);
        back(c);
    }
}
