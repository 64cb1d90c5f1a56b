package net.draviria.justifylasers.client;

import net.draviria.justifylasers.block.entity.LaserTurretBlockEntity;
import net.draviria.justifylasers.item.LaserGunItem;
import net.draviria.justifylasers.network.LaserGunControlPacket;
import net.draviria.justifylasers.platform.ClientPlatform;
import net.minecraft.client.Minecraft;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

/**
 * Client laser gun controls: a hand fires while its key is held (see WeaponControls.pressed), and
 * each start and stop is sent to the server and mirrored locally.
 */
public final class LaserGunControls {
    private static final boolean[] FIRING = new boolean[2];

    /** The hand holding a laser gun, main hand first; null when neither does. */
    public static InteractionHand hand(Minecraft client) {
        if (client.player == null) return null;
        for (InteractionHand hand : InteractionHand.values())
            if (client.player.getItemInHand(hand).getItem() instanceof LaserGunItem) return hand;
        return null;
    }

    public static boolean firing(Minecraft client) {
        return client.player != null && (FIRING[0] || FIRING[1]);
    }

    /** Aiming at a laser turret without a gun: use then mounts the held gun on it. */
    public static boolean mounting(Minecraft client) {
        return client.level != null && client.hitResult instanceof BlockHitResult hit
                && hit.getType() == HitResult.Type.BLOCK
                && client.level.getBlockEntity(hit.getBlockPos()) instanceof LaserTurretBlockEntity turret
                && !turret.hasGun();
    }

    public static void tick(Minecraft client) {
        for (InteractionHand hand : InteractionHand.values()) {
            boolean firing = client.player != null
                    && client.player.getItemInHand(hand).getItem() instanceof LaserGunItem
                    && WeaponControls.pressed(client, hand)
                    && !(mounting(client) && client.options.keyUse.isDown());
            if (firing == FIRING[hand.ordinal()]) continue;
            FIRING[hand.ordinal()] = firing;
            // Without a player the server ended the firing itself; only the local state is reset.
            if (client.player == null) continue;
            if (firing) LaserGunItem.startFiring(client.player, hand);
            else LaserGunItem.stopFiring(client.player, hand);
            ClientPlatform.sendGunControl(new LaserGunControlPacket(hand, firing));
        }
    }

    private LaserGunControls() {
    }
}
