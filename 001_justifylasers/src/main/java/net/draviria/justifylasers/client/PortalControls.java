/*
 * Turns attack and use presses into portal gun shots and drives weapon zoom while a portal gun
 * counts as held. tick runs each client tick: it tells the shared WeaponZoom whether aiming is
 * allowed, then fires on the press edge of each key, attack for blue and use for orange. blueHeld
 * and orangeHeld remember last tick's key state for that edge test. scroll, toggleZoom,
 * fieldOfView and mouseSensitivity forward to the zoom, and hand decides which hand, if any,
 * counts.
 */
package net.draviria.justifylasers.client;

import net.draviria.justifylasers.block.PortalPedestalBlock;
import net.draviria.justifylasers.client.render.PortalGunRenderer;
import net.draviria.justifylasers.item.PortalGunItem;
import net.draviria.justifylasers.item.TagGunItem;
import net.draviria.justifylasers.network.PortalControlPacket;
import net.draviria.justifylasers.platform.ClientPlatform;
import net.minecraft.client.Minecraft;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

/** Client portal gun controls and weapon zoom. */
public final class PortalControls {
    private static boolean blueHeld;
    private static boolean orangeHeld;
    private static final WeaponZoom ZOOM = new WeaponZoom();

    public static boolean scroll(Minecraft client, double amount) {
        if (hand(client) == null || client.gui.screen() != null || !client.isWindowActive()) return false;
        return ZOOM.scroll(amount);
    }

    public static double magnification() {
        return ZOOM.magnification();
    }

    public static void toggleZoom(Minecraft client) {
        if (hand(client) == null || client.gui.screen() != null
                || !client.isWindowActive() || client.isPaused()) {
            return;
        }
        ZOOM.toggle();
    }

    public static double fieldOfView(double fov, float delta) {
        return ZOOM.fieldOfView(fov, delta);
    }

    public static double mouseSensitivity(float delta) {
        return ZOOM.mouseSensitivity(delta);
    }

    /**
     * Returns null whenever the main hand holds a tag gun, even with a portal gun in the offhand;
     * otherwise checks main hand before offhand, so a main-hand portal gun wins.
     */
    public static InteractionHand hand(Minecraft client) {
        if (client.player == null || client.player.getMainHandItem().getItem() instanceof TagGunItem) {
            return null;
        }
        for (InteractionHand hand : InteractionHand.values())
            if (client.player.getItemInHand(hand).getItem() instanceof PortalGunItem) {
                return hand;
            }
        return null;
    }

    public static boolean pedestalTarget(Minecraft client) {
        return client.level != null
                && client.hitResult instanceof BlockHitResult hit
                && hit.getType() == HitResult.Type.BLOCK
                && client.level.getBlockState(hit.getBlockPos()).getBlock() instanceof PortalPedestalBlock;
    }

    public static void tick(Minecraft client) {
        InteractionHand hand = hand(client);
        ZOOM.tick(hand != null && client.gui.screen() == null
                && client.isWindowActive() && !client.isPaused());
        if (hand == null || client.gui.screen() != null || client.isPaused()
                || !client.isWindowActive()) {
            // Clearing both flags means a key still held when the screen closes or focus returns
            // fires on the next tick.
            orangeHeld = false;
            blueHeld = false;
            return;
        }
        boolean blue = client.options.keyAttack.isDown();
        boolean orange = client.options.keyUse.isDown();
        if (blue && !blueHeld) fire(client, hand, false);
        // A use press while looking at a portal pedestal block does not shoot orange.
        if (orange && !orangeHeld && !pedestalTarget(client)) fire(client, hand, true);
        blueHeld = blue;
        orangeHeld = orange;
    }

    private static void fire(Minecraft client, InteractionHand hand, boolean orange) {
        // Sneaking makes the shot alternate; alternate shots skip local shot prediction but are
        // still sent to the server.
        boolean alternate = client.options.keyShift.isDown() || client.player.isShiftKeyDown();
        if (!alternate) PortalGunRenderer.predictShot(client, hand, orange);
        ClientPlatform.sendPortalControl(new PortalControlPacket(hand, orange, alternate));
    }

    private PortalControls() {
    }
}
