/*
 * Tells sabers apart by the path of the item's registry id and keeps each saber's lit state as a
 * "SaberLit" flag in the stack's item data. toggle flips that flag and writes the tag back on the
 * stack; lit reads it but answers false for any stack that is not a saber. On a server swing, a
 * lit saber in that hand picks the nearest living entity that the view ray passes through and
 * damages it.
 */
package net.draviria.justifylasers.laser;

import net.draviria.justifylasers.platform.GameVersion;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Laser sabers: an item whose id ends in "saber", lit or dark as stored on the stack. A lit saber
 * strikes what the player swings at.
 */
public final class SaberCombat {
    /**
     * Length in blocks of the strike ray from the eye along the view vector.
     */
    private static final double REACH = 3.0;

    public static boolean isSaber(ItemStack stack) {
        return !stack.isEmpty() && BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath().endsWith("saber");
    }

    public static boolean lit(ItemStack stack) {
        return isSaber(stack) && GameVersion.itemData(stack).getBooleanOr("SaberLit", false);
    }

    public static void toggle(Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (!isSaber(stack) || player.isSpectator()) return;
        CompoundTag data = GameVersion.itemData(stack);
        // A missing flag reads as false, so the first toggle lights the saber.
        data.putBoolean("SaberLit", !data.getBooleanOr("SaberLit", false));
        GameVersion.setItemData(stack, data);
        player.getInventory().setChanged();
    }

    /** Strikes the nearest living entity the player looks at within reach. */
    public static void swing(ServerPlayer player, InteractionHand hand) {
        // Dead or spectating players and unlit hands return before any entity search.
        if (!player.isAlive() || player.isSpectator() || !lit(player.getItemInHand(hand))) return;
        Vec3 eye = player.getEyePosition();
        Vec3 reach = eye.add(player.getViewVector(1.0F).scale(REACH));
        Entity target = null;
        double best = Double.MAX_VALUE;
        // The search box spans eye to ray end, widened by 0.5, and leaves out the player; the
        // filter keeps only living, alive, non-spectating entities.
        for (Entity entity : player.level().getEntities(player, new AABB(eye, reach).inflate(0.5),
                entity -> entity instanceof LivingEntity && entity.isAlive() && !entity.isSpectator())) {
            // Each box grows by 0.3 before the clip, so a ray that passes just beside an entity
            // still hits it.
            var hit = entity.getBoundingBox().inflate(0.3).clip(eye, reach);
            // Keeps the closest entry point. Hits at 1.5 and 2.0 blocks give squares 2.25 and 4.0,
            // so the first wins, and on a tie the earlier entity stays.
            if (hit.isPresent() && eye.distanceToSqr(hit.get()) < best) {
                best = eye.distanceToSqr(hit.get());
                target = entity;
            }
        }
        // Seven points of player-attack damage, dealt only when some entity was hit.
        if (target != null) target.hurtServer(player.level(), player.damageSources().playerAttack(player), 7.0F);
    }

    private SaberCombat() {}
}
