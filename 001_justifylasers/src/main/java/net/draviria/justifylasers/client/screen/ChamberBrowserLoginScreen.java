/*
 * Runs a device-code sign-in against one server address. The first build call starts a grant
 * request on a background pool, and the result is handed back through
 * Minecraft.getInstance().execute, so every field changes on the client thread. tick then polls at
 * the server's interval until a session arrives or the grant is denied or expires. The session is
 * then stored and the screen closes. removed() sets closed, and any callback that finishes after
 * that cancels its grant or revokes its session instead of applying it.
 */
package net.draviria.justifylasers.client.screen;

import java.net.URI;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.draviria.justifylasers.chambers.ChamberCatalog;
import net.draviria.justifylasers.client.ChamberClient;
import net.draviria.justifylasers.client.chambers.ChamberOnlineSettings;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Util;

public final class ChamberBrowserLoginScreen extends ChamberScreen {
    /**
     * Static and shared by every instance; the threads are daemons, so a pending network call does
     * not keep the game process alive on exit.
     */
    private static final ExecutorService IO = Executors.newFixedThreadPool(2, r -> {
        Thread t = new Thread(r, "Justify browser login");
        t.setDaemon(true);
        return t;
    });
    private final String server;
    private final boolean autoOpen;
    private ChamberCatalog api;
    private ChamberCatalog.DeviceGrant grant;
    /**
     * started makes only the first build call begin a login; inFlight stops tick from starting a
     * poll while a request is still pending.
     */
    private boolean started, closed, inFlight, finished;
    /**
     * nextPoll is in System.nanoTime units, while interval is in whole seconds.
     */
    private long nextPoll, interval;
    private String state = "online.device.preparing";
    public ChamberBrowserLoginScreen(Screen parent, String server) {
        this(parent, server, true);
    }
    public ChamberBrowserLoginScreen(Screen parent, String server, boolean autoOpen) {
        super(parent, ChamberClient.text("online.browser"));
        this.server = server;
        this.autoOpen = autoOpen;
    }
    @Override protected void build() {
        // Open and copy are enabled only while a grant is live; retry only once the login has
        // finished with no request pending.
        button(104, 328, 350, 29, ChamberClient.text("online.device.open"), 18, () -> false, () -> grant != null && !finished, this::openBrowser);
        button(490, 328, 354, 29, ChamberClient.text("online.device.copy"), 18, () -> false, () -> grant != null && !finished, () -> minecraft.keyboardHandler.setClipboard(grant.userCode()));
        button(104, 377, 350, 29, ChamberClient.text("online.device.retry"), 18, () -> false, () -> finished && !inFlight, this::begin);
        button(104, 432, 350, "back", this::onClose);
        if (!started) {
            started = true;
            begin();
        }
    }
    private void begin() {
        // On retry the old grant is cancelled on the server before a new one is requested.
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
                    // If the screen closed while the request ran, the fresh grant is cancelled and
                    // not stored.
                    if (closed) {
                        cancel(service, value);
                        return;
                    }
                    api = service;
                    grant = value;
                    inFlight = false;
                    state = "online.device.waiting";
                    interval = value.interval();
                    // Converts seconds to nanoseconds, so an interval of 5 schedules the first
                    // poll 5,000,000,000 ns from now.
                    nextPoll = System.nanoTime() + interval * 1_000_000_000L;
                    if (autoOpen) openBrowser();
                });
            } catch (Exception e) {
                Minecraft.getInstance().execute(() -> fail(e));
            }
        });
    }
    private void openBrowser() {
        // The user code goes in the URI fragment after #code=, alongside the plain verification
        // address.
        if (grant != null && !finished) Util.getPlatform().openUri(URI.create(grant.verificationUri() + "#code=" + grant.userCode()));
    }
    private void fail(Exception e) {
        inFlight = false;
        // inFlight is cleared even when closed; only the visible failure state is skipped.
        if (closed) return;
        finished = true;
        state = "online.device.failed";
        ChamberClient.fail(e);
    }
    @Override public void tick() {
        super.tick();
        if (closed || grant == null || inFlight || finished) return;
        // expires is compared in epoch seconds, so the millisecond clock is divided by 1000 first.
        if (grant.expires() <= System.currentTimeMillis() / 1000) {
            finished = true;
            state = "online.device.expired";
            return;
        }
        if (System.nanoTime() < nextPoll) return;
        inFlight = true;
        // Copies the fields into locals so this poll keeps using its own grant even if begin later
        // replaces them.
        ChamberCatalog service = api;
        ChamberCatalog.DeviceGrant value = grant;
        IO.execute(() -> {
            try {
                ChamberCatalog.DevicePoll response = service.pollDeviceLogin(value);
                Minecraft.getInstance().execute(() -> {
                    inFlight = false;
                    if (response.session() != null) {
                        // A session that arrives after closing, or after the configured address
                        // has moved to another server, is logged out rather than saved.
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
                            // If storing the session throws, the server session is revoked so it
                            // is not left active.
                            revoke(response.session());
                            fail(e);
                        }
                    } else if (!closed) {
                        // Only "denied" and "expired" end the login. "slow_down" adds 5 s to the
                        // interval for this and every later poll, so an interval of 5 becomes 10.
                        finished = response.status().equals("denied") || response.status().equals("expired");
                        // Ending statuses map to keys such as online.device.denied; any other
                        // status keeps the waiting text.
                        state = finished ? "online.device." + response.status() : "online.device.waiting";
                        if (response.status().equals("slow_down")) interval += 5;
                        nextPoll = System.nanoTime() + interval * 1_000_000_000L;
                    }
                });
            } catch (Exception e) {
                Minecraft.getInstance().execute(() -> fail(e));
            }
        });
    }
    /**
     * Logs out with a catalog built from the session's own token; errors are dropped because
     * nothing waits on the result.
     */
    private void revoke(ChamberCatalog.Session session) {
        IO.execute(() -> {
            try {
                new ChamberCatalog(server, session.token()).logout();
            } catch (Exception ignored) {
            }
        });
    }
    private static void cancel(ChamberCatalog service, ChamberCatalog.DeviceGrant value) {
        IO.execute(() -> {
            try {
                service.cancelDeviceLogin(value);
            } catch (Exception ignored) {
            }
        });
    }
    /**
     * closed is set before cancelling so callbacks already queued see it and discard their
     * results.
     */
    @Override public void removed() {
        closed = true;
        if (grant != null) cancel(api, grant);
        super.removed();
    }
    @Override protected void paint(GuiGraphicsExtractor c, int mx, int my, float delta) {
        header(c, "online.browser");
        label(c, server, 104, 163, 17, 0xFFB1B1B7, 740);
        label(c, grant == null ? "---- ----" : grant.userCode(), 104, 208, 46, 0xFFC7E9F2, 730);
        label(c, ChamberClient.text(state), 104, 279, 17, 0xFFB1B1B7, 730);
        if (grant != null && !finished) {
            // Remaining seconds are clamped at 0 and shown as minutes and seconds, so 125 left
            // prints 2:05.
            long left = Math.max(0, grant.expires() - System.currentTimeMillis() / 1000);
            label(c, String.format(Locale.ROOT, "%d:%02d", left / 60, left % 60), 739, 225, 19, 0xFFB1B1B7, 95);
        }
        back(c);
    }
}
