package net.draviria.justifylasers.mixin;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import net.draviria.justifylasers.gel.PlayerGravity;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

/**
 * Scales every {@link LivingEntity}'s effective gravity through
 * {@link PlayerGravity}.
 */
@Mixin(LivingEntity.class)
public abstract class PlayerGravityMixin {

    /**
     * Scales {@link LivingEntity#getEffectiveGravity()} with {@link PlayerGravity}.
     */
    @ModifyReturnValue(method = "getEffectiveGravity", at = @At("RETURN"))
    private double justifylasers$playerGravity(double original) {
        // Applies to every living entity; PlayerGravity.scale decides per entity what, if
        // anything, changes.
        return PlayerGravity.scale((LivingEntity)(Object)this, original);
    }

    /**
     * Scales the small vertical-velocity threshold in {@code aiStep} along with
     * gravity, never raising it above vanilla's value.
     */
    @ModifyConstant(method = "aiStep",
        constant = @Constant(doubleValue = 0.003D, ordinal = 2))
    private double justifylasers$verticalRestThreshold(double original) {
        // Ordinal 2 picks the third 0.003D literal in aiStep. The min keeps the threshold at or
        // below vanilla's, so a scaled 0.0015 is used, while a scaled 0.006 is clamped back to
        // 0.003.
        return Math.min(original,
            PlayerGravity.scale((LivingEntity)(Object)this, original));
    }
}
