package net.draviria.justifylasers.mixin;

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
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hands an entity's moves to what replaces them, in the order RigidBodyWorld uses for the bodies
 * it steps itself: a faith flight, then funnel or tube flow, then portal entry assist and
 * traversal, which move the entity on their own.
 */
@Mixin(Entity.class)
public abstract class PortalMovementMixin {
    @Inject(method = "move", at = @At("HEAD"), cancellable = true)
    private void justifylasers$guidedMove(MoverType type, Vec3 movement, CallbackInfo ci) {
        Entity entity = (Entity) (Object) this;
        if (entity instanceof PhysicalCubeEntity) return;
        Vec3 guided = FunnelMotion.move(entity, type, FaithMotion.move(entity, type, movement));
        if (PortalEntryAssist.move(entity, type, guided) || PortalTraversal.move(entity, type, guided)) {
            ci.cancel();
        } else if (guided != movement) {
            // The guided move runs in place of the requested one; flight and flow apply once a
            // tick, so the nested move passes them unchanged.
            ci.cancel();
            entity.move(type, guided);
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
