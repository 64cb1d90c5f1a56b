/*
 * Shows the result of publishing a chamber: the chamber's name plus a status line and a paragraph
 * whose translation keys are both built from the receipt's status, with buttons to open the hub or
 * go back.
 */
package net.draviria.justifylasers.loader.forge.client.screen;

import net.draviria.justifylasers.loader.forge.chambers.ChamberCatalog;
import net.draviria.justifylasers.loader.forge.client.ChamberClient;
import net.minecraft.client.gui.GuiGraphics;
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
    protected void paint(GuiGraphics c, int x, int y, float delta) {
        header(c, "online.receipt");
        label(c, chamber, 104, 178, 27, 0xFFEAF3F5, 740);
        // The status string is appended to two fixed key prefixes, so each status value needs a
        // translation entry under both.
        label(c, ChamberClient.text("online.status." + receipt.status()), 104, 234, 22, 0xFF9FDEE8, 740);
        paragraph(c, ChamberClient.text("online.receipt." + receipt.status()), 104, 282, 700, 19, 0xFFB1C4CC);
        back(c);
    }

    @Override
    public void onClose() {
        // Returns to the parent and, when that parent is the hub, asks it to refresh.
        go(() -> {
            minecraft.setScreen(parent);
            if (parent instanceof ChamberHubScreen hub) hub.refresh();
        });
    }
}
