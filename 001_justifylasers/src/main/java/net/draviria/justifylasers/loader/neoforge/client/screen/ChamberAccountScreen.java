/*
 * Account page of the online menu. It shows the signed-in user's label (or a guest label) and an
 * account-state line, and offers browser sign-in, the user's own library, logout, and profile and
 * recovery pages opened in the system browser. Button availability is passed as suppliers over
 * ChamberOnlineSettings.signedIn(). refreshAccount is called when widgets are built and on every
 * tick, so the painted state follows account changes.
 */
package net.draviria.justifylasers.loader.neoforge.client.screen;

import net.draviria.justifylasers.loader.neoforge.chambers.ChamberCatalog;
import net.draviria.justifylasers.loader.neoforge.client.ChamberClient;
import net.draviria.justifylasers.loader.neoforge.client.chambers.ChamberOnlineSettings;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.util.Util;

public final class ChamberAccountScreen extends ChamberScreen {
    public ChamberAccountScreen(Screen parent) {
        super(parent, ChamberClient.text("online.account"));
    }

    @Override
    protected void build() {
        ChamberOnlineSettings.refreshAccount();
        // Browser sign-in is available only while signed out; the selected supplier is always
        // false.
        button(104, 260, 350, 29, ChamberClient.text("online.browser"), 18, () -> false,
                () -> !ChamberOnlineSettings.signedIn(),
                () -> page(new ChamberBrowserLoginScreen(this, ChamberOnlineSettings.get().address())));
        // The short overload takes a text key; both website buttons resolve a path against the
        // origin of the configured address.
        button(490, 260, 354, "online.profile", () -> openWebsite("account"));
        button(104, 314, 350, 29, ChamberClient.text("library.mine"), 18, () -> false,
                () -> true, () -> page(new ChamberHubScreen(this, true)));
        button(490, 314, 354, 29, ChamberClient.text("online.logout"), 18, () -> false,
                ChamberOnlineSettings::signedIn,
                () -> ChamberClient.work("online.connecting", () -> {
                    // The finally block drops the local sign-in even when the remote logout call
                    // throws.
                    try {
                        ChamberOnlineSettings.api().logout();
                    } finally {
                        ChamberOnlineSettings.forget();
                    }
                    return true;
                }, value -> {
                    // The result value is ignored; clearing and rebuilding re-runs refreshAccount
                    // and re-evaluates the button layout for the new state.
                    clearWidgets();
                    build();
                }));
        button(104, 432, 350, "back", this::onClose);
        button(490, 432, 354, "online.recover", () -> openWebsite("recover"));
    }

    private void openWebsite(String path) {
        try {
            var origin = ChamberCatalog.origin(ChamberOnlineSettings.get().address());
            Util.getPlatform().openUri(origin.resolve(path));
        } catch (Exception e) {
            ChamberClient.fail(e);
        }
    }

    @Override
    public void onClose() {
        go(() -> {
            minecraft.gui.setScreen(parent);
            // A catalog parent is asked to refresh after it is shown again.
            if (parent instanceof ChamberCatalogScreen catalog) {
                catalog.refresh();
            }
        });
    }

    @Override
    protected void paint(GuiGraphicsExtractor graphics, int x, int y, float delta) {
        header(graphics, "online.account");
        var user = ChamberOnlineSettings.get().user();
        label(graphics, ChamberOnlineSettings.signedIn() ? user.label()
                : ChamberClient.text("online.guest").getString(), 104, 176, 26, 0xFFE3F1F6, 740);
        // The text key is "account." followed by whatever accountState() returns.
        label(graphics, ChamberClient.text("account." + ChamberOnlineSettings.accountState()),
                104, 218, 17, 0xFFB1C4CC, 740);
        back(graphics);
    }

    @Override
    public void tick() {
        super.tick();
        ChamberOnlineSettings.refreshAccount();
    }
}
