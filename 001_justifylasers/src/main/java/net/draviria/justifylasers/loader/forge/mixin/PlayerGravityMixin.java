/*
 * Adjusts the second 0.003 constant in LivingEntity.aiStep through PlayerGravity.scale.
 */
package net.draviria.justifylasers.loader.forge.mixin;

import net.draviria.justifylasers.loader.forge.gel.PlayerGravity;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

@Mixin(LivingEntity.class)
public abstract class PlayerGravityMixin {
	private double justifylasers$playerGravity(double gravity) {
		return PlayerGravity.scale((LivingEntity) (Object) this, gravity);
	}

	@ModifyConstant(method = "aiStep()V", constant = @Constant(doubleValue = 0.003D, ordinal = 1))
	private double justifylasers$verticalRestThreshold(double threshold) {
		// Math.min means scaling can only lower the threshold: a scaled 0.0015 is used, while a
		// scaled 0.006 leaves 0.003.
		return Math.min(threshold, PlayerGravity.scale((LivingEntity) (Object) this, threshold));
	}
}
