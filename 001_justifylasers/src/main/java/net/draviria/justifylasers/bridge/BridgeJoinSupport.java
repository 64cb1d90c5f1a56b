package net.draviria.justifylasers.bridge;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Keeps a player who logged out standing on a light bridge from falling when they log back in,
 * before the bridge has been projected again.
 */
public final class BridgeJoinSupport {
    /** The player's position when they stand on a bridge; empty otherwise. */
    public static CompoundTag checkpoint(ServerPlayer player) {
        CompoundTag landing = new CompoundTag();
        if (player.onGround() && !player.isSpectator() && !LightBridgeNetwork.collisions(player.level(), below(player)).isEmpty()) {
            landing.putDouble("X", player.getX());
            landing.putDouble("Y", player.getY());
            landing.putDouble("Z", player.getZ());
        }
        return landing;
    }

    /**
     * Projects the level's bridges at once, so the sheet is under the player on their first
     * tick. A player no longer at the saved spot is left alone.
     */
    public static void restore(ServerPlayer player, CompoundTag landing) {
        if (landing.isEmpty()) return;
        Vec3 saved = new Vec3(landing.getDoubleOr("X", 0.0), landing.getDoubleOr("Y", 0.0), landing.getDoubleOr("Z", 0.0));
        if (player.position().distanceToSqr(saved) > 0.01 || !(player.level() instanceof ServerLevel level)) return;
        LightBridgeNetwork.tick(level);
        if (!LightBridgeNetwork.collisions(level, below(player)).isEmpty()) {
            player.setDeltaMovement(Vec3.ZERO);
            player.resetFallDistance();
        }
    }

    // The feet box reaching a little below the player.
    private static AABB below(ServerPlayer player) {
        AABB box = player.getBoundingBox();
        return new AABB(box.minX, box.minY - 0.1, box.minZ, box.maxX, box.minY + 0.01, box.maxZ);
    }

    private BridgeJoinSupport() {}
}
