/*
 * Handles an entity touching toxic goo on the server. Nothing happens unless the entity's bottom
 * lies more than 0.015 below the fluid surface, and creative or spectator players are spared.
 * Living entities are killed, gel blobs are discarded, and anything else is dissolved through
 * FizzlerNetwork.
 */
package net.draviria.justifylasers.loader.neoforge.gel;

import net.draviria.justifylasers.loader.neoforge.entity.GelBlobEntity;
import net.draviria.justifylasers.loader.neoforge.fizzler.FizzlerNetwork;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;

/**
 * Toxic goo kills living entities that sink into it, removes gel blobs and
 * dissolves everything else. Creative and spectator players are spared.
 */
public final class ToxicGoo {
    public static void touch(
            Level world,
            BlockPos position,
            Entity entity) {
        if (world.isClientSide()
                || !entity.isAlive()
                || entity.isSpectator()) return;
        FluidState fluid = world.getFluidState(position);
        if (!(fluid.getType() instanceof ToxicGooFluid)) {
            return;
        }
        // For goo at y 64 with fluid height 0.875 the surface is 64.875, so an entity whose bottom
        // is at 64.87 is left alone.
        double surface = position.getY() + fluid.getHeight(world, position);
        if (entity.getBoundingBox().minY >= surface - 0.015) return;
        // Server players are judged by game mode; any other Player instance is spared when its
        // instabuild ability is set.
        if (entity instanceof ServerPlayer player) {
            GameType mode = player.gameMode.getGameModeForPlayer();
            if (mode == GameType.CREATIVE || mode == GameType.SPECTATOR) return;
        } else if (entity instanceof Player player && player.getAbilities().instabuild) {
            return;
        }
        if (entity instanceof LivingEntity living) {
            // Health is zeroed before die is called with the fell-out-of-world damage source.
            living.setHealth(0.0F);
            living.die(living.damageSources().fellOutOfWorld());
        } else if (entity instanceof GelBlobEntity) {
            entity.discard();
        } else {
            // Dissolve from just above the goo surface.
            double target = surface + 0.025;
            Vec3 dropped = entity.position().add(0,
                    Math.max(0, target - entity.getBoundingBox().minY), 0);
            FizzlerNetwork.dissolve(entity, dropped, entity.getDeltaMovement());
        }
    }

    private ToxicGoo() {}
}
