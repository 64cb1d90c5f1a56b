/*
 * Applies toxic goo to an entity on the server once the entity's bottom is more than 0.015 below
 * the fluid surface. Creative and spectator players are exempt. Living entities die with
 * out-of-world damage, gel blobs are removed, and any other entity is dissolved through the
 * fizzler at a point lifted to the surface.
 */
package net.draviria.justifylasers.loader.forge.gel;

import net.draviria.justifylasers.loader.forge.entity.GelBlobEntity;
import net.draviria.justifylasers.loader.forge.fizzler.FizzlerNetwork;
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
    public static void touch(Level level, BlockPos pos, Entity entity) {
        if (level.isClientSide || !entity.isAlive() || entity.isSpectator()) {
            return;
        }
        FluidState fluid = level.getFluidState(pos);
        // Surface height is the block's y plus the fluid height: at y 64 with height 0.5 it is
        // 64.5, and an entity whose minY is 64.49 is left alone because 64.49 ≥ 64.485.
        double surface = pos.getY() + fluid.getHeight(level, pos);
        if (!(fluid.getType() instanceof ToxicGooFluid)
                || entity.getBoundingBox().minY >= surface - 0.015) {
            return;
        }
        // Server players are judged by game mode; other Player instances are judged by the
        // instabuild ability.
        if (entity instanceof ServerPlayer player) {
            GameType mode = player.gameMode.getGameModeForPlayer();
            if (mode == GameType.CREATIVE || mode == GameType.SPECTATOR) {
                return;
            }
        } else if (entity instanceof Player player && player.getAbilities().instabuild) {
            return;
        }

        if (entity instanceof LivingEntity living) {
            // Health is zeroed and die is called directly, so no damage passes through the hurt
            // path.
            living.setHealth(0F);
            living.die(living.damageSources().fellOutOfWorld());
        } else if (entity instanceof GelBlobEntity) {
            entity.discard();
        } else {
            // Raises the contact point to 0.025 above the surface: with surface 64.5 and minY 64.2
            // the lift is 0.325. An entity already higher gets no lift.
            Vec3 contact = entity.position().add(0,
                    Math.max(0, surface + 0.025 - entity.getBoundingBox().minY), 0);
            FizzlerNetwork.dissolve(entity, contact, entity.getDeltaMovement());
        }
    }

    private ToxicGoo() {
    }
}
