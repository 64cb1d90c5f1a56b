/*
 * Shows a grid of action buttons for one library item, choosing which actions appear from the
 * item's local copy and its online entry. build adds buttons in reading order through action,
 * which takes the next grid slot from the count field, so count must be reset at the start of
 * every build. Most actions first return to the hub screen and then call a hub or client method
 * with the item. The header shows the item's manifest title.
 */
package net.draviria.justifylasers.loader.forge.client.screen;

import net.draviria.justifylasers.loader.forge.chambers.ChamberCollection;
import net.draviria.justifylasers.loader.forge.client.ChamberClient;
import net.minecraft.client.gui.GuiGraphics;

final class ChamberLibraryActionsScreen extends ChamberScreen {
    private final ChamberHubScreen hub;
    private final ChamberHubScreen.Item item;
    private int count;

    ChamberLibraryActionsScreen(ChamberHubScreen hub, ChamberHubScreen.Item item) {
        super(hub, ChamberClient.text("library.actions"));
        this.hub = hub;
        this.item = item;
    }

    /**
     * Lays buttons out in two columns of 370 by 38: slot 0 sits at (100,190), slot 1 at (487,190),
     * slot 2 at (100,246), and each later pair moves down 56 pixels. It returns the surface-styled
     * button so a caller can restyle it further.
     */
    private ChamberButton action(String key, Runnable run) {
        int index = count++;
        return button(100 + (index % 2) * 387, 190 + (index / 2) * 56, 370, 38,
                ChamberClient.text(key), 17, () -> false, () -> true, run).surface();
    }

    @Override
    protected void build() {
        // Resetting here makes a rebuild start again at the top-left slot. Without it, buttons
        // would drift further down the grid on every rebuild.
        count = 0;
        ChamberCollection.Chamber local = item.local();
        // The export action returns to the hub before exporting, and it passes the hub to the
        // export call.
        if (ChamberHubScreen.editable(item)) action("export", () -> {
            minecraft.setScreen(hub);
            ChamberClient.export(local.draft(), false, hub);
        });
        if (local != null && local.resume() != null)
            action("library.continue", () -> go(() -> ChamberClient.play(local.resume().entry(), hub, false)));
        // A new run is offered when there is a local template or draft, or when the online entry
        // is approved. When a draft exists, the same button is labelled as a test instead.
        if (local != null && (local.template() != null || local.draft() != null)
                || item.online() != null && item.online().approved())
            action(local != null && local.draft() != null ? "test" : "library.new_run", () -> {
                minecraft.setScreen(hub);
                hub.start(item);
            });
        if (local != null && !local.saves().isEmpty())
            action("library.saves", () -> page(new ChamberSavesScreen(hub, local)));
        // Editing a copy is offered only for a template that has no draft yet. Its play call
        // passes true where the continue action passes false.
        if (local != null && local.template() != null && local.draft() == null)
            action("library.edit_copy", () -> go(() -> ChamberClient.play(local.template(), hub, true)));
        if (item.online() != null) action("library.website", () -> hub.website(item));
        if (item.owned()) action("online.unpublish", () -> {
            minecraft.setScreen(hub);
            hub.withdraw(item);
        });
        // Delete appears only for items with a local copy and is styled as a danger button.
        if (local != null) action("library.delete_action", () -> {
            minecraft.setScreen(hub);
            hub.remove(item);
        }).danger();
        // The back button has a fixed position outside the grid, so it does not move with the
        // number of actions added.
        button(100, 466, 180, 27, ChamberClient.text("back"), 16, () -> false, () -> true, this::onClose).surface();
    }

    @Override
    protected void paint(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        ChamberLibraryUi.shell(graphics, "library.actions", item.manifest().title());
    }
}
