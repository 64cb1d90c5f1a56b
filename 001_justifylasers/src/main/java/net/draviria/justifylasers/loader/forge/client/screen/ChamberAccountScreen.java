/*
 * Account page for the online chamber service, showing the user's label or a guest text plus an
 * account-state message. It offers browser sign-in, the profile and recovery web pages, the user's
 * own library and sign-out. The account is refreshed when widgets are built and on every tick, and
 * sign-out runs as background work that rebuilds the widgets when it finishes.
 */
package net.draviria.justifylasers.loader.forge.client.screen;

import java.net.URI;

import net.draviria.justifylasers.loader.forge.chambers.ChamberCatalog;
import net.draviria.justifylasers.loader.forge.client.ChamberClient;
import net.draviria.justifylasers.loader.forge.client.chambers.ChamberOnlineSettings;
import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;

public final class ChamberAccountScreen extends ChamberScreen {
	public ChamberAccountScreen(Screen parent) {
		super(parent, ChamberClient.text("online.account"));
	}

	@Override
	protected void build() {
		ChamberOnlineSettings.refreshAccount();
		// The predicate before the action is !signedIn() here and signedIn() for sign-out, so the
		// two buttons use opposite conditions.
		button(
				104,
				260,
				350,
				29,
				ChamberClient.text("online.browser"),
				18,
				() -> false,
				() -> !ChamberOnlineSettings.signedIn(),
				() -> page(new ChamberBrowserLoginScreen(this, ChamberOnlineSettings.get().address())));
		button(490, 260, 354, "online.profile", () -> openWebsite("account"));
		button(104, 314, 350, 29, ChamberClient.text("library.mine"), 18, () -> false, () -> true,
				() -> page(new ChamberHubScreen(this, true)));
		button(
				490,
				314,
				354,
				29,
				ChamberClient.text("online.logout"),
				18,
				() -> false,
				ChamberOnlineSettings::signedIn,
				() -> ChamberClient.work("online.connecting", () -> {
					// forget() runs even if the server logout throws, so local sign-in data is
					// dropped either way; true is returned only when no exception escapes.
					try {
						ChamberOnlineSettings.api().logout();
					} finally {
						ChamberOnlineSettings.forget();
					}
					return true;
				}, signedOut -> {
					// The widgets are rebuilt so the buttons reflect the signed-out state.
					clearWidgets();
					build();
				}));
		button(104, 432, 350, "back", this::onClose);
		button(490, 432, 354, "online.recover", () -> openWebsite("recover"));
	}

	private void openWebsite(String path) {
		try {
			// URI.resolve replaces the origin's last path segment unless it ends with a slash; any
			// failure goes to ChamberClient.fail.
			URI origin = ChamberCatalog.origin(ChamberOnlineSettings.get().address());
			Util.getPlatform().openUri(origin.resolve(path));
		} catch (Exception e) {
			ChamberClient.fail(e);
		}
	}

	@Override
	public void onClose() {
		go(() -> {
			minecraft.setScreen(parent);
            // Returning to the catalog refreshes it so it reflects any sign-in change.
            if (parent instanceof ChamberCatalogScreen catalog)
				catalog.refresh();
		});
	}

	@Override
    protected void paint(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
		header(graphics, "online.account");
		// user.label() is read only when signedIn() is true.
		ChamberCatalog.User user = ChamberOnlineSettings.get().user();
		label(
				graphics,
				ChamberOnlineSettings.signedIn() ? user.label() : ChamberClient.text("online.guest").getString(),
				104,
				176,
				26,
				0xffe3f1f6,
				740);
		// Message key is "account." followed by the current account state.
		label(
				graphics,
				ChamberClient.text("account." + ChamberOnlineSettings.accountState()),
				104,
				218,
				17,
				0xffb1c4cc,
				740);
		back(graphics);
	}

	@Override
	public void tick() {
		super.tick();
		// Refreshing each tick keeps the painted labels in step with the current account.
		ChamberOnlineSettings.refreshAccount();
	}
}
