package net.draviria.justifylasers.client;

import net.draviria.justifylasers.block.LaserOpticBlock;
import net.draviria.justifylasers.block.entity.LaserOpticBlockEntity;
import net.draviria.justifylasers.item.LaserConfiguratorItem;
import net.draviria.justifylasers.network.MirrorAimPacket;
import net.draviria.justifylasers.platform.ClientPlatform;
import net.minecraft.client.Minecraft;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Aiming a mirror by hand: holding use on a mirror with a laser configurator in mode 3 turns the
 * mirror with the mouse instead of the view. The turn shows at once on this client and is sent to
 * the server, which charges the configurator for it, once when use is released.
 */
public final class MirrorControls {
    /** Degrees per mouse unit, as the view turns. */
    private static final double SPEED = 0.15;

    /** The mirror being aimed, or null. */
    private static LaserOpticBlockEntity mirror;
    private static InteractionHand hand;
    private static int slot;
    private static double yaw, pitch;
    private static boolean moved;

    /** Starts aiming at the targeted mirror; true (so use is not passed on) while aiming. */
    public static boolean begin(Minecraft client) {
        if (mirror != null) return true;
        if (client.player == null || client.level == null || !(client.hitResult instanceof BlockHitResult hit)
                || hit.getType() != HitResult.Type.BLOCK
                || !(client.level.getBlockEntity(hit.getBlockPos()) instanceof LaserOpticBlockEntity target)
                || target.kind() != LaserOpticBlock.Kind.MIRROR) return false;
        for (InteractionHand held : InteractionHand.values()) {
            var stack = client.player.getItemInHand(held);
            if (!(stack.getItem() instanceof LaserConfiguratorItem) || LaserConfiguratorItem.mode(stack) != 3) continue;
            // The normal is Vec3.directionFromRotation(pitch, yaw), read back into its angles.
            Vec3 normal = target.normal();
            yaw = Math.toDegrees(Math.atan2(-normal.x, normal.z));
            pitch = Math.toDegrees(Math.asin(Math.max(-1, Math.min(1, -normal.y))));
            slot = held == InteractionHand.MAIN_HAND ? client.player.getInventory().getSelectedSlot() : 40;
            hand = held;
            moved = false;
            mirror = target;
            return true;
        }
        return false;
    }

    /** Turns the mirror being aimed; true when the movement was used up here. */
    public static boolean mouse(double dx, double dy) {
        if (mirror == null) return false;
        yaw += dx * SPEED;
        pitch = Math.max(-90, Math.min(90, pitch + dy * SPEED));
        mirror.aimManually(yaw, pitch);
        moved = true;
        return true;
    }

    /** Ends aiming when use is let go, a screen opens, or the mirror or configurator is gone. */
    public static void tick(Minecraft client) {
        if (mirror == null) return;
        boolean valid = client.player != null && client.level != null && !mirror.isRemoved()
                && client.level.getBlockEntity(mirror.getBlockPos()) == mirror
                && client.player.getItemInHand(hand).getItem() instanceof LaserConfiguratorItem;
        if (valid && client.options.keyUse.isDown() && client.gui.screen() == null) return;
        if (valid && moved)
            ClientPlatform.sendMirrorAim(new MirrorAimPacket(mirror.getBlockPos(), hand, slot, yaw, pitch));
        mirror = null;
    }

    private MirrorControls() {
    }
}
