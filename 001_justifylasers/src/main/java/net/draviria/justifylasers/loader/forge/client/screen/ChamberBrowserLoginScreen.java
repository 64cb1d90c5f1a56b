/*
 * Signs the player in to an online chamber server with a device-code flow. begin asks the server
 * for a grant that holds a user code and a verification address. tick then polls at the grant's
 * interval until a session arrives, the request is denied or the grant expires, and the session is
 * stored through ChamberOnlineSettings. Network calls run on a small daemon pool, and each result
 * is handed back to the client thread with Minecraft.execute, so screen fields are only changed
 * there. The closed flag, set in removed, makes late results cancel their grant or revoke their
 * session instead of applying them.
 */
package net.draviria.justifylasers.loader.forge.client.screen;

import java.net.URI;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.draviria.justifylasers.loader.forge.chambers.ChamberCatalog;
import net.draviria.justifylasers.loader.forge.client.ChamberClient;
import net.draviria.justifylasers.loader.forge.client.chambers.ChamberOnlineSettings;
import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class ChamberBrowserLoginScreen extends ChamberScreen {
    /**
     * Uses two daemon threads, so pending requests never keep the game process alive on exit.
     */
    private static final ExecutorService IO = Executors.newFixedThreadPool(2, runnable -> {
        Thread thread = new Thread(runnable, "Justify browser login");
        thread.setDaemon(true);
        return thread;
    });

    private final String server;
    private final boolean autoOpen;
    private ChamberCatalog api;
    private ChamberCatalog.DeviceGrant grant;
    private boolean started;
    private boolean closed;
    private boolean inFlight;
    private boolean finished;
    private long nextPoll;
    private long interval;
    private String state = "online.device.preparing";

    public ChamberBrowserLoginScreen(Screen parent, String server) { this(parent, server, true); }

    public ChamberBrowserLoginScreen(Screen parent, String server, boolean autoOpen) {
        super(parent, ChamberClient.text("online.browser"));
        this.server = server;
        this.autoOpen = autoOpen;
    }

    @Override protected void build() {
        button(104, 328, 350, 29, ChamberClient.text("online.device.open"), 18, () -> false, () -> grant != null && !finished, this::openBrowser);
        button(490, 328, 354, 29, ChamberClient.text("online.device.copy"), 18, () -> false, () -> grant != null && !finished, () -> minecraft.keyboardHandler.setClipboard(grant.userCode()));
        // Retry is offered only after a failure, denial or expiry, and only while no request is
        // running.
        button(104, 377, 350, 29, ChamberClient.text("online.device.retry"), 18, () -> false, () -> finished && !inFlight, this::begin);
        button(104, 432, 350, "back", this::onClose);
        if (!started) {
            started = true;
            begin();
        }
    }

    private void begin() {
        // Cancels the previous grant on the server before discarding it, so a retry does not leave
        // the old grant open.
        if (grant != null) cancel(api, grant);
        finished = false;
        inFlight = true;
        grant = null;
        state = "online.device.preparing";
        ChamberClient.status = Component.empty();
        IO.execute(() -> {
            try {
                ChamberCatalog service = new ChamberCatalog(server, "");
                ChamberCatalog.DeviceGrant value = service.beginDeviceLogin();
                Minecraft.getInstance().execute(() -> {
                    // The screen may have closed while the request was out. In that case the fresh
                    // grant is cancelled rather than kept.
                    if (closed) {
                        cancel(service, value);
                        return;
                    }
                    api = service;
                    grant = value;
                    inFlight = false;
                    state = "online.device.waiting";
                    interval = value.interval();
                    // interval is in seconds while nextPoll uses nanoTime. For example, 5 s sets a
                    // deadline 5_000_000_000 ns ahead.
                    nextPoll = System.nanoTime() + interval * 1_000_000_000L;
                    if (autoOpen) openBrowser();
                });
            } catch (Exception e) {
                Minecraft.getInstance().execute(() -> fail(e));
            }
        });
    }

    private void openBrowser() {
        if (grant != null && !finished) Util.getPlatform().openUri(URI.create(grant.verificationUri() + "#code=" + grant.userCode()));
    }

    private void fail(Exception e) {
        // Clears inFlight before the closed check. A screen that is already closed records no
        // failure state.
        inFlight = false;
        if (closed) return;
        finished = true;
        state = "online.device.failed";
        ChamberClient.fail(e);
    }

    @Override public void tick() {
        super.tick();
        // inFlight keeps one poll active at a time, so the next tick never overlaps a slow poll.
        if (closed || grant == null || inFlight || finished) return;
        // expires is compared in whole seconds of wall-clock time, whereas the spacing between
        // polls uses the monotonic nanoTime.
        if (grant.expires() <= System.currentTimeMillis() / 1000) {
            finished = true;
            state = "online.device.expired";
            return;
        }
        if (System.nanoTime() < nextPoll) return;
        inFlight = true;
        ChamberCatalog service = api;
        ChamberCatalog.DeviceGrant value = grant;
        IO.execute(() -> {
            try {
                ChamberCatalog.DevicePoll response = service.pollDeviceLogin(value);
                Minecraft.getInstance().execute(() -> {
                    inFlight = false;
                    if (response.session() != null) {
                        // A session that arrives after close, or after the configured server
                        // address has changed, is logged out instead of stored.
                        if (closed || !ChamberOnlineSettings.get().address().equals(server)) {
                            revoke(response.session());
                            return;
                        }
                        try {
                            ChamberOnlineSettings.session(response.session());
                            finished = true;
                            ChamberClient.status = ChamberClient.text("online.signed_in", response.session().user().name());
                            onClose();
                        } catch (Exception e) {
                            // If storing the session throws, the session is logged out so it is
                            // not left active on the server.
                            revoke(response.session());
                            fail(e);
                        }
                    } else if (!closed) {
                        // denied and expired end polling and pick the matching message key, such
                        // as online.device.denied. Any other status keeps waiting.
                        finished = response.status().equals("denied") || response.status().equals("expired");
                        state = finished ? "online.device." + response.status() : "online.device.waiting";
                        // slow_down adds 5 s to the interval for this and every later poll, for
                        // example 5 → 10 s.
                        if (response.status().equals("slow_down")) interval += 5;
                        nextPoll = System.nanoTime() + interval * 1_000_000_000L;
                    }
                });
            } catch (Exception e) {
                Minecraft.getInstance().execute(() -> fail(e));
            }
        });
    }

    private void revoke(ChamberCatalog.Session session) {
        IO.execute(() -> {
            try { new ChamberCatalog(server, session.token()).logout(); } catch (Exception ignored) {}
        });
    }

    private static void cancel(ChamberCatalog service, ChamberCatalog.DeviceGrant value) {
        IO.execute(() -> { try { service.cancelDeviceLogin(value); } catch (Exception ignored) {} });
    }

    /**
     * Sets closed first, so callbacks already queued on the client thread ignore this screen.
     */
    @Override public void removed() { closed = true; if (grant != null) cancel(api, grant); super.removed(); }

    @Override protected void paint(GuiGraphics g, int mx, int my, float partial) {
        header(g, "online.browser");
        label(g, server, 104, 163, 17, 0xFFB1B1B7, 740);
        label(g, grant == null ? "---- ----" : grant.userCode(), 104, 208, 46, 0xFFC7E9F2, 730);
        label(g, ChamberClient.text(state), 104, 279, 17, 0xFFB1B1B7, 730);
        if (grant != null && !finished) {
            // Clamped at zero. For example, 125 seconds left shows as 2:05.
            long left = Math.max(0, grant.expires() - System.currentTimeMillis() / 1000);
            label(g, String.format(Locale.ROOT, "%d:%02d", left / 60, left % 60), 739, 225, 19, 0xFFB1B1B7, 95);
        }
        back(g);
    }
}
