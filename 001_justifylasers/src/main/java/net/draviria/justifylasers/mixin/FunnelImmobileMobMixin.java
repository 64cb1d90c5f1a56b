/*
 * Lets server-side mobs flagged NoAi still move while a funnel carries them or a faith launch
 * cushions them. The aiStep wrapper widens the second isEffectiveAi check so that the travel step
 * runs for these mobs. The travel hook then replaces vanilla movement with its own, and the
 * argument hook zeroes steering input for any cushioned mob.
 */
package net.draviria.justifylasers.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.draviria.justifylasers.faith.FaithLaunch;
import net.draviria.justifylasers.funnel.FunnelMotion;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(LivingEntity.class)
public abstract class FunnelImmobileMobMixin {
    @WrapOperation(
            method = "aiStep",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/LivingEntity;isEffectiveAi()Z", ordinal = 1)
    )
    private boolean justifylasers$allowExternalTravel(LivingEntity entity,
                                                      Operation<Boolean> original) {
        // A true vanilla result always wins. Otherwise only server-side NoAi mobs that are
        // funnel-supported or launch-cushioned count as effective, and client-side results are
        // never changed.
        return original.call(entity) || !entity.level().isClientSide() && entity instanceof Mob mob
                && mob.isNoAi() && (FunnelMotion.supported(entity)
                || FaithLaunch.cushion(entity));
    }

    @Inject(method = "travel", at = @At("HEAD"), cancellable = true)
    private void justifylasers$externalTransport(Vec3 input, CallbackInfo ci) {
        LivingEntity e = (LivingEntity) (Object) this;
        // A cushioned mob not held by a funnel moves by its velocity, then gains 0.08 of downward
        // gravity and is scaled by 0.91 horizontally and 0.98 vertically. For example, a velocity
        // of (1, 0, 0) becomes (0.91, -0.0784, 0) for the next tick.
        if (!e.level().isClientSide() && e instanceof Mob mob && mob.isNoAi()
                && FaithLaunch.cushion(e) && !FunnelMotion.supported(e)) {
            e.move(MoverType.SELF, e.getDeltaMovement());
            e.setDeltaMovement(e.getDeltaMovement().add(0, -0.08, 0)
                    .multiply(0.91, 0.98, 0.91));
            ci.cancel();
        } else if (!e.level().isClientSide() && e instanceof Mob mob && mob.isNoAi()
                && FunnelMotion.supported(e)) {
            // A funnel-held mob moves by its current velocity with no gravity or drag added, so
            // the velocity stays whatever funnel code last set.
            e.move(MoverType.SELF, e.getDeltaMovement());
            ci.cancel();
        }
    }

    @ModifyVariable(method = "travel", at = @At("HEAD"), argsOnly = true)
    private Vec3 justifylasers$faithAirSteering(Vec3 input) {
        // This applies to every Mob, not only NoAi ones, so no launched mob can steer itself while
        // cushioned.
        return (Object) this instanceof Mob && FaithLaunch.cushion((LivingEntity) (Object) this)
                ? Vec3.ZERO : input;
    }
}
