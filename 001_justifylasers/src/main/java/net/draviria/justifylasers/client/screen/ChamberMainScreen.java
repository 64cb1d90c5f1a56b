/*
 * The mod's main menu: a column of navigation buttons, create and library buttons, and an account
 * box in the top right. The account state is refreshed on build and on every tick. The account
 * button label and the box read that state each frame, so they follow sign-in changes without a
 * rebuild. brand is static so other screens can draw the same logo and build line.
 */
package net.draviria.justifylasers.client.screen;

import net.draviria.justifylasers.chambers.ChamberCatalog;
import net.draviria.justifylasers.chambers.ChamberLibrary;
import net.draviria.justifylasers.client.ChamberClient;
import net.draviria.justifylasers.client.chambers.ChamberMenuMedia;
import net.draviria.justifylasers.client.chambers.ChamberOnlineSettings;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.RenderPipelines;

public final class ChamberMainScreen extends ChamberScreen {
    public ChamberMainScreen(final Screen parent) {
        super(parent, ChamberClient.text("main.title"));
    }

    @Override
    protected void build() {
        ChamberOnlineSettings.refreshAccount();
        // The label is a supplier, so it switches between profile and browser text as the sign-in
        // state changes. A click opens the account screen when signed in; otherwise it opens the
        // browser login with the configured address.
        addRenderableWidget(new ChamberButton(668, 99, 220, 27,
            () -> ChamberClient.text(ChamberOnlineSettings.signedIn() ? "online.profile" : "online.browser"), 16, () -> false, () -> true,
            () -> page(ChamberOnlineSettings.signedIn() ? new ChamberAccountScreen(this) : new ChamberBrowserLoginScreen(this, ChamberOnlineSettings.get().address()))));
        // keys and actions are parallel arrays matched by index, so an entry must be added to
        // both. Rows are 34 pixels apart from y=222, which puts the fifth at y=358.
        String[] keys = {"main.solo", "main.community", "main.options", "main.extras", "main.exit"};
        Runnable[] actions = {() -> page(new ChamberStoryScreen(this)), () -> page(new ChamberCatalogScreen(this, 1)),
            () -> page(new ChamberOptionsScreen(this)), () -> page(new ChamberHelpScreen(this)), this::onClose};
        for (int i = 0; i < keys.length; i++) {
            var b = button(99, 222 + i * 34, 315, 28, ChamberClient.text(keys[i]), 20, () -> false, () -> true, actions[i]);
            // The first button (solo) receives initial focus.
            if (i == 0) setInitialFocus(b);
        }
        button(99, 394, 390, 28, ChamberClient.text("main.create"), 16, () -> false, () -> true, () -> go(() -> ChamberClient.create(this)));
        button(99, 426, 390, 28, ChamberClient.text("local.library"), 16, () -> false, () -> true, () -> page(new ChamberHubScreen(this)));
    }

    @Override
    protected void paint(final GuiGraphicsExtractor c, final int x, final int y, final float d) {
        brand(c);
        c.fill(656, 28, 904, 136, 0xc0192027); // surface
        c.fill(656, 28, 658, 136, 0xff73dce9);
        boolean signedIn = ChamberOnlineSettings.signedIn();
        ChamberCatalog.User user = ChamberOnlineSettings.get().user();
        // The user's label is read only when signed in; otherwise generic account text is shown.
        label(c, signedIn ? user.label() : ChamberClient.text("online.account").getString(), 677, 45, 20, 0xfff0f4f5, 210);
        label(c, ChamberClient.text("account." + ChamberOnlineSettings.accountState()), 677, 77, 13, 0xffa9c6cc, 210);
    }

    @Override
    public void tick() {
        super.tick();
        ChamberOnlineSettings.refreshAccount();
    }

    static void brand(final GuiGraphicsExtractor c) {
        // Draws the 300×150 top-left region of a 512×256 logo texture.
        c.blit(RenderPipelines.GUI_TEXTURED, ChamberMenuMedia.id("textures/gui/logo.png"), 104, 16, 0.0F, 0.0F, 300, 150, 512, 256, 512, 256);
        label(c, "Mod by Tinkerer  Build: " + ChamberLibrary.version(), 111, 153, 12, 0xffa6a7af, 610);
    }
}
