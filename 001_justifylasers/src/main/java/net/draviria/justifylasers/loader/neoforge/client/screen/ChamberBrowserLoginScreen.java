/*
 * Runs a device-code sign-in against one server. It requests a grant in the background, shows the
 * grant's user code and a countdown, opens the verification page, and polls until the server
 * returns a session, a final status or the grant expires. Grant and poll requests run on a shared
 * two-thread pool, and their results are handed back with Minecraft.execute, so the screen's
 * fields are updated on the client thread. The closed flag, set in removed, makes late results
 * cancel the grant or revoke the session instead of keeping it. A successful poll stores the
 * session in ChamberOnlineSettings and closes the screen.
 */
package net.draviria.justifylasers.loader.neoforge.client.screen;

import java.net.URI;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.draviria.justifylasers.loader.neoforge.chambers.ChamberCatalog;
import net.draviria.justifylasers.loader.neoforge.client.ChamberClient;
import net.draviria.justifylasers.loader.neoforge.client.chambers.ChamberOnlineSettings;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Util;

public final class ChamberBrowserLoginScreen extends ChamberScreen {
    /**
     * Shared by every instance; daemon threads do not keep the JVM alive at exit, and at most two
     * requests run at once.
     */
    private static final ExecutorService IO = Executors.newFixedThreadPool(2, r -> {
        var thread = new Thread(r, "Justify browser login");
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
    /**
     * nextPoll is a System.nanoTime deadline and interval is in seconds, since both begin and tick
     * multiply it by 1_000_000_000 to convert.
     */
    private long nextPoll;
    private long interval;
    /**
     * Translation key shown under the code; paint resolves it through ChamberClient.text on every
     * frame.
     */
    private String state = "online.device.preparing";

    public ChamberBrowserLoginScreen(Screen parent, String server) {
        this(parent, server, true);
    }

    public ChamberBrowserLoginScreen(Screen parent, String server, boolean autoOpen) {
        super(parent, ChamberClient.text("online.browser"));
        this.server = server;
        this.autoOpen = autoOpen;
    }

    @Override
    protected void build() {
        // Open and copy need a pending grant; retry is offered only after a final state and while
        // no request is running.
        button(104, 328, 350, 29, ChamberClient.text("online.device.open"), 18, () -> false, () -> grant != null && !finished, this::openBrowser);
        button(490, 328, 354, 29, ChamberClient.text("online.device.copy"), 18, () -> false, () -> grant != null && !finished, () -> minecraft.keyboardHandler.setClipboard(grant.userCode()));
        button(104, 377, 350, 29, ChamberClient.text("online.device.retry"), 18, () -> false, () -> finished && !inFlight, this::begin);
        button(104, 432, 350, "back", this::onClose);
        // The started flag makes only the first build start a login; the grant fields survive
        // later rebuilds.
        if (!started) {
            started = true;
            begin();
        }
    }

    private void begin() {
        // Retrying releases the old grant on the server before asking for a new one.
        if (grant != null) {
            cancel(api, grant);
        }
        finished = false;
        // inFlight stays true until the grant arrives, which keeps tick from polling and keeps the
        // retry button disabled.
        inFlight = true;
        grant = null;
        state = "online.device.preparing";
        ChamberClient.status = Component.empty();
        IO.execute(() -> {
            try {
                var service = new ChamberCatalog(server, "");
                var value = service.beginDeviceLogin();
                Minecraft.getInstance().execute(() -> {
                    // The player left while the request ran, so the new grant is cancelled rather
                    // than kept.
                    if (closed) {
                        cancel(service, value);
                        return;
                    }
                    api = service;
                    grant = value;
                    inFlight = false;
                    state = "online.device.waiting";
                    interval = value.interval();
                    // The first poll waits one full interval; an interval of 5 puts the deadline
                    // 5_000_000_000 ns ahead.
                    nextPoll = System.nanoTime() + interval * 1_000_000_000L;
                    if (autoOpen) {
                        openBrowser();
                    }
                });
            } catch (Exception e) {
                Minecraft.getInstance().execute(() -> fail(e));
            }
        });
    }

    private void openBrowser() {
        if (grant != null && !finished) {
            Util.getPlatform().openUri(URI.create(grant.verificationUri() + "#code=" + grant.userCode()));
        }
    }

    private void fail(Exception e) {
        inFlight = false;
        // inFlight is cleared before this check, so a closed screen is never left with a request
        // marked as running.
        if (closed) {
            return;
        }
        finished = true;
        state = "online.device.failed";
        ChamberClient.fail(e);
    }

    @Override
    public void tick() {
        super.tick();
        if (closed || grant == null || inFlight || finished) {
            return;
        }
        // expires is in epoch seconds, so the millisecond clock is divided by 1000 before
        // comparing.
        if (grant.expires() <= System.currentTimeMillis() / 1000) {
            finished = true;
            state = "online.device.expired";
            return;
        }
        if (System.nanoTime() < nextPoll) {
            return;
        }
        // Set before dispatching, so the following ticks return early until this poll's result has
        // been applied.
        inFlight = true;
        // Local copies let the background poll keep using this grant even if begin replaces the
        // fields in the meantime.
        var service = api;
        var value = grant;
        IO.execute(() -> {
            try {
                var response = service.pollDeviceLogin(value);
                Minecraft.getInstance().execute(() -> {
                    inFlight = false;
                    if (response.session() != null) {
                        // discard the session if the screen closed or the configured server changed meanwhile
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
                            // The session could not be stored, so it is logged out on the server
                            // before the error is reported.
                            revoke(response.session());
                            fail(e);
                        }
                        return;
                    }
                    if (closed) {
                        return;
                    }
                    // Only denied and expired end the flow, giving state online.device.denied or
                    // online.device.expired; any other status keeps waiting.
                    finished = response.status().equals("denied") || response.status().equals("expired");
                    state = finished ? "online.device." + response.status() : "online.device.waiting";
                    // slow_down lengthens every later wait; for example, 5 seconds becomes 10.
                    if (response.status().equals("slow_down")) {
                        interval += 5;
                    }
                    nextPoll = System.nanoTime() + interval * 1_000_000_000L;
                });
            } catch (Exception e) {
                Minecraft.getInstance().execute(() -> fail(e));
            }
        });
    }

    /**
     * Logs the session out with its own token in the background, and any error is dropped.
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

    @Override
    public void removed() {
        // Set first, so results still on their way are discarded by the closed checks in begin and
        // tick.
        closed = true;
        if (grant != null) {
            cancel(api, grant);
        }
        super.removed();
    }

    @Override
    protected void paint(GuiGraphicsExtractor c, int mx, int my, float delta) {
        header(c, "online.browser");
        label(c, server, 104, 163, 17, -5_131_849, 740);
        label(c, grant == null ? "---- ----" : grant.userCode(), 104, 208, 46, -3_675_662, 730);
        label(c, ChamberClient.text(state), 104, 279, 17, -5_131_849, 730);
        if (grant != null && !finished) {
            // Remaining seconds, floored at zero, shown as m:ss; 125 seconds left prints 2:05.
            long left = Math.max(0, grant.expires() - System.currentTimeMillis() / 1000);
            label(c, String.format(Locale.ROOT, "%d:%02d", left / 60, left % 60), 739, 225, 19, -5_131_849, 95);
        }
        back(c);
    }
}
