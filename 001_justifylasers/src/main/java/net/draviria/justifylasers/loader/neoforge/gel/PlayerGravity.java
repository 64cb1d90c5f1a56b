/*
 * Computes the gravity applied to players, scaling vanilla gravity by the configured playerGravity
 * while a player moves ordinarily.
 */
package net.draviria.justifylasers.loader.neoforge.gel;

import net.draviria.justifylasers.loader.neoforge.registry.ModGels;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

public final class PlayerGravity {
	public static boolean ordinary(Entity e) {
		return e instanceof Player p && ModGels.BLOB != null && !p.getAbilities().flying
				&& !p.isSpectator() && !p.isNoGravity() && !p.isInWater() && !p.isInLava()
				&& !p.isFallFlying() && !p.isPassenger();
	}

	public static double scale(Entity e, double vanilla) {
		// playerGravity 32 leaves vanilla unchanged; 16 halves it, e.g. 0.08 becomes 0.04.
		return ordinary(e) ? vanilla * GelNetwork.config(e.level()).playerGravity / 32.0 : vanilla;
	}

	public static double acceleration(Player p) {
		if (p.isNoGravity())
			return 0;
		// Slow falling lowers gravity to 0.01 only while the player is not rising.
		double vanilla = p.getDeltaMovement().y <= 0 && p.hasEffect(MobEffects.SLOW_FALLING) ? 0.01 : 0.08;
		return scale(p, vanilla);
	}

	private PlayerGravity() {
	}
}
