// Stand-in for Minecraft's net.minecraft.client.gui.screens.ProgressScreen: only the members the program calls.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

/** Shows a task's progress in percent until the task stops; it may then close itself. */
public class ProgressScreen extends Screen {
    private final boolean clearScreenAfterStop;
    private int progress;
    private boolean stop;

    public ProgressScreen(boolean clearScreenAfterStop) {
        super(Component.empty());
        this.clearScreenAfterStop = clearScreenAfterStop;
    }

    public void progressStagePercentage(int progress) {
        this.progress = progress;
    }

    public void stop() {
        stop = true;
    }

    @Override
    public void tick() {
        if (stop && clearScreenAfterStop) minecraft.gui.setScreen(null);
    }

    @Override
    public boolean shouldCloseOnEsc() {
        return false;
    }
}
