package net.draviria.justifylasers.client.render;

import net.draviria.justifylasers.item.LaserGunItem;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;

/** The laser gun's scope: aiming down it magnifies the view up to four times. */
public final class LaserScopeRenderer {
    private static final double MAX_MAGNIFICATION = 4.0;

    /** Nothing to set up: the scope only changes the field of view and draws no overlay here. */
    public static void initialize() {
    }

    public static boolean isScopeHeld() {
        LocalPlayer player = Minecraft.getInstance().player;
        return player != null && (player.getMainHandItem().getItem() instanceof LaserGunItem
                || player.getOffhandItem().getItem() instanceof LaserGunItem);
    }

    /**
     * Narrows the field of view so the view is magnified 1 + 3 * aim times, aim running from 0
     * (hip) to 1 (fully aimed). For example, 70 degrees fully aimed gives about 19.9.
     */
    public static double magnifiedFov(double fov, double aim) {
        double magnification = 1.0 + (MAX_MAGNIFICATION - 1.0) * Math.max(0.0, Math.min(1.0, aim));
        return Math.toDegrees(2.0 * Math.atan(Math.tan(Math.toRadians(fov) / 2.0) / magnification));
    }

    private LaserScopeRenderer() {
    }
}
