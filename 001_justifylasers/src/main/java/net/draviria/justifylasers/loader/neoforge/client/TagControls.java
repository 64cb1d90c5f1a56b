/*
 * Turns attack and use keys into tag gun actions on the client, and routes zoom toggles,
 * scrolling, field of view and mouse sensitivity to one shared WeaponZoom. Each tick compares
 * world, hand, slot and gun identity with the last tick, feeds key state to a shared
 * TagInputState, and sends the action it returns as a portal or tag control packet.
 */
package net.draviria.justifylasers.loader.neoforge.client;

import java.util.UUID;

import net.draviria.justifylasers.loader.neoforge.client.render.TagGunRenderer;
import net.draviria.justifylasers.loader.neoforge.item.PortalGunItem;
import net.draviria.justifylasers.loader.neoforge.item.TagGunItem;
import net.draviria.justifylasers.loader.neoforge.network.PortalControlPacket;
import net.draviria.justifylasers.loader.neoforge.network.TagControlPacket;
import net.draviria.justifylasers.loader.neoforge.platform.ClientPlatform;
import net.draviria.justifylasers.loader.neoforge.portal.PortalNetwork;
import net.minecraft.client.Minecraft;
import net.minecraft.world.InteractionHand;

public final class TagControls {
    private static final TagInputState INPUT = new TagInputState();
    /**
     * Last seen level, hand, slot and gun identity, compared each tick to detect a switch of
     * context.
     */
    private static Object world;
    private static InteractionHand previousHand;
    private static UUID identity;
    private static int previousSlot = -1;
    private static long ticks;
    private static final WeaponZoom ZOOM = new WeaponZoom();

    /**
     * Main hand is checked first; a portal gun in the main hand yields null even if the off hand
     * holds a tag gun.
     */
    public static InteractionHand hand(Minecraft client) {
        if (client.player == null) return null;
        if (client.player.getMainHandItem().getItem() instanceof PortalGunItem) return null;
        for (InteractionHand hand : InteractionHand.values()) {
            if (client.player.getItemInHand(hand).getItem() instanceof TagGunItem) return hand;
        }
        return null;
    }

    public static void toggleZoom(Minecraft client) {
        if (hand(client) == null || client.gui.screen() != null || !client.isWindowActive()
                || client.isPaused()) return;
        ZOOM.toggle();
    }

    public static boolean scroll(Minecraft client, double amount) {
        if (hand(client) == null || client.gui.screen() != null || !client.isWindowActive()) return false;
        return ZOOM.scroll(amount);
    }

    public static double fieldOfView(double fov, float delta) {
        return ZOOM.fieldOfView(fov, delta);
    }

    public static double mouseSensitivity(float delta) {
        return ZOOM.mouseSensitivity(delta);
    }

    public static void tick(Minecraft client) {
        ticks++;
        InteractionHand hand = hand(client);
        int slot = client.player == null ? -1 : client.player.getInventory().getSelectedSlot();
        UUID currentIdentity = hand == null ? null : TagGunItem.identity(client.player.getItemInHand(hand));
        // The identity test fires only when a previous identity existed and differs, including
        // when it becomes null.
        boolean changed = world != client.level || hand != previousHand || slot != previousSlot
                || (identity != null && !identity.equals(currentIdentity));
        world = client.level;
        previousHand = hand;
        previousSlot = slot;
        identity = currentIdentity;
        boolean active = hand != null && client.level != null && client.gui.screen() == null
                && client.isWindowActive() && !client.isPaused() && client.player.isAlive()
                && !client.player.isSpectator();
        boolean left = client.options.keyAttack.isDown();
        // Use is ignored while PortalControls.pedestalTarget reports true, so that press never
        // becomes a right shot.
        boolean right = client.options.keyUse.isDown() && !PortalControls.pedestalTarget(client);
        ZOOM.tick(active && !changed);
        // On a context change the state is first forced inactive, so keys still held from before
        // give nothing until both are released.
        if (changed) INPUT.update(false, left, right, false, ticks);
        int action = INPUT.update(active, left, right, active && client.player.isShiftKeyDown(), ticks);
        if (action == 0) return;
        boolean selectedRight = action == TagInputState.RIGHT || action == TagInputState.OPEN_RIGHT;
        boolean open = action == TagInputState.OPEN_LEFT || action == TagInputState.OPEN_RIGHT;
        // While the player holds a portal in the network, fire presses place it (right) or throw
        // it (left) instead of shooting; open actions still go to the tag gun.
        if (!open && PortalNetwork.held(client.level).containsKey(client.player.getUUID())) {
            ClientPlatform.sendPortalControl(new PortalControlPacket(hand,
                    selectedRight ? PortalControlPacket.Action.PLACE : PortalControlPacket.Action.THROW));
            // Forcing inactive afterwards requires release, so a held key triggers only one place
            // or throw.
            INPUT.update(false, left, right, false, ticks);
            return;
        }
        // Only shots are predicted locally; open actions are left to the packet.
        if (!open) TagGunRenderer.predictShot(client, hand, selectedRight);
        ClientPlatform.sendTagControl(new TagControlPacket(hand, open
                ? selectedRight ? TagControlPacket.Action.OPEN_RIGHT : TagControlPacket.Action.OPEN_LEFT
                : selectedRight ? TagControlPacket.Action.FIRE_RIGHT : TagControlPacket.Action.FIRE_LEFT));
    }

    private TagControls() {
    }
}
