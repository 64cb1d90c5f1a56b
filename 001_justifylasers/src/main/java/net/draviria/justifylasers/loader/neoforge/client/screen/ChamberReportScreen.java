/*
 * Collects a free-text reason for reporting an online chamber and sends it to the service in the
 * background. On success it returns straight to the parent screen and sets a status message.
 */
package net.draviria.justifylasers.loader.neoforge.client.screen;

import net.draviria.justifylasers.loader.neoforge.chambers.ChamberCatalog;
import net.draviria.justifylasers.loader.neoforge.client.ChamberClient;
import net.draviria.justifylasers.loader.neoforge.client.chambers.ChamberOnlineSettings;
import net.minecraft.client.gui.GuiGraphicsExtractor;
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
        // Reuses the previous field's text when the widgets are rebuilt, so typed text survives.
        // Input is capped at 1000 characters.
        reason = field(115, 282, 720, reason == null ? "" : reason.getValue(), 1000, true);
        // Sending is enabled only when the trimmed reason has at least four characters. The value
        // is copied before the background task starts, so edits made while it runs are not sent.
        button(115, 432, 350, 29, ChamberClient.text("online.send_report"), 18, () -> false, () -> reason.getValue().strip().length() >= 4, () -> {
            String value = reason.getValue().strip();
            ChamberClient.work("online.sending", () -> {
                ChamberOnlineSettings.api().report(entry.id(), value);
                return true;
            }, v -> {
                minecraft.gui.setScreen(parent);
                ChamberClient.status = ChamberClient.text("online.reported");
            });
        });
        button(490, 432, 345, "back", this::onClose);
    }

    @Override
    protected void paint(GuiGraphicsExtractor c, int x, int y, float d) {
        header(c, "online.report"); label(c, entry.manifest().title(), 115, 186, 24, 0xFFEDEDED, 720);
        label(c, ChamberClient.text("online.reason"), 115, 251, 18, 0xFFB1B1B7, 720);
        back(c);
    }
}
