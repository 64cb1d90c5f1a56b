package net.draviria.justifylasers.loader.neoforge.mixin;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import net.draviria.justifylasers.loader.neoforge.gel.PlayerGravity;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

/**
 * Scales a living entity's effective gravity by its character gravity.
 */
@Mixin(LivingEntity.class)
public abstract class PlayerGravityMixin {
    /**
     * Every return path of getEffectiveGravity is scaled, so every caller sees the character
     * gravity.
     */
    @ModifyReturnValue(method = "getEffectiveGravity", at = @At("RETURN"))
    private double justifylasers$playerGravity(double gravity) {
        return PlayerGravity.scale((LivingEntity) (Object) this, gravity);
    }

    /**
     * Scales the vertical rest threshold with the character gravity, never raising
     * it above the vanilla value.
     */
    @ModifyConstant(method = "aiStep", constant = @Constant(doubleValue = 0.003, ordinal = 2))
    private double justifylasers$verticalRestThreshold(double threshold) {
        // The min caps the result at the vanilla value. A scaled 0.0015 is used, while a scaled
        // 0.006 falls back to 0.003.
        return Math.min(threshold, PlayerGravity.scale((LivingEntity) (Object) this, threshold));
    }
}
