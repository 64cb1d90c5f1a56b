/*
 * Handles tag gun input on the client: each tick it finds the hand holding a tag gun, detects
 * whether the world, hand, selected slot or gun identity changed, and feeds key states into a
 * shared input state that returns an action code. Fire actions become portal place or throw
 * packets while the player's UUID is in the portal network's held map; otherwise they become tag
 * control packets. Zoom toggling, scrolling, field of view and sensitivity all go through one
 * shared zoom object. All state is static, and ticks counts calls to tick and serves as the input
 * state's clock.
 */
package net.draviria.justifylasers.client;

import java.util.UUID;

import net.draviria.justifylasers.client.render.TagGunRenderer;
import net.draviria.justifylasers.item.PortalGunItem;
import net.draviria.justifylasers.item.TagGunItem;
import net.draviria.justifylasers.network.PortalControlPacket;
import net.draviria.justifylasers.network.TagControlPacket;
import net.draviria.justifylasers.platform.ClientPlatform;
import net.draviria.justifylasers.portal.PortalNetwork;
import net.minecraft.client.Minecraft;
import net.minecraft.world.InteractionHand;

public final class TagControls {
    private static final TagInputState INPUT = new TagInputState();
    private static Object world;
    private static InteractionHand previousHand;
    private static UUID identity;
    private static int previousSlot = -1;
    private static long ticks;
    private static final WeaponZoom ZOOM = new WeaponZoom();

    /**
     * A portal gun in the main hand wins: null is returned even if the off hand holds a tag gun.
     * Otherwise the main hand is checked before the off hand.
     */
    public static InteractionHand hand(Minecraft client) {
        if (client.player == null) return null;
        if (client.player.getMainHandItem().getItem() instanceof PortalGunItem) return null;
        for (InteractionHand hand : InteractionHand.values()) {
            if (client.player.getItemInHand(hand).getItem() instanceof TagGunItem) return hand;
        }
        return null;
    }

    public static void toggleZoom(final Minecraft client) {
        if (hand(client) != null && client.gui.screen() == null && client.isWindowActive() && !client.isPaused()) ZOOM.toggle();
    }

    /**
     * Returns false without touching the zoom when no tag gun is held, a screen is open or the
     * window is inactive; otherwise it returns the zoom's result.
     */
    public static boolean scroll(final Minecraft client, final double amount) {
        if (hand(client) == null || client.gui.screen() != null || !client.isWindowActive()) return false;
        return ZOOM.scroll(amount);
    }

    public static double fieldOfView(final double fov, final float delta) { return ZOOM.fieldOfView(fov, delta); }

    public static double mouseSensitivity(final float delta) { return ZOOM.mouseSensitivity(delta); }

    public static void tick(Minecraft client) {
        ++ticks;
        InteractionHand hand = hand(client);
        int slot = client.player == null ? -1 : client.player.getInventory().getSelectedSlot();
        UUID currentIdentity = hand == null ? null : TagGunItem.identity(client.player.getItemInHand(hand));
        // Identity only counts when a previous identity existed, e.g. same slot with identity A
        // then B is a change, but null then A alone is not.
        boolean changed = world != client.level || hand != previousHand || slot != previousSlot || identity != null && !identity.equals(currentIdentity);
        world = client.level;
        previousHand = hand;
        previousSlot = slot;
        identity = currentIdentity;
        boolean active = hand != null && client.level != null && client.gui.screen() == null && client.isWindowActive() && !client.isPaused() && client.player.isAlive() && !client.player.isSpectator();
        boolean left = client.options.keyAttack.isDown();
        // Right input is dropped whenever PortalControls.pedestalTarget reports true.
        boolean right = client.options.keyUse.isDown() && !PortalControls.pedestalTarget(client);
        // On a change tick the zoom is ticked as inactive.
        ZOOM.tick(active && !changed);
        // Reset the input state when the world, hand, slot or gun changed
        if (changed) INPUT.update(false, left, right, false, ticks);
        int action = INPUT.update(active, left, right, active && client.player.isShiftKeyDown(), ticks);
        if (action == 0) return;
        // Actions: 1 = fire left, 2 = fire right, 3 = open left, 4 = open right
        boolean selectedRight = action == 2 || action == 4;
        boolean open = action == 3 || action == 4;
        if (!open && PortalNetwork.held(client.level).containsKey(client.player.getUUID())) {
            ClientPlatform.sendPortalControl(new PortalControlPacket(hand, selectedRight ? PortalControlPacket.Action.PLACE : PortalControlPacket.Action.THROW));
            // The press is consumed with an inactive update, so no tag packet follows.
            INPUT.update(false, left, right, false, ticks);
            return;
        }
        // Only fire actions get a local shot prediction; open actions just send the packet.
        if (!open) TagGunRenderer.predictShot(client, hand, selectedRight);
        ClientPlatform.sendTagControl(new TagControlPacket(hand, open ? selectedRight ? TagControlPacket.Action.OPEN_RIGHT : TagControlPacket.Action.OPEN_LEFT : selectedRight ? TagControlPacket.Action.FIRE_RIGHT : TagControlPacket.Action.FIRE_LEFT));
    }

    private TagControls() {
    }
}
