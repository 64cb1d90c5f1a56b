/*
 * A singleplayer screen that creates a chamber timeline, then lets the player visit its present or
 * future side or take a triple portal gun. The create action calls ChamberTimelineBuilder.start on
 * the integrated server thread and hands the returned Job back to the client thread. tick then
 * polls that job's progress until it reports done. The visit and gun buttons only work once the
 * state's manifest settings have a timeline, and each one runs its player action on the server
 * thread.
 */
package net.draviria.justifylasers.client.screen;

import java.util.UUID;

import net.draviria.justifylasers.chambers.ChamberRuntime;
import net.draviria.justifylasers.chambers.ChamberTimelineBuilder;
import net.draviria.justifylasers.client.ChamberClient;
import net.draviria.justifylasers.registry.ModPortals;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

public final class ChamberTimelineScreen extends ChamberScreen {
    /**
     * Only read and written on the client thread. It stays non-null while a timeline build runs,
     * and tick clears it once the build reports done.
     */
    private ChamberTimelineBuilder.Job job;

    public ChamberTimelineScreen(Screen parent) {
        super(parent, ChamberClient.text("time.title"));
    }

    /**
     * Returns null when there is no integrated server, for example on a multiplayer connection.
     * When that happens, ready is false.
     */
    private ChamberRuntime.State state() {
        return minecraft.getSingleplayerServer() == null ? null : ChamberRuntime.state(minecraft.getSingleplayerServer());
    }

    private boolean ready() {
        return state() != null && state().manifest != null && state().manifest.settings().timeline() != null;
    }

    @Override
    protected void build() {
        // Clickable only while no timeline exists and no build is in progress, so the button
        // cannot start a second build.
        button(104, 256, 744, 34, ChamberClient.text("time.create"), 19, () -> false,
                () -> !ready() && job == null, () -> {
                    if (minecraft.player == null || minecraft.getSingleplayerServer() == null) return;
                    UUID id = minecraft.player.getUUID();
                    ChamberClient.busy = true;
                    ChamberClient.progress = 0;
                    // The ServerPlayer is looked up by UUID inside the server task because it
                    // belongs to the server thread. Both the outcome and any failure are posted
                    // back with minecraft.execute, so job and the ChamberClient fields are only
                    // changed on the client thread.
                    minecraft.getSingleplayerServer().execute(() -> {
                        try {
                            ServerPlayer p = minecraft.getSingleplayerServer().getPlayerList().getPlayer(id);
                            ChamberTimelineBuilder.Job result = ChamberTimelineBuilder.start(p);
                            minecraft.execute(() -> job = result);
                        } catch (Exception e) {
                            minecraft.execute(() -> {
                                ChamberClient.busy = false;
                                // An exception message starting with "jtc." is shown as a
                                // translation key. Any other message, or a null one, falls back to
                                // "jtc.time.failed".
                                ChamberClient.status = Component.translatable(e.getMessage() != null && e.getMessage().startsWith("jtc.") ? e.getMessage() : "jtc.time.failed");
                            });
                        }
                    });
                });
        button(104, 307, 358, 34, ChamberClient.text("time.present"), 19, () -> false, this::ready, () -> visit(false));
        button(490, 307, 358, 34, ChamberClient.text("time.future"), 19, () -> false, this::ready, () -> visit(true));
        button(104, 358, 744, 34, ChamberClient.text("time.gun"), 19, () -> false, this::ready, () -> {
            UUID id = minecraft.player.getUUID();
            minecraft.getSingleplayerServer().execute(() -> {
                ServerPlayer p = minecraft.getSingleplayerServer().getPlayerList().getPlayer(id);
                // Only creative players get the gun, and a second one is not added while the
                // inventory already contains it.
                if (p == null || !p.isCreative()) return;
                if (!p.getInventory().contains(new ItemStack(ModPortals.TRIPLE_PORTAL_GUN))) {
                    p.getInventory().add(new ItemStack(ModPortals.TRIPLE_PORTAL_GUN));
                }
            });
        });
        button(104, 427, 744, 32, ChamberClient.text("back"), 18, () -> false, () -> job == null, this::onClose);
    }

    private void visit(boolean future) {
        UUID id = minecraft.player.getUUID();
        minecraft.getSingleplayerServer().execute(() -> {
            ServerPlayer p = minecraft.getSingleplayerServer().getPlayerList().getPlayer(id);
            if (p != null) ChamberTimelineBuilder.visit(p, future);
            // The screen closes and the menu flag is cleared even when the player lookup returned
            // null.
            minecraft.execute(() -> {
                ChamberClient.menuActive = false;
                minecraft.gui.setScreen(null);
            });
        });
    }

    @Override
    public void tick() {
        super.tick();
        if (job == null) return;
        ChamberClient.progress = job.progress;
        if (job.done) {
            ChamberClient.busy = false;
            // Drops the first four characters of the error so it can be passed to
            // ChamberClient.text. For example, "jtc.time.x" becomes "time.x".
            ChamberClient.status = ChamberClient.text(job.error == null ? "time.created" : job.error.substring(4));
            job = null;
            // Rebuilds the widgets once the job is cleared, so the buttons that depend on job and
            // ready are recreated in their new state.
            clearWidgets();
            build();
        }
    }

    @Override
    protected void paint(GuiGraphicsExtractor c, int x, int y, float delta) {
        header(c, "time.title");
        paragraph(c, ChamberClient.text(ready() ? "time.ready" : "time.intro"), 115, 158, 715, 18, 0xFFC8D3D7);
        back(c);
    }

    @Override
    public boolean isPauseScreen() {
        // Not pausing while busy keeps the integrated server ticking, because that server is what
        // advances the build job.
        return !ChamberClient.busy;
    }

    @Override
    public boolean shouldCloseOnEsc() {
        // Esc cannot close the screen while a build is in progress.
        return !ChamberClient.busy;
    }
}
