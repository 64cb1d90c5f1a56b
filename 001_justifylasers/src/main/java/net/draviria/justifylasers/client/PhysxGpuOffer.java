/*
 * Shows the GPU physics install screen at most once per client run, unless settings hide the
 * offer. The world must have been ready for 60 ticks with no screen open and the game unpaused.
 * The offer is also spent when no package applies or it is already installed.
 */
package net.draviria.justifylasers.client;

import net.draviria.justifylasers.client.screen.PhysxGpuInstallScreen;
import net.draviria.justifylasers.physics.PhysxGpuPackage;
import net.draviria.justifylasers.platform.Platform;
import net.minecraft.client.Minecraft;

/** Offers the GPU physics package install screen once after entering a world. */
public final class PhysxGpuOffer {
    private static boolean offered;
    private static int readyTicks;

    public static void tick(Minecraft client) {
        if (offered || ClientSettings.get().hidePhysxGpuOffer) return;
        if (client.level == null || client.player == null) {
            readyTicks = 0;
            return;
        }
        if (++readyTicks < 60 || client.gui.screen() != null || client.isPaused()) return;
        offered = true;
        PhysxGpuPackage.Package pkg = PhysxGpuPackage.current();
        if (pkg == null || PhysxGpuPackage.installed(Platform.configDirectory(), pkg)) return;
        client.gui.setScreen(new PhysxGpuInstallScreen(null));
    }

    private PhysxGpuOffer() {
    }
}
