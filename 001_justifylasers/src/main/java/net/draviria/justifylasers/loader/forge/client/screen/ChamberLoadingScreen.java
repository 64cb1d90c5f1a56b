/*
 * Wraps another loading screen and draws its own themed progress view, while forwarding init,
 * tick, removal and pause behaviour to the wrapped screen. Each frame, paint derives a percentage
 * from the wrapped screen's type and raises ChamberClient.worldProgress to at least that value,
 * capped at 100, so the shown world progress does not go backwards between frames. While the
 * client is busy, the bar shows ChamberClient.progress instead. Escape and onClose do nothing, so
 * the screen leaves only when something replaces it or when tick closes it after a finished
 * progress task.
 */
package net.draviria.justifylasers.loader.forge.client.screen;

import net.draviria.justifylasers.loader.forge.client.ChamberClient;
import net.draviria.justifylasers.loader.forge.client.chambers.ChamberLevelProgress;
import net.draviria.justifylasers.loader.forge.mixin.client.ChamberTaskProgressAccess;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.LevelLoadingScreen;
import net.minecraft.client.gui.screens.ProgressScreen;
import net.minecraft.client.gui.screens.ReceivingLevelScreen;
import net.minecraft.client.gui.screens.Screen;

public final class ChamberLoadingScreen extends ChamberScreen {
    private final Screen delegate;

    public ChamberLoadingScreen(Screen delegate) {
        // Passes no parent and reuses the wrapped screen's title.
        super(null, delegate.getTitle());
        this.delegate = delegate;
    }

    @Override
    protected void build() {
        // The wrapped screen is initialised with this screen's size, so its own state is ready
        // before tick forwards to it.
        this.delegate.init(this.minecraft, this.width, this.height);
    }

    @Override
    public void tick() {
        this.delegate.tick();
        // A progress task that reports both done and close clears the screen.
        if (this.delegate instanceof ProgressScreen
                && ((ChamberTaskProgressAccess) this.delegate).chamberDone()
                && ((ChamberTaskProgressAccess) this.delegate).chamberClose())
            this.minecraft.setScreen(null);
    }

    public boolean shouldCloseOnEsc() {
        return false;
    }

    @Override
    public void onClose() {
    }

    @Override
    public boolean isPauseScreen() {
        return this.delegate.isPauseScreen();
    }

    @Override
    public void removed() {
        this.delegate.removed();
    }

    @Override
    protected void paint(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        int progress = ChamberClient.worldProgress;
        // Level loading maps its 0–100 progress into the range 5–95 with integer maths: 0 gives 5,
        // 50 gives 5 + 45 = 50, and 100 gives 95. Receiving the level counts as 98, and a progress
        // task supplies its own percentage.
        if (this.delegate instanceof LevelLoadingScreen)
            progress = Math.max(progress, 5 + ((ChamberLevelProgress) this.delegate).chamberProgress() * 90 / 100);
        else if (this.delegate instanceof ReceivingLevelScreen)
            progress = Math.max(progress, 98);
        else if (this.delegate instanceof ProgressScreen)
            progress = Math.max(progress, ((ChamberTaskProgressAccess) this.delegate).chamberProgress());
        ChamberClient.worldProgress = Math.min(100, progress);
        label(graphics, "JUSTIFY  /  TEST CHAMBERS", 104, 95, 29, 0xFFEEEEEE, 750);
        // Falls back to a generic loading label when the wrapped title is blank.
        label(graphics, this.title.getString().isBlank() ? ChamberClient.text("loading") : this.title,
                115, 345, 24, 0xFFEDEDED, 720);
        progressBar(graphics, 116, 405, 720, ChamberClient.busy ? ChamberClient.progress : ChamberClient.worldProgress);
    }
}
