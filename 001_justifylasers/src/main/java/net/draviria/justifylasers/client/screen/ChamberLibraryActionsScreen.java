/*
 * Shows a grid of action buttons for one library item, adding only the actions that the item's
 * local copy and online entry allow. build places each button through action, which uses the
 * running count to fill two columns in order. Most actions first switch back to the hub screen and
 * then ask the hub to start, withdraw or remove the item. The header shows the item's manifest
 * title.
 */
package net.draviria.justifylasers.client.screen;

import net.draviria.justifylasers.chambers.ChamberCollection;
import net.draviria.justifylasers.client.ChamberClient;
import net.minecraft.client.gui.GuiGraphicsExtractor;

final class ChamberLibraryActionsScreen extends ChamberScreen {
    private final ChamberHubScreen hub;
    private final ChamberHubScreen.Item item;
    private int count;

    ChamberLibraryActionsScreen(final ChamberHubScreen hub, final ChamberHubScreen.Item item) {
        super(hub, ChamberClient.text("library.actions"));
        this.hub = hub;
        this.item = item;
    }

    /**
     * Slot i sets the position: i=0 goes to (100,190), i=1 to (487,190) and i=2 to (100,246). That
     * gives two 370-wide columns with rows 56 pixels apart.
     */
    private ChamberButton action(final String key, final Runnable run) {
        int i = count++;
        return button(100 + i % 2 * 387, 190 + i / 2 * 56, 370, 38, ChamberClient.text(key), 17, () -> false, () -> true, run).surface();
    }

    @Override
    protected void build() {
        // Reset so that a rebuild starts the grid at the first slot again instead of continuing
        // below the old buttons.
        count = 0;
        ChamberCollection.Chamber local = item.local();
        if (ChamberHubScreen.editable(item)) action("export", () -> {
            // The hub is shown again before the export starts, and the hub is also passed as the
            // screen to return to.
            minecraft.gui.setScreen(hub);
            ChamberClient.export(local.draft(), false, hub);
        });
        if (local != null && local.resume() != null)
            action("library.continue", () -> go(() -> ChamberClient.play(local.resume().entry(), hub, false)));
        // A run is offered when the local copy has a template or a draft, or when the online entry
        // is approved; the button reads "test" when a draft exists.
        if (local != null && (local.template() != null || local.draft() != null) || item.online() != null && item.online().approved())
            action(local != null && local.draft() != null ? "test" : "library.new_run", () -> {
                minecraft.gui.setScreen(hub);
                hub.start(item);
            });
        if (local != null && !local.saves().isEmpty())
            action("library.saves", () -> page(new ChamberSavesScreen(hub, local)));
        if (local != null && local.template() != null && local.draft() == null)
            action("library.edit_copy", () -> go(() -> ChamberClient.play(local.template(), hub, true)));
        if (item.online() != null) action("library.website", () -> hub.website(item));
        if (item.owned()) action("online.unpublish", () -> {
            minecraft.gui.setScreen(hub);
            hub.withdraw(item);
        });
        // Delete is offered only for items with a local copy, and the button is given the danger
        // style.
        if (local != null)
            action("library.delete_action", () -> {
                minecraft.gui.setScreen(hub);
                hub.remove(item);
            }).danger();
        // The back button sits at a fixed spot below the grid and is not counted in the two-column
        // layout.
        button(100, 466, 180, 27, ChamberClient.text("back"), 16, () -> false, () -> true, this::onClose).surface();
    }

    @Override
    protected void paint(GuiGraphicsExtractor c, int x, int y, float d) {
        ChamberLibraryUi.shell(c, "library.actions", item.manifest().title());
    }
}
