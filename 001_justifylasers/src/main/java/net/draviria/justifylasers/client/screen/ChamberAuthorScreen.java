/*
 * Lets the author of the chamber loaded in the singleplayer server place markers, edit details and
 * leave. build produces one of two layouts chosen by details, and rebuild switches between them by
 * clearing and recreating every widget. Editing is allowed only in draft mode, which each build
 * recomputes: a manifest exists, the chamber is not running, the player is in creative and
 * ChamberClient.editable accepts it. Player count and inventory toggles live on the screen across
 * rebuilds and reach the chamber only when save passes them to ChamberClient.details.
 */
package net.draviria.justifylasers.client.screen;

import net.draviria.justifylasers.chambers.ChamberManifest;
import net.draviria.justifylasers.chambers.ChamberRuntime;
import net.draviria.justifylasers.client.ChamberClient;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.server.IntegratedServer;

public final class ChamberAuthorScreen extends ChamberScreen {
    private ChamberManifest manifest;
    private boolean draft;
    private boolean details;
    private boolean pickup;
    private boolean drop;
    /**
     * Set once a manifest has been seen, so later rebuilds keep unsaved toggles instead of
     * reloading them.
     */
    private boolean initialized;
    private int players;
    private ChamberField name;
    private ChamberField description;

    public ChamberAuthorScreen(Screen parent) {
        super(parent, ChamberClient.text("author_title"));
    }

    private void action(int x, int y, String key, boolean allowed, Runnable run) {
        // allowed is captured at build time, so these buttons change enabled state only on
        // rebuild; the toggle buttons below also check busy live.
        button(x, y, 358, 32, ChamberClient.text(key), 18, () -> false, () -> allowed, run);
    }

    private void rebuild() {
        clearWidgets();
        build();
    }

    @Override
    protected void build() {
        IntegratedServer server = minecraft.getSingleplayerServer();
        ChamberRuntime.State state = server == null ? null : ChamberRuntime.state(server);
        manifest = state == null ? null : state.manifest;
        draft = manifest != null && !state.run && minecraft.player != null
                && minecraft.player.isCreative() && ChamberClient.editable(manifest);
        // Until a manifest appears, each build resets players to 1; the first build with a
        // manifest copies its values and locks them in.
        if (!initialized) {
            players = manifest == null ? 1 : manifest.players();
        }
        if (!initialized && manifest != null) {
            initialized = true;
            pickup = manifest.inventoryRules().allowPickup();
            drop = manifest.inventoryRules().allowDrop();
        }

        if (details) {
            // Fields are recreated on every build but seeded from the previous field's text when
            // one exists, so typed text survives a rebuild; only the first time is the text taken
            // from the manifest.
            String nameText = name == null
                    ? manifest == null ? "" : manifest.title()
                    : name.getValue();
            String descriptionText = description == null
                    ? manifest == null ? "" : manifest.description()
                    : description.getValue();
            name = field(241, 153, 605, nameText, 80, draft);
            description = field(241, 227, 605, descriptionText, 2_000, draft);
            addRenderableWidget(new ChamberButton(
                    104, 271, 358, 32,
                    () -> ChamberClient.text("players", players),
                    18,
                    () -> false,
                    () -> draft && !ChamberClient.busy,
                    () -> players = players == 1 ? 2 : 1));
            action(490, 271, "save", draft, () -> ChamberClient.details(
                    name.getValue(), description.getValue(), players, pickup, drop));
            // The mark codes pair with the button keys: 0 spawn, 1 finish, 2 add checkpoint, 3
            // clear checkpoints.
            action(104, 315, "add_checkpoint", draft, () -> ChamberClient.mark(2));
            action(490, 315, "clear_checkpoints", draft, () -> ChamberClient.mark(3));
            addRenderableWidget(new ChamberButton(
                    104, 353, 358, 32,
                    () -> ChamberClient.text(pickup
                            ? "inventory.pickup_allowed" : "inventory.pickup_blocked"),
                    18,
                    () -> false,
                    () -> draft && !ChamberClient.busy,
                    () -> pickup = !pickup));
            addRenderableWidget(new ChamberButton(
                    490, 353, 358, 32,
                    () -> ChamberClient.text(drop
                            ? "inventory.drop_allowed" : "inventory.drop_blocked"),
                    18,
                    () -> false,
                    () -> draft && !ChamberClient.busy,
                    () -> drop = !drop));
            action(104, 390, "back", true, () -> {
                details = false;
                rebuild();
            });
            action(490, 390, "music.title", draft,
                    () -> page(new ChamberMusicScreen(this, manifest.settings().music())));
        } else {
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
            // Test-and-save also needs a finish marker; draft is checked first, so manifest is
            // non-null when finish() is read.
            action(104, 323, "test_save", draft && manifest.finish() != null,
                    () -> go(() -> ChamberClient.leave(true)));
            // Co-op needs a loaded chamber on a server not yet published; a non-null manifest
            // implies a non-null server.
            action(490, 323, "coop", manifest != null && !server.isPublished(),
                    () -> page(new ChamberCoopScreen(this)));
            action(104, 372, "time.title", draft,
                    () -> page(new ChamberTimelineScreen(this)));
            action(104, 431, "return_library", manifest != null,
                    () -> go(() -> ChamberClient.leave(false)));
            action(490, 431, "back", true, this::onClose);
        }
    }

    @Override
    protected void paint(GuiGraphicsExtractor graphics, int x, int y, float delta) {
        header(graphics, "author_title");
        if (details) {
            // Row labels sit 37 px apart at 158, 195 and 232, beside the name field, the author
            // line and the description field.
            for (int i = 0; i < 3; i++) {
                label(graphics, ChamberClient.text(
                                new String[]{"name", "author", "description"}[i]),
                        115, 158 + i * 37, 17, -4867390, 119);
            }
        }
        if (details && manifest != null) {
            // The author is drawn as a label rather than a field, so it cannot be edited here.
            label(graphics, ChamberClient.author(manifest), 249, 198, 17,
                    -1184275, 588);
        } else if (manifest != null) {
            label(graphics, manifest.title(), 115, 156, 24, -1184275, 715);
            label(graphics, ChamberClient.text("author.start_ready"), 115, 193, 16, -4599337, 330);
            // Both the text and the colour depend on whether a finish marker exists.
            label(graphics, ChamberClient.text(manifest.finish() == null
                            ? "author.finish_missing" : "author.finish_ready"),
                    501, 193, 16, manifest.finish() == null ? -1062773 : -4599337, 330);
            if (draft) {
                paragraph(graphics, ChamberClient.text("author.marker_help"),
                        501, 372, 330, 14, -4867390);
            }
        }
        back(graphics);
    }
}
