/*
 * Shows the result of publishing a chamber: the chamber name, then a status line and a paragraph
 * whose translation keys are built from the receipt's status. One button opens the hub and the
 * other goes back. Closing reloads the parent when it is a hub, so its list shows the new state.
 */
package net.draviria.justifylasers.client.screen;

import net.draviria.justifylasers.chambers.ChamberCatalog;
import net.draviria.justifylasers.client.ChamberClient;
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
        // Goes through page, so the status line is cleared and the transition plays before a fresh
        // hub opens over the same parent.
        button(104, 432, 350, "library.mine", () -> page(new ChamberHubScreen(parent, true)));
        button(490, 432, 354, "back", this::onClose);
    }

    @Override
    protected void paint(GuiGraphicsExtractor c, int x, int y, float delta) {
        header(c, "online.receipt");
        label(c, chamber, 104, 178, 27, -1379339, 740);
        label(c, ChamberClient.text("online.status." + receipt.status()), 104, 234, 22, -6299928, 740);
        paragraph(c, ChamberClient.text("online.receipt." + receipt.status()), 104, 282, 700, 19, -5126964);
        back(c);
    }

    /**
     * Unlike the base close, no back sound is played, and the hub refresh runs only after the
     * transition has shown the parent again; go still does nothing while the client is busy.
     */
    @Override
    public void onClose() {
        go(() -> {
            minecraft.gui.setScreen(parent);
            if (parent instanceof ChamberHubScreen hub) hub.refresh();
        });
    }
}
