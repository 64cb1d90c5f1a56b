/*
 * Offers the optional GPU physics package for this system and downloads it in the background on
 * request. The constructor reads the package for this platform, which is null when unsupported,
 * and marks the screen done if the package is already installed. install runs the download on a
 * worker thread, publishes progress through the volatile downloaded field, and hands completion or
 * failure back to the client thread with minecraft.execute. Closing or removing the screen raises
 * the cancelled flag that the download is given, and closing also saves the "don't show" choice
 * before returning to the parent screen.
 */
package net.draviria.justifylasers.loader.neoforge.client.screen;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;

import net.draviria.justifylasers.loader.neoforge.JustifyLasers;
import net.draviria.justifylasers.loader.neoforge.client.ClientSettings;
import net.draviria.justifylasers.loader.neoforge.client.render.GuiColors;
import net.draviria.justifylasers.loader.neoforge.physics.PhysxGpuPackage;
import net.draviria.justifylasers.loader.neoforge.platform.Platform;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public final class PhysxGpuInstallScreen extends Screen {
    private final Screen parent;
    private final PhysxGpuPackage.Package pkg = PhysxGpuPackage.current();
    private final AtomicBoolean cancelled = new AtomicBoolean();
    private volatile long downloaded;
    private CompletableFuture<?> transfer;
    private boolean done, failed, dontShow;
    private int left, top, panelWidth;

    public PhysxGpuInstallScreen(Screen parent) {
        super(t("title"));
        this.parent = parent;
        dontShow = ClientSettings.get().hidePhysxGpuOffer;
        done = PhysxGpuPackage.installed(Platform.configDirectory(), pkg);
    }

    private static Component t(String key, Object... args) {
        return Component.translatable("gui.justifylasers.physx_install." + key, args);
    }

    /**
     * A transfer exists only after install ran with a non-null package, so running() being true
     * also means pkg is set.
     */
    private boolean running() { return transfer != null && !transfer.isDone(); }

    Component chamberDescription() { return t(pkg == null ? "unsupported" : "description"); }

    /**
     * Progress is a percentage capped at 100: 26,214,400 of 104,857,600 bytes shows 25. Size is
     * whole MiB, so 52,428,800 bytes shows 50.
     */
    Component chamberStatus() { return done ? t("restart") : failed ? t("failed")
            : running() ? t("progress", Math.min(100L, downloaded * 100L / pkg.bytes()))
            : t("size", pkg == null ? 0L : Math.round(pkg.bytes() / 1048576.0)); }

    @Override
    protected void init() {
        // The panel is up to 360 wide, keeps 8 pixels free on each side in narrow windows, and
        // stays at least 4 pixels from the top.
        panelWidth = Math.min(360, width - 16);
        left = (width - panelWidth) / 2;
        top = Math.max(4, (height - 218) / 2);
        // The checkbox is locked during a download and saves the preference as soon as it is
        // toggled.
        addRenderableWidget(new TechTextButton(left + 14, top + 140, 18, 18,
                () -> Component.literal(dontShow ? "X" : ""), () -> dontShow, () -> !running(), () -> {
                    dontShow = !dontShow;
                    ClientSettings.get().hidePhysxGpuOffer = dontShow;
                    ClientSettings.save();
                }));
        // The primary button installs and, after success, closes; it is disabled when the system
        // is unsupported or a download is running.
        addRenderableWidget(new TechTextButton(left + 14, top + 176, (panelWidth - 34) / 2, 24,
                () -> t(done ? "done" : running() ? "installing" : "install"), () -> false,
                () -> pkg != null && !running(), () -> {
                    if (done) onClose();
                    else install();
                }));
        // The secondary button always closes the screen, which also cancels a running download.
        addRenderableWidget(new TechTextButton(left + 20 + (panelWidth - 34) / 2, top + 176,
                (panelWidth - 34) / 2, 24, () -> t(running() ? "cancel" : done ? "close" : "decline"),
                () -> false, () -> true, this::onClose));
    }

    private void install() {
        if (running() || pkg == null) return;
        failed = false;
        downloaded = 0;
        // Reset so that a retry after a cancel is not stopped at once by the old flag.
        cancelled.set(false);
        transfer = CompletableFuture.runAsync(() -> {
            try {
                PhysxGpuPackage.download(Platform.configDirectory(), pkg, n -> downloaded = n, cancelled::get);
                // State changes are made on the client thread, where rendering reads them.
                minecraft.execute(() -> {
                    done = true;
                    failed = false;
                });
            } catch (Exception e) {
                // Exceptions raised after a cancel request are neither logged nor reported as a
                // failure.
                if (!cancelled.get()) {
                    JustifyLasers.LOGGER.warn("Optional GPU package installation failed", e);
                    minecraft.execute(() -> failed = true);
                }
            }
        });
    }

    public void onClose() {
        cancelled.set(true);
        ClientSettings.get().hidePhysxGpuOffer = dontShow;
        ClientSettings.save();
        minecraft.gui.setScreen(parent);
    }

    @Override
    public void removed() { if (running()) cancelled.set(true); }

    @Override
    public boolean isPauseScreen() { return false; }

    public void extractBackground(GuiGraphicsExtractor c) { c.fill(0, 0, width, height, 0x88050810); }

    public void extractBackground(GuiGraphicsExtractor c, int x, int y, float delta) { extractBackground(c); }

    @Override
    public void extractRenderState(GuiGraphicsExtractor c, int mx, int my, float delta) {
        extractBackground(c);
        c.fill(left, top, left + panelWidth, top + 218, 0xFA071520);
        PoweredLaserEmitterScreen.panel(c, left, top, panelWidth, 218, false);
        c.centeredText(font, title, left + panelWidth / 2, top + 13, 0xFFD6EDF4);
        Component text = t(pkg == null ? "unsupported" : "description");
        int y = top + 37;
        // The description wraps to the panel width minus 14-pixel margins on each side, with 11
        // pixels per line.
        for (FormattedCharSequence line : font.split(text, panelWidth - 28)) {
            c.text(font, line, left + 14, y, 0xFFA5C9D6);
            y += 11;
        }
        // The status text turns orange after a failure.
        c.text(font, done ? t("restart") : failed ? t("failed")
                : running() ? t("progress", Math.min(100L, downloaded * 100L / pkg.bytes()))
                : t("size", pkg == null ? 0L : Math.round(pkg.bytes() / 1048576.0)),
                left + 14, top + 119, GuiColors.text(failed ? 0xFFA080 : 0x68EFF8));
        // This label sits just right of the 18-pixel checkbox at left + 14.
        c.text(font, t("never"), left + 39, top + 145, 0xFFD6EDF4);
        // Widgets are drawn last so they appear over the panel.
        super.extractRenderState(c, mx, my, delta);
    }
}
