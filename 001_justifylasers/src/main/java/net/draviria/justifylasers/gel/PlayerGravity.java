/*
 * Gives the per-tick gravity used for players. acceleration is 0.01 under Slow Falling while not
 * rising, else 0.08, and zero without gravity; scale multiplies that by playerGravity/32 from the
 * gel config, only for players not flying, spectating, in water or lava, gliding or riding.
 */
package net.draviria.justifylasers.gel;

import net.draviria.justifylasers.registry.ModGels;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

/** Server-owned application of the player-only gravity setting. */
public final class PlayerGravity {
	private PlayerGravity() {
	}

	public static boolean ordinary(Entity entity) {
		return entity instanceof Player player && ModGels.BLOB != null
			&& !player.getAbilities().flying && !player.isSpectator() && !player.isNoGravity()
			&& !player.isInWater() && !player.isInLava() && !player.isFallFlying() && !player.isPassenger();
	}

	public static double scale(Entity entity, double vanilla) {
		// A setting of 32 leaves vanilla gravity unchanged; 16 turns 0.08 into 0.04.
		return ordinary(entity)
			? vanilla * GelNetwork.config(entity.level()).playerGravity / 32.0
			: vanilla;
	}

	/** Per-tick gravity for the player, including Slow Falling and the configured scale. */
	public static double acceleration(Player player) {
		if (player.isNoGravity()) return 0.0;
		double vanilla = player.getDeltaMovement().y <= 0.0 && player.hasEffect(MobEffects.SLOW_FALLING) ? 0.01 : 0.08;
		return scale(player, vanilla);
	}
}
