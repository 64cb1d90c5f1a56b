/*
 * Builds the chamber author menu for the singleplayer world: each build reads the chamber state
 * from the integrated server, decides whether editing is allowed, and lays out either the main
 * page or a details page. Switching pages clears and rebuilds every widget. The players, pickup
 * and drop values and the two text fields are kept on the screen, so unsaved edits survive the
 * switch. The details page only collects values for its save action, and paint draws the labels
 * that match the page being shown.
 */
package net.draviria.justifylasers.loader.forge.client.screen;

import net.draviria.justifylasers.loader.forge.chambers.ChamberManifest;
import net.draviria.justifylasers.loader.forge.chambers.ChamberRuntime;
import net.draviria.justifylasers.loader.forge.client.ChamberClient;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.server.IntegratedServer;

public final class ChamberAuthorScreen extends ChamberScreen {
    private ChamberManifest manifest;
    private boolean draft;
    private boolean details;
    private boolean pickup;
    private boolean drop;
    private boolean initialized;
    private int players;
    private ChamberField name;
    private ChamberField description;

    public ChamberAuthorScreen(Screen parent) { super(parent, ChamberClient.text("author_title")); }

    private void action(int x, int y, String key, boolean allowed, Runnable run) {
        button(x, y, 358, 32, ChamberClient.text(key), 18, () -> false, () -> allowed, run);
    }

    private void rebuild() {
        clearWidgets();
        build();
    }

    @Override protected void build() {
        IntegratedServer server = minecraft.getSingleplayerServer();
        ChamberRuntime.State state = server == null ? null : ChamberRuntime.state(server);
        manifest = state == null ? null : state.manifest;
        // Editing needs a loaded manifest, a chamber that is not running, a creative-mode player
        // and ChamberClient.editable. Each draft-gated button below captures this value as it was
        // at build time.
        draft = manifest != null && !state.run && minecraft.player != null && minecraft.player.isCreative() && ChamberClient.editable(manifest);
        // Players, pickup and drop are seeded from the manifest once. While no manifest exists,
        // initialized stays false, so players is reset to 1 on every build until one appears.
        if (!initialized) players = manifest == null ? 1 : manifest.players();
        if (!initialized && manifest != null) {
            initialized = true;
            pickup = manifest.inventoryRules().allowPickup();
            drop = manifest.inventoryRules().allowDrop();
        }
        if (details) {
            // Reuses the text already typed into the previous field widgets, so leaving and
            // reopening details keeps edits. Only the first opening reads the manifest title and
            // description, or an empty string when there is no manifest.
            String a = name == null ? manifest == null ? "" : manifest.title() : name.getValue();
            String d = description == null ? manifest == null ? "" : manifest.description() : description.getValue();
            name = field(241, 153, 605, a, 80, draft);
            description = field(241, 227, 605, d, 2000, draft);
            // Toggles locally between 1 and 2 players. The label is a supplier, so it shows the
            // new count without a rebuild.
            addRenderableWidget(new ChamberButton(104, 271, 358, 32, () -> ChamberClient.text("players", players), 18, () -> false, () -> draft && !ChamberClient.busy, () -> players = players == 1 ? 2 : 1));
            // Sends the field texts together with the locally toggled players, pickup and drop
            // values. Until this runs, those toggles change nothing outside the screen.
            action(490, 271, "save", draft, () -> ChamberClient.details(name.getValue(), description.getValue(), players, pickup, drop));
            action(104, 315, "add_checkpoint", draft, () -> ChamberClient.mark(2));
            action(490, 315, "clear_checkpoints", draft, () -> ChamberClient.mark(3));
            addRenderableWidget(new ChamberButton(104, 353, 358, 32, () -> ChamberClient.text(pickup ? "inventory.pickup_allowed" : "inventory.pickup_blocked"), 18, () -> false, () -> draft && !ChamberClient.busy, () -> pickup = !pickup));
            addRenderableWidget(new ChamberButton(490, 353, 358, 32, () -> ChamberClient.text(drop ? "inventory.drop_allowed" : "inventory.drop_blocked"), 18, () -> false, () -> draft && !ChamberClient.busy, () -> drop = !drop));
            action(104, 390, "back", true, () -> { details = false; rebuild(); });
            action(490, 390, "music.title", draft, () -> page(new ChamberMusicScreen(this, manifest.settings().music())));
        } else {
            action(104, 225, "author.build", draft, () -> go(() -> { ChamberClient.menuActive = false; minecraft.setScreen(null); }));
            action(490, 225, "author.details", draft, () -> { details = true; rebuild(); });
            action(104, 274, "spawn", draft, () -> ChamberClient.mark(0));
            action(490, 274, "finish", draft, () -> ChamberClient.mark(1));
            // Short-circuits on draft, which is false whenever manifest is null, so finish() is
            // only read when a manifest is present.
            action(104, 323, "test_save", draft && manifest.finish() != null, () -> go(() -> ChamberClient.leave(true)));
            // A non-null manifest can only come from a non-null server, so isPublished is never
            // called on null. The button turns off once the world is published.
            action(490, 323, "coop", manifest != null && !server.isPublished(), () -> page(new ChamberCoopScreen(this)));
            action(104, 372, "time.title", draft, () -> page(new ChamberTimelineScreen(this)));
            action(104, 431, "return_library", manifest != null, () -> go(() -> ChamberClient.leave(false)));
            action(490, 431, "back", true, this::onClose);
        }
    }

    @Override protected void paint(GuiGraphics g, int mx, int my, float partial) {
        header(g, "author_title");
        // Row labels sit at y 158, 195 and 232, 37 pixels apart, beside the name field, the author
        // line and the description field.
        if (details) for (int i = 0; i < 3; i++) label(g, ChamberClient.text(new String[]{"name", "author", "description"}[i]), 115, 158 + i * 37, 17, -4867390, 119);
        if (details && manifest != null) label(g, ChamberClient.author(manifest), 249, 198, 17, -1184275, 588);
        else if (manifest != null) {
            label(g, manifest.title(), 115, 156, 24, -1184275, 715);
            label(g, ChamberClient.text("author.start_ready"), 115, 193, 16, -4599337, 330);
            label(g, ChamberClient.text(manifest.finish() == null ? "author.finish_missing" : "author.finish_ready"), 501, 193, 16, manifest.finish() == null ? -1062773 : -4599337, 330);
            if (draft) paragraph(g, ChamberClient.text("author.marker_help"), 501, 372, 330, 14, -4867390);
        }
        back(g);
    }
}
