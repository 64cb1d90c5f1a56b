/*
 * Turns attack and use key presses into blue and orange portal shots while a portal gun is held
 * and the game is focused, unpaused and free of screens, and routes scroll, zoom toggle, field of
 * view and mouse sensitivity through one shared WeaponZoom. tick must run every client tick: it
 * advances the zoom and keeps the held flags that make each press fire once.
 */
package net.draviria.justifylasers.loader.neoforge.client;

import net.draviria.justifylasers.loader.neoforge.block.PortalPedestalBlock;
import net.draviria.justifylasers.loader.neoforge.client.render.PortalGunRenderer;
import net.draviria.justifylasers.loader.neoforge.item.PortalGunItem;
import net.draviria.justifylasers.loader.neoforge.item.TagGunItem;
import net.draviria.justifylasers.loader.neoforge.network.PortalControlPacket;
import net.draviria.justifylasers.loader.neoforge.platform.ClientPlatform;
import net.minecraft.client.Minecraft;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

public final class PortalControls {
    private PortalControls() {}
    /**
     * Key state from the previous tick, cleared whenever controls are unavailable, so a key still
     * down when they return fires on the first tick.
     */
    private static boolean blueHeld;
    private static boolean orangeHeld;
    private static final WeaponZoom ZOOM = new WeaponZoom();

    public static boolean scroll(Minecraft client, double amount) {
        InteractionHand hand = hand(client);
        if (hand == null || client.gui.screen() != null || !client.isWindowActive()) return false;
        return ZOOM.scroll(amount);
    }
    public static double magnification() { return ZOOM.magnification(); }

    public static void toggleZoom(Minecraft client) {
        InteractionHand hand = hand(client);
        if (hand == null || client.gui.screen() != null || !client.isWindowActive() || client.isPaused()) return;
        ZOOM.toggle();
    }

    public static double fieldOfView(double fovDegrees, float partialTick) {
        return ZOOM.fieldOfView(fovDegrees, partialTick);
    }

    public static double mouseSensitivity(float partialTick) {
        return ZOOM.mouseSensitivity(partialTick);
    }

    /**
     * A TagGunItem in the main hand disables these controls entirely; otherwise the main hand is
     * checked before the off hand.
     */
    public static InteractionHand hand(Minecraft client) {
        if (client.player == null || client.player.getMainHandItem().getItem() instanceof TagGunItem) return null;
        for (InteractionHand hand : InteractionHand.values())
            if (client.player.getItemInHand(hand).getItem() instanceof PortalGunItem) return hand;
        return null;
    }

    public static boolean pedestalTarget(Minecraft client) {
        return client.level != null && client.hitResult instanceof BlockHitResult hit
                && hit.getType() == HitResult.Type.BLOCK
                && client.level.getBlockState(hit.getBlockPos()).getBlock() instanceof PortalPedestalBlock;
    }

    public static void tick(Minecraft client) {
        InteractionHand hand = hand(client);
        // The zoom is ticked on every call, with a flag that is false whenever the gun cannot be
        // used.
        ZOOM.tick(hand != null && client.gui.screen() == null
                && client.isWindowActive() && !client.isPaused());
        if (hand == null || client.gui.screen() != null || client.isPaused() || !client.isWindowActive()) {
            blueHeld = orangeHeld = false; return;
        }
        boolean blue = client.options.keyAttack.isDown();
        boolean orange = client.options.keyUse.isDown();
        // Fire only on the transition from up to down; holding a key never repeats a shot.
        if (blue && !blueHeld) fire(client, hand, false);
        // Aiming at a portal pedestal suppresses the orange shot, but orangeHeld is still updated
        // below.
        if (orange && !orangeHeld && !pedestalTarget(client)) fire(client, hand, true);
        blueHeld = blue; orangeHeld = orange;
    }

    private static void fire(Minecraft client, InteractionHand hand, boolean orange) {
        // Either the sneak key or a crouching player selects the alternate shot.
        boolean alternate = client.options.keyShift.isDown()
                || client.player.isShiftKeyDown();
        // Only the plain shot is predicted locally; alternate shots are left to the server.
        if (!alternate) PortalGunRenderer.predictShot(client, hand, orange);
        ClientPlatform.sendPortalControl(new PortalControlPacket(hand, orange, alternate));
    }
}
