/*
 * Collects a free-text reason and sends a report about a remote catalog entry through the online
 * API on a background job. The send button stays disabled until the trimmed reason has at least
 * four characters. After a successful send, the parent screen is set directly and a confirmation
 * status is shown.
 */
package net.draviria.justifylasers.client.screen;

import net.draviria.justifylasers.chambers.ChamberCatalog;
import net.draviria.justifylasers.client.ChamberClient;
import net.draviria.justifylasers.client.chambers.ChamberOnlineSettings;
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
        // Keeps the typed text when build runs again after a resize. Input is capped at 1000
        // characters.
        reason = field(115, 282, 720, reason == null ? "" : reason.getValue(), 1000, true);
        button(115, 432, 350, 29, ChamberClient.text("online.send_report"), 18, () -> false,
                () -> reason.getValue().strip().length() >= 4, () -> {
                    // Read once on click, so the background job sends the text as it was when the
                    // button was pressed.
                    String value = reason.getValue().strip();
                    ChamberClient.work("online.sending", () -> { ChamberOnlineSettings.api().report(entry.id(), value); return true; },
                            item -> { minecraft.gui.setScreen(parent); ChamberClient.status = ChamberClient.text("online.reported"); });
                });
        button(490, 432, 345, "back", this::onClose);
    }

    @Override
    protected void paint(GuiGraphicsExtractor c, int x, int y, float delta) {
        header(c, "online.report");
        label(c, entry.manifest().title(), 115, 186, 24, -1184275, 720);
        label(c, ChamberClient.text("online.reason"), 115, 251, 18, -5131849, 720);
        back(c);
    }
}
