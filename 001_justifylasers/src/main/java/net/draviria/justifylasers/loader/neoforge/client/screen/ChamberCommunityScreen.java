/*
 * Menu page leading to the community chamber catalogs for one or two players, or to the local
 * library hub; each button opens its target as a page with this screen as parent.
 */
package net.draviria.justifylasers.loader.neoforge.client.screen;

import net.draviria.justifylasers.loader.neoforge.client.ChamberClient;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;

public final class ChamberCommunityScreen extends ChamberScreen {
    public ChamberCommunityScreen(Screen parent) {
        super(parent, ChamberClient.text("main.community"));
    }

    @Override protected void build() {
        // The catalog gets 1 for the solo button and 2 for the coop button, the same numbers
        // ChamberCreateScreen uses for those labels.
        button(116, 196, 710, 48, ChamberClient.text("community.solo"), 27, () -> false, () -> true,
                () -> page(new ChamberCatalogScreen(this, 1)));
        button(116, 257, 710, 48, ChamberClient.text("community.coop"), 27, () -> false, () -> true,
                () -> page(new ChamberCatalogScreen(this, 2)));
        button(116, 326, 710, 40, ChamberClient.text("local.library"), 23, () -> false, () -> true, () -> page(new ChamberHubScreen(this)));
        button(116, 432, 350, "back", this::onClose);
    }
    @Override protected void paint(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) { header(graphics, "main.community");
        back(graphics); }
}
