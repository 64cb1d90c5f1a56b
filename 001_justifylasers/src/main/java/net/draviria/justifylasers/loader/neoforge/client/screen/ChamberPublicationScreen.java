/*
 * Shows the outcome of publishing a chamber: its name, a status line and an explanatory paragraph,
 * both looked up by the receipt's status. One button opens the hub screen. Back returns to the
 * parent and refreshes it when that parent is the hub.
 */
package net.draviria.justifylasers.loader.neoforge.client.screen;

import net.draviria.justifylasers.loader.neoforge.chambers.ChamberCatalog;
import net.draviria.justifylasers.loader.neoforge.client.ChamberClient;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;

public final class ChamberPublicationScreen extends ChamberScreen {
    private final ChamberCatalog.Publication receipt;
    private final String chamber;

    public ChamberPublicationScreen(Screen parent, String chamber, ChamberCatalog.Publication receipt) {
        super(parent, ChamberClient.text("online.receipt"));
        this.receipt = receipt;
        this.chamber = chamber;
    }

    @Override
    protected void build() {
        button(104, 432, 350, "library.mine", () -> page(new ChamberHubScreen(parent, true)));
        button(490, 432, 354, "back", this::onClose);
    }

    @Override
    protected void paint(GuiGraphicsExtractor c, int x, int y, float delta) {
        header(c, "online.receipt"); label(c, chamber, 104, 178, 27, 0xFFEAF3F5, 740);
        // The status string is appended to both translation keys, so each status value needs both
        // an "online.status." and an "online.receipt." entry.
        label(c, ChamberClient.text("online.status." + receipt.status()), 104, 234, 22, 0xFF9FDEE8, 740);
        paragraph(c, ChamberClient.text("online.receipt." + receipt.status()), 104, 282, 700, 19, 0xFFB1C4CC);
        back(c);
    }

    @Override
    public void onClose() {
        go(() -> {
            minecraft.gui.setScreen(parent);
            if (parent instanceof ChamberHubScreen hub) hub.refresh();
        });
    }
}
