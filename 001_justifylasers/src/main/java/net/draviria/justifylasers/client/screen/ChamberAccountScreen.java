/*
 * Shows the online account page: who is signed in, the account state, and buttons for browser
 * sign-in, website profile and recovery pages, the user's own chambers, sign-out and back. Account
 * data is refreshed when widgets are built and on every tick, so paint reads current state from
 * ChamberOnlineSettings.
 */
package net.draviria.justifylasers.client.screen;

import java.net.URI;

import net.draviria.justifylasers.chambers.ChamberCatalog;
import net.draviria.justifylasers.client.ChamberClient;
import net.draviria.justifylasers.client.chambers.ChamberOnlineSettings;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.util.Util;

public final class ChamberAccountScreen extends ChamberScreen {
    public ChamberAccountScreen(Screen parent) { super(parent, ChamberClient.text("online.account")); }

    @Override
    protected void build() {
        ChamberOnlineSettings.refreshAccount();
        // Browser sign-in is enabled only while signed out, and sign-out only while signed in;
        // both suppliers are checked live.
        button(104, 260, 350, 29, ChamberClient.text("online.browser"), 18, () -> false,
                () -> !ChamberOnlineSettings.signedIn(),
                () -> page(new ChamberBrowserLoginScreen(this, ChamberOnlineSettings.get().address())));
        button(490, 260, 354, "online.profile", () -> openWebsite("account"));
        button(104, 314, 350, 29, ChamberClient.text("library.mine"), 18, () -> false, () -> true,
                () -> page(new ChamberHubScreen(this, true)));
        button(490, 314, 354, 29, ChamberClient.text("online.logout"), 18, () -> false, ChamberOnlineSettings::signedIn,
                () -> ChamberClient.work("online.connecting", () -> {
                    // forget sits in finally, so the local session is dropped even if the server
                    // logout throws; after success the widgets are rebuilt to show the signed-out
                    // state.
                    try {
                        ChamberOnlineSettings.api().logout();
                    } finally {
                        ChamberOnlineSettings.forget();
                    }
                    return true;
                }, v -> { clearWidgets(); build(); }));
        button(104, 432, 350, "back", this::onClose);
        button(490, 432, 354, "online.recover", () -> openWebsite("recover"));
    }

    private void openWebsite(String path) {
        try {
            // The path is resolved relative to the origin URI, replacing its last path segment.
            // Any failure, including a bad address, goes to ChamberClient.fail instead of
            // propagating.
            URI origin = ChamberCatalog.origin(ChamberOnlineSettings.get().address());
            Util.getPlatform().openUri(origin.resolve(path));
        } catch (Exception e) {
            ChamberClient.fail(e);
        }
    }

    @Override
    public void onClose() {
        go(() -> {
            minecraft.gui.setScreen(parent);
            // A catalog parent is refreshed because the sign-in state may have changed while this
            // page was open.
            if (parent instanceof ChamberCatalogScreen catalog) {
                catalog.refresh();
            }
        });
    }

    @Override
    protected void paint(GuiGraphicsExtractor graphics, int x, int y, float delta) {
        header(graphics, "online.account");
        ChamberCatalog.User user = ChamberOnlineSettings.get().user();
        // user() is read for its label only while signed in; otherwise the guest text is shown.
        label(graphics, ChamberOnlineSettings.signedIn() ? user.label()
                        : ChamberClient.text("online.guest").getString(),
                104, 176, 26, -1838602, 740);
        label(graphics, ChamberClient.text("account." + ChamberOnlineSettings.accountState()),
                104, 218, 17, -5126964, 740);
        back(graphics);
    }

    @Override
    public void tick() {
        super.tick();
        ChamberOnlineSettings.refreshAccount();
    }
}
