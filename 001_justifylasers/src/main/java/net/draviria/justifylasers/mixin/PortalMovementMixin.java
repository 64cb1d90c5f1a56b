package net.draviria.justifylasers.mixin;

import com.llamalad7.mixinextras.sugar.Local;

import net.draviria.justifylasers.entity.PhysicalCubeEntity;
import net.draviria.justifylasers.faith.FaithMotion;
import net.draviria.justifylasers.funnel.FunnelMotion;
import net.draviria.justifylasers.portal.PortalEntryAssist;
import net.draviria.justifylasers.portal.PortalTraversal;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hands an entity's moves to what replaces them, in the order RigidBodyWorld uses for the bodies
 * it steps itself: a faith flight, then funnel or tube flow, then portal entry assist and
 * traversal, which move the entity on their own.
 */
@Mixin(Entity.class)
public abstract class PortalMovementMixin {
    @ModifyVariable(method = "move", at = @At("HEAD"), argsOnly = true)
    private Vec3 justifylasers$guidedMovement(Vec3 movement, @Local(argsOnly = true) MoverType type) {
        Entity entity = (Entity) (Object) this;
        if (entity instanceof PhysicalCubeEntity) return movement;
        return FunnelMotion.move(entity, type, FaithMotion.move(entity, type, movement));
    }

    @Inject(method = "move", at = @At("HEAD"), cancellable = true)
    private void justifylasers$portalMove(MoverType type, Vec3 movement, CallbackInfo ci) {
        Entity entity = (Entity) (Object) this;
        if (!(entity instanceof PhysicalCubeEntity)
                && (PortalEntryAssist.move(entity, type, movement) || PortalTraversal.move(entity, type, movement))) {
            ci.cancel();
        }
    }

    @Inject(method = "move", at = @At("RETURN"))
    private void justifylasers$moved(MoverType type, Vec3 movement, CallbackInfo ci) {
        Entity entity = (Entity) (Object) this;
        if (entity instanceof PhysicalCubeEntity) return;
        PortalTraversal.moved(entity);
        FaithMotion.moved(entity);
    }
}
