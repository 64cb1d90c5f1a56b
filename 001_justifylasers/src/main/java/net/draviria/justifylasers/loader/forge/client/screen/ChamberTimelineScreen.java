/*
 * Drives the chamber timeline menu, which runs its server-side work on the integrated singleplayer
 * server and hands results back to the client thread. The create button starts a
 * ChamberTimelineBuilder job on the server thread and stores it in job. tick() then polls that
 * job, copies its progress into ChamberClient, and rebuilds the widgets once it finishes. The
 * present, future and portal-gun buttons need ready(), meaning the runtime manifest already has
 * timeline settings. While ChamberClient.busy is set, the screen neither pauses the game nor
 * closes on Escape.
 */
package net.draviria.justifylasers.loader.forge.client.screen;

import net.draviria.justifylasers.loader.forge.chambers.ChamberRuntime;
import net.draviria.justifylasers.loader.forge.chambers.ChamberTimelineBuilder;
import net.draviria.justifylasers.loader.forge.client.ChamberClient;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

public final class ChamberTimelineScreen extends ChamberScreen {
    private ChamberTimelineBuilder.Job job;

    public ChamberTimelineScreen(Screen parent) {
        super(parent, ChamberClient.text("time.title"));
    }

    /**
     * Returns null outside singleplayer, where there is no integrated server, so ready() and every
     * action depending on it stay off.
     */
    private ChamberRuntime.State state() {
        return minecraft.getSingleplayerServer() == null ? null : ChamberRuntime.state(minecraft.getSingleplayerServer());
    }

    private boolean ready() {
        return state() != null && state().manifest != null && state().manifest.settings().timeline() != null;
    }

    protected void build() {
        // This condition is true only when no timeline exists yet and no job is pending, so a
        // second build cannot start on top of the first.
        button(104, 256, 744, 34, ChamberClient.text("time.create"), 19, () -> false, () -> !ready() && job == null, () -> {
            if (minecraft.player == null || minecraft.getSingleplayerServer() == null) return;
            java.util.UUID id = minecraft.player.getUUID();
            net.draviria.justifylasers.loader.forge.client.ChamberClient.busy = true;
            net.draviria.justifylasers.loader.forge.client.ChamberClient.progress = 0;
            // The player is looked up again on the server thread by UUID, because the client
            // player object is not the server's ServerPlayer.
            minecraft.getSingleplayerServer().execute(() -> {
                try {
                    ServerPlayer p = minecraft.getSingleplayerServer().getPlayerList().getPlayer(id);
                    ChamberTimelineBuilder.Job j = ChamberTimelineBuilder.start(p);
                    // The job is assigned back on the client thread so that tick() reads it on the
                    // same thread that writes it.
                    minecraft.execute(() -> job = j);
                } catch (Exception e) {
                    minecraft.execute(() -> {
                        net.draviria.justifylasers.loader.forge.client.ChamberClient.busy = false;
                        // Messages that already carry the "jtc." translation prefix are shown as
                        // they are; any other failure falls back to the generic failed key.
                        net.draviria.justifylasers.loader.forge.client.ChamberClient.status = Component.translatable(e.getMessage() != null && e.getMessage().startsWith("jtc.") ? e.getMessage() : "jtc.time.failed");
                    });
                }
            });
        });
        button(104, 307, 358, 34, ChamberClient.text("time.present"), 19, () -> false, this::ready, () -> visit(false));
        button(490, 307, 358, 34, ChamberClient.text("time.future"), 19, () -> false, this::ready, () -> visit(true));
        button(104, 358, 744, 34, ChamberClient.text("time.gun"), 19, () -> false, this::ready, () -> {
            java.util.UUID id = minecraft.player.getUUID();
            minecraft.getSingleplayerServer().execute(() -> {
                ServerPlayer p = minecraft.getSingleplayerServer().getPlayerList().getPlayer(id);
                // Outside creative mode nothing is granted, and the contains check keeps a player
                // from collecting a second gun.
                if (p == null || !p.isCreative()) return;
                if (!p.getInventory().contains(new ItemStack(net.draviria.justifylasers.loader.forge.registry.ModPortals.TRIPLE_PORTAL_GUN)))
                    p.getInventory().add(new ItemStack(net.draviria.justifylasers.loader.forge.registry.ModPortals.TRIPLE_PORTAL_GUN));
            });
        });
        button(104, 427, 744, 32, ChamberClient.text("back"), 18, () -> false, () -> job == null, this::onClose);
    }

    private void visit(boolean future) {
        java.util.UUID id = minecraft.player.getUUID();
        minecraft.getSingleplayerServer().execute(() -> {
            ServerPlayer p = minecraft.getSingleplayerServer().getPlayerList().getPlayer(id);
            if (p != null) ChamberTimelineBuilder.visit(p, future);
            // The screen is closed only after the server has run the visit, and menuActive is
            // cleared alongside it.
            minecraft.execute(() -> {
                net.draviria.justifylasers.loader.forge.client.ChamberClient.menuActive = false;
                minecraft.setScreen(null);
            });
        });
    }

    @Override
    public void tick() {
        super.tick();
        if (job != null) {
            net.draviria.justifylasers.loader.forge.client.ChamberClient.progress = job.progress;
            if (job.done) {
                net.draviria.justifylasers.loader.forge.client.ChamberClient.busy = false;
                // substring(4) drops the first four characters, the length of the "jtc." prefix
                // used on the failure path. The widgets are then rebuilt so that the button
                // conditions are evaluated again against the new state.
                net.draviria.justifylasers.loader.forge.client.ChamberClient.status = ChamberClient.text(job.error == null ? "time.created" : job.error.substring(4));
                job = null;
                clearWidgets();
                build();
            }
        }
    }

    @Override
    protected void paint(GuiGraphics c, int x, int y, float delta) {
        header(c, "time.title");
        paragraph(c, ChamberClient.text(ready() ? "time.ready" : "time.intro"), 115, 158, 715, 18, 0xFFC8D3D7);
        back(c);
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running while a job is busy, so the integrated server can go on advancing
        // the build.
        return !net.draviria.justifylasers.loader.forge.client.ChamberClient.busy;
    }

    public boolean shouldCloseOnEsc() {
        return !net.draviria.justifylasers.loader.forge.client.ChamberClient.busy;
    }
}
