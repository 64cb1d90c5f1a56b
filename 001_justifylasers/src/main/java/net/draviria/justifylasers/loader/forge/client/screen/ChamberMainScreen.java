/*
 * Builds the top-level menu: an account button, a column of five main entries, and buttons to
 * create a chamber and to open the local library. Each entry opens a child screen with this screen
 * as parent, so closing the child returns here. Account state is refreshed when the widgets are
 * built and again on every tick. The account box and its button label are recomputed from that
 * state each frame. brand is static so other menus can draw the same logo and build line.
 */
package net.draviria.justifylasers.loader.forge.client.screen;

import net.draviria.justifylasers.loader.forge.chambers.ChamberCatalog;
import net.draviria.justifylasers.loader.forge.chambers.ChamberLibrary;
import net.draviria.justifylasers.loader.forge.client.ChamberClient;
import net.draviria.justifylasers.loader.forge.client.chambers.ChamberMenuMedia;
import net.draviria.justifylasers.loader.forge.client.chambers.ChamberOnlineSettings;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;

public final class ChamberMainScreen extends ChamberScreen {
    public ChamberMainScreen(Screen parent) { super(parent, ChamberClient.text("main.title")); }

    @Override
    protected void build() {
        ChamberOnlineSettings.refreshAccount();
        // The label and the target screen are suppliers evaluated when the button is drawn or
        // pressed. The button therefore switches between profile and browser login as sign-in
        // state changes, with no rebuild.
        this.addRenderableWidget(new ChamberButton(668, 99, 220, 27,
                () -> ChamberClient.text(ChamberOnlineSettings.signedIn()
                        ? "online.profile" : "online.browser"), 16, () -> false, () -> true,
                () -> page(ChamberOnlineSettings.signedIn() ? new ChamberAccountScreen(this)
                : new ChamberBrowserLoginScreen(this,
                        ChamberOnlineSettings.get().address()))));
        // keys and actions are parallel arrays: entry i uses keys[i] and actions[i], stacked 34
        // pixels apart from y 222, so the fifth entry lands at y 358. Adding an entry means
        // extending both arrays in the same order.
        String[] keys = {"main.solo", "main.community", "main.options", "main.extras", "main.exit"};
        Runnable[] actions = {() -> page(new ChamberStoryScreen(this)),
                () -> page(new ChamberCatalogScreen(this, 1)),
                () -> page(new ChamberOptionsScreen(this)), () -> page(new ChamberHelpScreen(this)), this::onClose};
        for (int i = 0; i < keys.length; i++) {
            var b = button(99, 222 + i * 34, 315, 28, ChamberClient.text(keys[i]),
                    20, () -> false, () -> true, actions[i]);
            // The first entry receives initial focus for keyboard navigation.
            if (i == 0) setInitialFocus(b);
        }
        button(99, 394, 390, 28, ChamberClient.text("main.create"), 16, () -> false,
                () -> true, () -> go(() -> ChamberClient.create(this)));
        button(99, 426, 390, 28, ChamberClient.text("local.library"), 16, () -> false, () -> true,
                () -> page(new ChamberHubScreen(this)));
    }

    @Override
    protected void paint(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        brand(graphics);
        graphics.fill(656, 28, 904, 136, 0xC0192027);
        graphics.fill(656, 28, 658, 136, 0xFF73DCE9);
        boolean online = ChamberOnlineSettings.signedIn();
        // user.label() is called only when signed in; otherwise the generic account text is shown.
        ChamberCatalog.User user = ChamberOnlineSettings.get().user();
        label(graphics, online ? user.label()
                : ChamberClient.text("online.account").getString(), 677, 45, 20, 0xFFF0F4F5, 210);
        // The state line is looked up by "account." plus whatever accountState() returns.
        label(graphics, ChamberClient.text("account." + ChamberOnlineSettings.accountState()),
                677, 77, 13, 0xFFA9C6CC, 210);
    }

    @Override
    public void tick() {
        super.tick();
        // Refreshing on every tick keeps the account box current while the screen stays open.
        ChamberOnlineSettings.refreshAccount();
    }

    static void brand(GuiGraphics graphics) {
        // Draws the whole 512 by 256 logo texture scaled into a 300 by 150 area.
        graphics.blit(ChamberMenuMedia.id("textures/gui/logo.png"), 104, 16,
                300, 150, 0, 0, 512, 256, 512, 256);
        // The build line appends the library version.
        label(graphics, "Mod by Sam Rivera  Build: " + ChamberLibrary.version(),
                111, 153, 12, 0xFFA6A7AF, 610);
    }
}
