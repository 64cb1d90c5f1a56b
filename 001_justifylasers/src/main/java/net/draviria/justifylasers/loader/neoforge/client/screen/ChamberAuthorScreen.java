/*
 * Author menu for the chamber loaded in the integrated server. A main view offers marker and
 * navigation actions, and a details view edits the title, description, player count and inventory
 * rules. Switching views flips details and rebuilds every widget. The edited players, pickup and
 * drop values live in fields so they survive rebuilds, and the text fields are recreated from
 * their previous contents. Editing actions are enabled only while draft holds, and draft is
 * recomputed on every build.
 */
package net.draviria.justifylasers.loader.neoforge.client.screen;

import net.draviria.justifylasers.loader.neoforge.chambers.ChamberManifest;
import net.draviria.justifylasers.loader.neoforge.chambers.ChamberRuntime;
import net.draviria.justifylasers.loader.neoforge.client.ChamberClient;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.server.IntegratedServer;

public final class ChamberAuthorScreen extends ChamberScreen {
    /**
     * Null when there is no singleplayer server or no chamber state for it.
     */
    private ChamberManifest manifest;
    private boolean draft;
    private boolean details;
    private boolean pickup;
    private boolean drop;
    /**
     * Guards the one-time seeding of pickup and drop from the manifest, so later rebuilds keep the
     * user's toggles.
     */
    private boolean initialized;
    private int players;
    private ChamberField name;
    private ChamberField description;

    public ChamberAuthorScreen(Screen parent) {
        super(parent, ChamberClient.text("author_title"));
    }

    private void action(int x, int y, String key, boolean allowed, Runnable run) {
        button(x, y, 358, 32, ChamberClient.text(key), 18, () -> false, () -> allowed, run);
    }

    private void rebuild() {
        clearWidgets();
        build();
    }

    @Override
    protected void build() {
        IntegratedServer server = minecraft.getSingleplayerServer();
        var state = server == null ? null : ChamberRuntime.state(server);
        manifest = state == null ? null : state.manifest;
        // Draft requires a manifest, a state whose run flag is false, a creative-mode player and
        // an editable manifest.
        draft = manifest != null && !state.run && minecraft.player != null
                && minecraft.player.isCreative() && ChamberClient.editable(manifest);

        // Until a manifest is first seen, players is re-seeded on each build (1 without a
        // manifest); after that, the user's choice is kept.
        if (!initialized) {
            players = manifest == null ? 1 : manifest.players();
        }
        if (!initialized && manifest != null) {
            initialized = true;
            pickup = manifest.inventoryRules().allowPickup();
            drop = manifest.inventoryRules().allowDrop();
        }

        if (details) {
            // Text comes from the existing field if there is one, so unsaved edits survive a
            // rebuild; otherwise from the manifest, otherwise empty.
            var nameValue = name == null ? manifest == null ? "" : manifest.title() : name.getValue();
            var descriptionValue = description == null ? manifest == null ? "" : manifest.description()
                    : description.getValue();
            // Length limits are 80 for the title and 2000 for the description; both fields are
            // editable only in draft.
            name = field(241, 153, 605, nameValue, 80, draft);
            description = field(241, 227, 605, descriptionValue, 2000, draft);
            // Pressing cycles 2 to 1 and anything else to 2, so a manifest value of 3 becomes 2 on
            // the first press.
            addRenderableWidget(new ChamberButton(104, 271, 358, 32,
                    () -> ChamberClient.text("players", players), 18, () -> false,
                    () -> draft && !ChamberClient.busy,
                    () -> players = players == 1 ? 2 : 1));
            // Saves the current field text together with the in-memory players, pickup and drop
            // values.
            action(490, 271, "save", draft, () ->
                    ChamberClient.details(name.getValue(), description.getValue(), players, pickup,
                            drop));
            action(104, 315, "add_checkpoint", draft, () -> ChamberClient.mark(2));
            action(490, 315, "clear_checkpoints", draft, () -> ChamberClient.mark(3));
            addRenderableWidget(new ChamberButton(104, 353, 358, 32,
                    () -> ChamberClient.text(pickup ? "inventory.pickup_allowed"
                            : "inventory.pickup_blocked"), 18, () -> false,
                    () -> draft && !ChamberClient.busy, () -> pickup = !pickup));
            addRenderableWidget(new ChamberButton(490, 353, 358, 32,
                    () -> ChamberClient.text(drop ? "inventory.drop_allowed"
                            : "inventory.drop_blocked"), 18, () -> false,
                    () -> draft && !ChamberClient.busy, () -> drop = !drop));
            // Back in the details view only returns to the main view; it does not close the
            // screen.
            action(104, 390, "back", true, () -> {
                details = false;
                rebuild();
            });
            action(490, 390, "music.title", draft, () ->
                    page(new ChamberMusicScreen(this, manifest.settings().music())));
        } else {
            // Leaves the menu entirely by clearing menuActive and closing the screen, so the
            // author can build in the world.
            action(104, 225, "author.build", draft, () -> go(() -> {
                ChamberClient.menuActive = false;
                minecraft.gui.setScreen(null);
            }));
            action(490, 225, "author.details", draft, () -> {
                details = true;
                rebuild();
            });
            action(104, 274, "spawn", draft, () -> ChamberClient.mark(0));
            action(490, 274, "finish", draft, () -> ChamberClient.mark(1));
            // When manifest is null, draft is false and && short-circuits before manifest.finish()
            // is evaluated.
            action(104, 323, "test_save", draft && manifest.finish() != null, () ->
                    go(() -> ChamberClient.leave(true)));
            // A non-null manifest implies a non-null server, so isPublished() is never called on
            // null.
            action(490, 323, "coop", manifest != null && !server.isPublished(), () ->
                    page(new ChamberCoopScreen(this)));
            action(104, 372, "time.title", draft, () -> page(new ChamberTimelineScreen(this)));
            action(104, 431, "return_library", manifest != null, () -> go(() ->
                    ChamberClient.leave(false)));
            action(490, 431, "back", true, this::onClose);
        }
    }

    @Override
    protected void paint(GuiGraphicsExtractor graphics, int x, int y, float delta) {
        header(graphics, "author_title");
        if (details) {
            // Three labels spaced 37 px apart at y 158, 195 and 232; the middle (author) row is a
            // read-only label drawn below rather than a field.
            var labels = new String[]{"name", "author", "description"};
            for (var i = 0; i < labels.length; i++) {
                label(graphics, ChamberClient.text(labels[i]), 115, 158 + i * 37, 17, 0xFFB5BAC2, 119);
            }
        }
        if (details && manifest != null) {
            label(graphics, ChamberClient.author(manifest), 249, 198, 17, 0xFFEDEDED, 588);
        } else if (manifest != null) {
            label(graphics, manifest.title(), 115, 156, 24, 0xFFEDEDED, 715);
            label(graphics, ChamberClient.text("author.start_ready"), 115, 193, 16, 0xFFB9D1D7, 330);
            // A missing finish is shown with the warning text and its own colour.
            label(graphics, ChamberClient.text(manifest.finish() == null
                            ? "author.finish_missing" : "author.finish_ready"), 501, 193, 16,
                    manifest.finish() == null ? 0xFFEFC88B : 0xFFB9D1D7, 330);
            if (draft) {
                paragraph(graphics, ChamberClient.text("author.marker_help"), 501, 372, 330, 14,
                        0xFFB5BAC2);
            }
        }
        back(graphics);
    }
}
