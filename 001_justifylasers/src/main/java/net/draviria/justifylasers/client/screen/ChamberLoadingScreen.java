/*
 * Wraps a vanilla loading or progress screen, forwarding init, tick, pause state and removal to it
 * while drawing its own title and progress bar. paint merges the delegate's progress into the
 * shared ChamberClient.worldProgress with max, so the bar never moves backward and stays capped at
 * 100. For a ProgressScreen, tick closes this wrapper once the accessor reports the task is done
 * and may close.
 */
package net.draviria.justifylasers.client.screen;

import net.draviria.justifylasers.client.ChamberClient;
import net.draviria.justifylasers.client.chambers.ChamberLevelProgress;
import net.draviria.justifylasers.mixin.client.ChamberTaskProgressAccess;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.LevelLoadingScreen;
import net.minecraft.client.gui.screens.ProgressScreen;
import net.minecraft.client.gui.screens.Screen;

public final class ChamberLoadingScreen extends ChamberScreen {
    private final Screen delegate;

    public ChamberLoadingScreen(final Screen delegate) {
        super(null, delegate.getTitle());
        this.delegate = delegate;
    }

    @Override
    protected void build() {
        delegate.init(width, height);
    }

    @Override
    public void tick() {
        delegate.tick();
        // The delegate's tick may already have replaced the current screen; returning here keeps
        // this wrapper from closing a screen it no longer owns.
        if (minecraft.gui.screen() != this) return;
        if (delegate instanceof ProgressScreen && ((ChamberTaskProgressAccess) delegate).chamberDone()
            && ((ChamberTaskProgressAccess) delegate).chamberClose())
            minecraft.gui.setScreen(null);
    }

    /**
     * Escape and onClose do nothing, so the player cannot leave while loading.
     */
    public boolean shouldCloseOnEsc() {
        return false;
    }

    @Override
    public void onClose() {
    }

    @Override
    public boolean isPauseScreen() {
        return delegate.isPauseScreen();
    }

    @Override
    public void removed() {
        delegate.removed();
    }

    @Override
    protected void paint(final GuiGraphicsExtractor c, final int x, final int y, final float d) {
        int p = ChamberClient.worldProgress;
        // Level loading progress is mapped from 0–100 into 5–95: 50 gives 5+45=50 and 100 gives
        // 95. This leaves room at both ends for other stages.
        if (delegate instanceof LevelLoadingScreen) p = Math.max(p, 5 + ((ChamberLevelProgress) delegate).chamberProgress() * 90 / 100);
        else if (delegate instanceof ProgressScreen) p = Math.max(p, ((ChamberTaskProgressAccess) delegate).chamberProgress());
        ChamberClient.worldProgress = Math.min(100, p);
        label(c, "JUSTIFY  /  TEST CHAMBERS", 104, 95, 29, 0xffeeeeee, 750);
        label(c, title.getString().isBlank() ? ChamberClient.text("loading") : title, 115, 345, 24, 0xffededed, 720);
        // While the client is busy, the bar shows ChamberClient.progress instead of the world
        // progress.
        progressBar(c, 116, 405, 720, ChamberClient.busy ? ChamberClient.progress : ChamberClient.worldProgress);
    }
}
