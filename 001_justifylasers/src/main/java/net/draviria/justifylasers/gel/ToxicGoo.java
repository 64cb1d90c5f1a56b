/*
 * Handles entities touching toxic goo on the server. Once an entity's bottom sits more than 0.015
 * below the goo surface in that block, living entities die, gel blobs are discarded and anything
 * else is handed to FizzlerNetwork.dissolve.
 */
package net.draviria.justifylasers.gel;

import net.draviria.justifylasers.entity.GelBlobEntity;
import net.draviria.justifylasers.fizzler.FizzlerNetwork;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;

public final class ToxicGoo {
    /**
     * Kills living entities, removes gel blobs and dissolves anything else that sinks below the goo surface.
     * Creative and spectator players are spared.
     */
    public static void touch(Level world, BlockPos pos, Entity entity) {
        if (world.isClientSide() || !entity.isAlive() || entity.isSpectator()) return;
        FluidState fluid = world.getFluidState(pos);
        var box = entity.getBoundingBox();
        // The surface is the block's Y plus the fluid height, e.g. 64 + 0.875 = 64.875. A box
        // bottom at or above 64.86 is left alone.
        double surface = pos.getY() + fluid.getHeight(world, pos);
        if (!(fluid.getType() instanceof ToxicGooFluid) || box.minY >= surface - 0.015) return;
        if (entity instanceof ServerPlayer player) {
            var mode = player.gameMode.getGameModeForPlayer();
            if (mode == GameType.CREATIVE || mode == GameType.SPECTATOR) return;
        } else if (entity instanceof Player player && player.getAbilities().instabuild) {
            return;
        }

        if (entity instanceof LivingEntity living) {
            // Health is set to zero and die is called directly with the out-of-world damage
            // source, instead of dealing damage.
            living.setHealth(0);
            living.die(living.damageSources().fellOutOfWorld());
        } else if (entity instanceof GelBlobEntity) {
            entity.discard();
        } else {
            // The dissolve position is lifted to 0.025 above the surface. For example, a box
            // bottom of 64.5 under a surface of 64.875 gives a lift of 0.4. The lift is clamped so
            // it is never negative.
            double appended = Math.max(0, surface + 0.025 - box.minY);
            var velocity = entity.getDeltaMovement();
            FizzlerNetwork.dissolve(entity, entity.position().add(0, appended, 0), velocity);
        }
    }

    private ToxicGoo() {
    }
}
