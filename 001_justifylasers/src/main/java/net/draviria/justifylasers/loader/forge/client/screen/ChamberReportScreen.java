/*
 * Collects a free-text reason for reporting a published chamber and sends it through the online
 * API in the background. Once the call finishes, it returns to the parent with a status message.
 */
package net.draviria.justifylasers.loader.forge.client.screen;

import net.draviria.justifylasers.loader.forge.chambers.ChamberCatalog;
import net.draviria.justifylasers.loader.forge.client.ChamberClient;
import net.draviria.justifylasers.loader.forge.client.chambers.ChamberOnlineSettings;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;

public final class ChamberReportScreen extends ChamberScreen {
    private final ChamberCatalog.Remote entry;
    private ChamberField reason;

    public ChamberReportScreen(Screen parent, ChamberCatalog.Remote entry) {
        super(parent, ChamberClient.text("online.report"));
        this.entry = entry;
    }

    @Override
    protected void build() {
        // Reuses the previous field text when init rebuilds the widgets, for example after a
        // resize, so typed text survives; the field holds up to 1000 characters.
        reason = field(115, 282, 720, reason == null ? "" : reason.getValue(), 1000, true);
        button(115, 432, 350, 29, ChamberClient.text("online.send_report"), 18, () -> false,
                () -> reason.getValue().strip().length() >= 4, () -> {
                    // The stripped text is captured before the background call starts. Sending
                    // needs at least four characters after stripping, so "  ab " keeps the button
                    // disabled.
                    String value = reason.getValue().strip();
                    ChamberClient.work("online.sending", () -> {
                        ChamberOnlineSettings.api().report(entry.id(), value);
                        return true;
                    }, ignored -> {
                        minecraft.setScreen(parent);
                        ChamberClient.status = ChamberClient.text("online.reported");
                    });
                });
        button(490, 432, 345, "back", this::onClose);
    }

    @Override
    protected void paint(GuiGraphics c, int x, int y, float d) {
        header(c, "online.report");
        label(c, entry.manifest().title(), 115, 186, 24, 0xFFEDEDED, 720);
        label(c, ChamberClient.text("online.reason"), 115, 251, 18, 0xFFB1B1B7, 720);
        back(c);
    }
}
