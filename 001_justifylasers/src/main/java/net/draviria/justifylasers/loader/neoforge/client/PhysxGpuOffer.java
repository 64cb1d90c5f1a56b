package net.draviria.justifylasers.loader.neoforge.client;

import net.draviria.justifylasers.loader.neoforge.client.screen.PhysxGpuInstallScreen;
import net.draviria.justifylasers.loader.neoforge.physics.PhysxGpuPackage;
import net.draviria.justifylasers.loader.neoforge.platform.Platform;
import net.minecraft.client.Minecraft;

/**
 * One-shot prompt: shortly after entering a world, offer to install the optional
 * GPU physics package if it is available and not yet installed. The offer can be
 * hidden through client settings.
 */
public final class PhysxGpuOffer {
    private PhysxGpuOffer() {}

    /** Three seconds at twenty ticks per second. */
    private static final int DELAY_TICKS = 60;
    private static boolean offered;
    private static int readyTicks;

    public static void tick(Minecraft client) {
        if (offered || ClientSettings.get().hidePhysxGpuOffer) return;
        if (client.level == null || client.player == null) {
            // Leaving the world restarts the three-second countdown.
            readyTicks = 0;
            return;
        }
        // The counter keeps rising while a screen is open or the game is paused, so the prompt
        // appears on the first free tick after the delay.
        if (++readyTicks < DELAY_TICKS || client.gui.screen() != null || client.isPaused()) return;
        // Set before the package check, so the offer is considered only once per run even when
        // nothing is shown.
        offered = true;
        PhysxGpuPackage.Package pkg = PhysxGpuPackage.current();
        if (pkg == null || PhysxGpuPackage.installed(Platform.configDirectory(), pkg)) return;
        client.gui.setScreen(new PhysxGpuInstallScreen(null));
    }
}
