/*
 * Turns mouse keys into Portal Gun shots and passes scroll and toggle input to one shared
 * WeaponZoom. Every input path first needs hand to find a Portal Gun, with no screen open and the
 * window active. tick runs each client tick. It advances the zoom, then fires once on the press
 * edge of attack (blue) and use (orange), and skips orange while the crosshair is on a pedestal.
 * fire predicts unsneaking shots locally and sends a control packet for every shot.
 */
package net.draviria.justifylasers.loader.forge.client;

import net.draviria.justifylasers.loader.forge.block.PortalPedestalBlock;
import net.draviria.justifylasers.loader.forge.client.render.PortalGunRenderer;
import net.draviria.justifylasers.loader.forge.item.PortalGunItem;
import net.draviria.justifylasers.loader.forge.item.TagGunItem;
import net.draviria.justifylasers.loader.forge.network.PortalControlPacket;
import net.draviria.justifylasers.loader.forge.platform.ClientPlatform;
import net.minecraft.client.Minecraft;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

/** Client-side Portal Gun input: firing and zoom. */
public final class PortalControls {
    /**
     * Key states from the last tick, so a shot fires only on the tick a key goes down and not on
     * every tick it is held.
     */
    private static boolean blueHeld;
    private static boolean orangeHeld;
    private static final WeaponZoom ZOOM = new WeaponZoom();

    /**
     * Returns false without touching the zoom when no gun is held or input is blocked; otherwise
     * WeaponZoom decides whether the scroll is taken.
     */
    public static boolean scroll(Minecraft client, double amount) {
        if (hand(client) == null || client.screen != null || !client.isWindowActive()) {
            return false;
        }
        return ZOOM.scroll(amount);
    }

    public static double magnification() {
        return ZOOM.magnification();
    }

    public static void toggleZoom(Minecraft client) {
        if (hand(client) == null || client.screen != null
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

    public static InteractionHand hand(Minecraft client) {
        // A Tag Gun in the main hand hides any Portal Gun, even one in the off hand. Otherwise the
        // main hand is checked before the off hand.
        if (client.player == null || client.player.getMainHandItem().getItem() instanceof TagGunItem) {
            return null;
        }
        for (InteractionHand hand : InteractionHand.values()) {
            if (client.player.getItemInHand(hand).getItem() instanceof PortalGunItem) {
                return hand;
            }
        }
        return null;
    }

    /** True when the crosshair is on a portal pedestal; the use key then doesn't fire. */
    public static boolean pedestalTarget(Minecraft client) {
        if (client.level == null || !(client.hitResult instanceof BlockHitResult hit)) {
            return false;
        }
        return hit.getType()
                == HitResult.Type.BLOCK
                && client.level.getBlockState(hit.getBlockPos()).getBlock() instanceof PortalPedestalBlock;
    }

    public static void tick(Minecraft client) {
        InteractionHand hand = hand(client);
        // The zoom is ticked before the early return below, so it also sees the gun being lowered
        // or a screen opening.
        ZOOM.tick(hand != null
                && client.screen == null
                && client.isWindowActive()
                && !client.isPaused());
        // Clearing the held flags means a key still down when input resumes counts as a new press
        // and fires.
        if (hand == null || client.screen != null || client.isPaused() || !client.isWindowActive()) {
            orangeHeld = false;
            blueHeld = false;
            return;
        }

        boolean blue = client.options.keyAttack.isDown();
        boolean orange = client.options.keyUse.isDown();
        if (blue && !blueHeld) {
            fire(client, hand, false);
        }
        if (orange && !orangeHeld && !pedestalTarget(client)) {
            fire(client, hand, true);
        }
        blueHeld = blue;
        orangeHeld = orange;
    }

    private static void fire(Minecraft client, InteractionHand hand, boolean orange) {
        // Either the sneak key binding or the player's sneaking state selects the alternate shot,
        // which skips local prediction.
        boolean alternate = client.options.keyShift.isDown() || client.player.isShiftKeyDown();
        // Normal shots are predicted locally before the server handles the packet.
        if (!alternate) {
            PortalGunRenderer.predictShot(client, hand, orange);
        }
        ClientPlatform.sendPortalControl(new PortalControlPacket(hand, orange, alternate));
    }

    private PortalControls() {
    }
}
