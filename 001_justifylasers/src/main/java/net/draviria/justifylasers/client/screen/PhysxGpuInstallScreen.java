/*
 * Offers an optional download of a GPU package with a description, a status line, a
 * don't-show-again toggle and install and close buttons, then returns to the parent screen. The
 * download runs through CompletableFuture.runAsync: progress is written to the volatile downloaded
 * from that thread, while success and failure are handed back through minecraft.execute so done
 * and failed change only on the client thread. Cancellation works by a flag that download polls
 * through a supplier; closing or removing the screen sets it. The opt-out choice goes into
 * ClientSettings and is saved on each toggle and again on close.
 */
package net.draviria.justifylasers.client.screen;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;

import net.draviria.justifylasers.JustifyLasers;
import net.draviria.justifylasers.client.ClientSettings;
import net.draviria.justifylasers.client.render.GuiColors;
import net.draviria.justifylasers.physics.PhysxGpuPackage;
import net.draviria.justifylasers.platform.Platform;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/** Optional GPU-package installation page. */
public final class PhysxGpuInstallScreen extends Screen {
    private final Screen parent;
    /**
     * May be null; a null package disables the install button and selects the "unsupported" text.
     */
    private final PhysxGpuPackage.Package pkg = PhysxGpuPackage.current();
    private final AtomicBoolean cancelled = new AtomicBoolean();
    /**
     * Volatile because the download thread writes it while rendering reads it.
     */
    private volatile long downloaded;
    private CompletableFuture<?> transfer;
    private boolean done;
    private boolean failed;
    private boolean dontShow;
    private int left;
    private int top;
    private int panelWidth;

    public PhysxGpuInstallScreen(Screen parent) {
        super(t("title")); this.parent = parent;
        dontShow = ClientSettings.get().hidePhysxGpuOffer;
        // Starts as done when the package is already installed, so the main button closes instead
        // of installing.
        done = PhysxGpuPackage.installed(Platform.configDirectory(), pkg);
    }

    private static Component t(String key, Object... args) {
        return Component.translatable("gui.justifylasers.physx_install." + key, args);
    }

    /**
     * True from install until the future completes, whether it succeeds, fails or is cancelled.
     */
    private boolean running() { return transfer != null && !transfer.isDone(); }

    Component chamberDescription() {
        return t(pkg == null ? "unsupported" : "description");
    }

    Component chamberStatus() {
        // Priority is done, then failed, then running, then size. Progress is capped at 100, e.g.
        // 30 MB of 60 MB gives 50; size is shown in MiB, rounded.
        return done ? t("restart") : failed ? t("failed")
                : running() ? t("progress", Math.min(100L, downloaded * 100L / pkg.bytes()))
                : t("size", pkg == null ? 0L : Math.round(pkg.bytes() / (1024.0 * 1024.0)));
    }

    @Override
    protected void init() {
        // Panel is at most 360 wide with an 8-pixel margin in narrow windows, centred
        // horizontally, 218 tall, and at least 4 pixels from the top.
        panelWidth = Math.min(360, width - 16);
        left = (width - panelWidth) / 2;
        top = Math.max(4, (height - 218) / 2);
        addRenderableWidget(new TechTextButton(left + 14, top + 140, 18, 18,
                () -> Component.literal(dontShow ? "X" : ""), () -> dontShow, () -> !running(), () -> {
                    dontShow = !dontShow;
                    ClientSettings.get().hidePhysxGpuOffer = dontShow;
                    ClientSettings.save();
                }));
        // Two buttons of width (panelWidth - 34) / 2 with a 6-pixel gap; the second starts at 20 +
        // that width. The first installs, or closes once done.
        addRenderableWidget(new TechTextButton(left + 14, top + 176, (panelWidth - 34) / 2, 24,
                () -> t(done ? "done" : running() ? "installing" : "install"), () -> false,
                () -> pkg != null && !running(), () -> { if (done) onClose(); else install(); }));
        addRenderableWidget(new TechTextButton(left + 20 + (panelWidth - 34) / 2, top + 176,
                (panelWidth - 34) / 2, 24, () -> t(running() ? "cancel" : done ? "close" : "decline"),
                () -> false, () -> true, this::onClose));
    }

    private void install() {
        // Repeat clicks during a transfer are ignored; the resets below let a failed install be
        // retried.
        if (running() || pkg == null) return;
        failed = false; downloaded = 0; cancelled.set(false);
        transfer = CompletableFuture.runAsync(() -> {
            try {
                PhysxGpuPackage.download(Platform.configDirectory(), pkg, n -> downloaded = n,
                        cancelled::get);
                minecraft.execute(() -> { done = true; failed = false; });
            } catch (Exception e) {
                // Exceptions after cancellation are neither logged nor marked failed, so closing
                // mid-download shows no error.
                if (!cancelled.get()) {
                    JustifyLasers.LOGGER.warn("Optional GPU package installation failed", e);
                    minecraft.execute(() -> failed = true);
                }
            }
        });
    }

    @Override
    public void onClose() {
        // Sets the flag even when nothing is running; install clears it before the next transfer.
        cancelled.set(true);
        ClientSettings.get().hidePhysxGpuOffer = dontShow;
        ClientSettings.save();
        minecraft.gui.setScreen(parent);
    }

    @Override
    public void removed() { if (running()) cancelled.set(true); }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    public void extractBackground(GuiGraphicsExtractor context) { context.fill(0, 0, width, height, 0x88050810); }

    @Override
    public void extractBackground(GuiGraphicsExtractor context, int x, int y, float delta) { extractBackground(context); }

    @Override
    public void extractRenderState(GuiGraphicsExtractor context, int mx, int my, float delta) {
        extractBackground(context); context.fill(left, top, left + panelWidth, top + 218, 0xFA071520);
        PoweredLaserEmitterScreen.panel(context, left, top, panelWidth, 218, false);
        context.centeredText(font, title, left + panelWidth / 2, top + 13, 0xFFD6EDF4);
        Component text = t(pkg == null ? "unsupported" : "description");
        int y = top + 37;
        // Description wraps to panelWidth - 28 at 11 pixels per line from top + 37; the widgets
        // are drawn last, over the panel.
        for (FormattedCharSequence line : font.split(text, panelWidth - 28)) {
            context.text(font, line, left + 14, y, 0xFFA5C9D6); y += 11;
        }
        Component status = done ? t("restart") : failed ? t("failed")
                : running() ? t("progress", Math.min(100L, downloaded * 100L / pkg.bytes()))
                : t("size", pkg == null ? 0L : Math.round(pkg.bytes() / (1024.0 * 1024.0)));
        context.text(font, status, left + 14, top + 119, GuiColors.text(failed ? 0xFFA080 : 0x68EFF8));
        context.text(font, t("never"), left + 39, top + 145, 0xFFD6EDF4);
        super.extractRenderState(context, mx, my, delta);
    }
}
