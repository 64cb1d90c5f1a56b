/*
 * Offers a download of an optional package for the current system, running it on a background
 * thread while the client thread draws progress. The worker writes the byte count into a volatile
 * field, polls an atomic cancel flag, and hands success or failure back through minecraft.execute,
 * so done and failed change only on the client thread. Closing sets the cancel flag, saves the
 * don't-show choice and returns to the parent screen; removal by any other route also cancels a
 * running download.
 */
package net.draviria.justifylasers.loader.forge.client.screen;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;

import net.draviria.justifylasers.loader.forge.JustifyLasers;
import net.draviria.justifylasers.loader.forge.client.ClientSettings;
import net.draviria.justifylasers.loader.forge.physics.PhysxGpuPackage;
import net.draviria.justifylasers.loader.forge.platform.Platform;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public final class PhysxGpuInstallScreen extends Screen {
    private final Screen parent;
    /**
     * Null when no package fits; install then refuses to start and the unsupported text shows.
     */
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
        // If the package is already installed, the screen opens in its finished state.
        done = PhysxGpuPackage.installed(Platform.configDirectory(), pkg);
    }

    private static Component t(String key, Object... args) {
        return Component.translatable("gui.justifylasers.physx_install." + key, args);
    }

    private boolean running() {
        return transfer != null && !transfer.isDone();
    }

    @Override protected void init() {
        // The panel is at most 360 wide, keeps 8 pixels spare per side on narrow windows, and is
        // centred on its 218-pixel height but never starts above y 4.
        panelWidth = Math.min(360, width - 16);
        left = (width - panelWidth) / 2;
        top = Math.max(4, (height - 218) / 2);
        addRenderableWidget(new TechTextButton(left + 14, top + 140, 18, 18,
                () -> Component.literal(dontShow ? "X" : ""), () -> dontShow, () -> !running(), () -> {
            dontShow = !dontShow;
            ClientSettings.get().hidePhysxGpuOffer = dontShow;
            ClientSettings.save();
        }));
        addRenderableWidget(new TechTextButton(left + 14, top + 176, (panelWidth - 34) / 2, 24,
                () -> t(done ? "done" : running() ? "installing" : "install"),
                () -> false, () -> pkg != null && !running(), () -> {
            if (done) {
                onClose();
            } else {
                install();
            }
        }));
        addRenderableWidget(new TechTextButton(left + 20 + (panelWidth - 34) / 2, top + 176, (panelWidth - 34) / 2, 24,
                () -> t(running() ? "cancel" : done ? "close" : "decline"), () -> false, () -> true, this::onClose));
    }

    private void install() {
        if (running() || pkg == null) return;
        failed = false;
        downloaded = 0L;
        cancelled.set(false);
        // runAsync runs on the common pool, so the worker changes screen flags only through
        // minecraft.execute.
        transfer = CompletableFuture.runAsync(() -> {
            try {
                PhysxGpuPackage.download(Platform.configDirectory(), pkg, n -> downloaded = n, cancelled::get);
                minecraft.execute(() -> { done = true; failed = false; });
            } catch (Exception e) {
                // An exception caused by cancelling is expected and is neither logged nor shown.
                if (!cancelled.get()) {
                    JustifyLasers.LOGGER.warn("Optional GPU package installation failed", e);
                    minecraft.execute(() -> failed = true);
                }
            }
        });
    }

    @Override public void onClose() {
        // Set even when nothing runs; install clears it before the next start.
        cancelled.set(true);
        ClientSettings.get().hidePhysxGpuOffer = dontShow;
        ClientSettings.save();
        minecraft.setScreen(parent);
    }

    @Override public void removed() {
        // Covers the screen being replaced without onClose, so the download's cancel check still
        // sees the request.
        if (running()) cancelled.set(true);
    }

    @Override public boolean isPauseScreen() {
        return false;
    }

    public void renderBackground(GuiGraphics graphics) {
        graphics.fill(0, 0, width, height, 0x88050810);
    }

    /**
     * The backdrop is drawn in render instead, so the default background, which the base render
     * draws after the panel, stays off.
     */
    @Override public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float delta) {
    }

    @Override public void render(GuiGraphics graphics, int mouseX, int mouseY, float delta) {
        renderBackground(graphics);
        graphics.fill(left, top, left + panelWidth, top + 218, 0xFA071520);
        PoweredLaserEmitterScreen.panel(graphics, left, top, panelWidth, 218, false);
        graphics.drawCenteredString(font, title, left + panelWidth / 2, top + 13, 0xD6EDF4);
        Component text = t(pkg == null ? "unsupported" : "description");
        int y = top + 37;
        // The description wraps to the panel width minus 28 pixels, 11 pixels per line.
        for (FormattedCharSequence line : font.split(text, panelWidth - 28)) {
            graphics.drawString(font, line, left + 14, y, 0xA5C9D6);
            y += 11;
        }
        // running() is true only after install, which returns early without a package, so
        // pkg.bytes() is reached only with a package. Progress is capped at 100, e.g. 30 of 120 MB
        // gives 25, and the idle size is rounded to whole MiB of 1048576 bytes.
        Component status = done ? t("restart") : failed ? t("failed") : running()
                ? t("progress", Math.min(100, downloaded * 100 / pkg.bytes())) : t("size", pkg == null ? 0 : Math.round(pkg.bytes() / 1048576.0));
        graphics.drawString(font, status, left + 14, top + 119, failed ? 0xFFA080 : 0x68EFF8);
        graphics.drawString(font, t("never"), left + 39, top + 145, 0xD6EDF4);
        // The widgets are drawn last, over the panel.
        super.render(graphics, mouseX, mouseY, delta);
    }

    Component chamberDescription() {
        return t(pkg == null ? "unsupported" : "description");
    }

    /**
     * Picks the status text with the same rules as render.
     */
    Component chamberStatus() {
        return done ? t("restart") : failed ? t("failed") : running()
                ? t("progress", Math.min(100, downloaded * 100 / pkg.bytes())) : t("size", pkg == null ? 0 : Math.round(pkg.bytes() / 1048576.0));
    }
}
