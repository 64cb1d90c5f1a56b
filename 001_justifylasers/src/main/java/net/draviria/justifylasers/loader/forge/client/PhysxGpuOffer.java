package net.draviria.justifylasers.loader.forge.client;

import net.draviria.justifylasers.loader.forge.client.screen.PhysxGpuInstallScreen;
import net.draviria.justifylasers.loader.forge.physics.PhysxGpuPackage;
import net.draviria.justifylasers.loader.forge.platform.Platform;
import net.minecraft.client.Minecraft;

/**
 * Offers the optional GPU-physics package once per game run, after the
 * player is actually in a world.
 */
public final class PhysxGpuOffer {
    private static boolean offered;
    private static int readyTicks;

    /** Called from the client tick; shows the offer at most once per run. */
    public static void tick(Minecraft client) {
        if (offered || ClientSettings.get().hidePhysxGpuOffer) {
            return;
        }

        // Leaving the world resets the count, so the wait restarts on every join.
        if (client.level == null || client.player == null) {
            readyTicks = 0;
            return;
        }

        // Let a real session settle before interrupting with a prompt.
        if (++readyTicks < 60 || client.screen != null || client.isPaused()) {
            return;
        }

        // Set before the package check, so a missing or already installed package also uses up the
        // one offer for this run.
        offered = true;
        PhysxGpuPackage.Package pkg = PhysxGpuPackage.current();
        if (pkg == null
                || PhysxGpuPackage.installed(Platform.configDirectory(), pkg)) {
            return;
        }

        client.setScreen(new PhysxGpuInstallScreen(null));
    }

    private PhysxGpuOffer() {
    }
}
