/*
 * At the head of Entity.move, hands the entity and its requested movement to
 * RigidBodySupport.prepare and then to RigidBodyContact.prepare, before the movement is resolved
 * against collisions.
 */
package net.draviria.justifylasers.mixin;

import net.draviria.justifylasers.physics.RigidBodyContact;
import net.draviria.justifylasers.physics.RigidBodySupport;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Prepares body support and contact before each self- or player-driven move. */
@Mixin(Entity.class)
public abstract class RigidBodySupportMixin {
    @Inject(method = "move", at = @At("HEAD"))
    private void justifylasers$settleBodySupport(MoverType type, Vec3 movement, CallbackInfo ci) {
        // Other mover types, such as piston or shulker pushes, skip both preparations.
        if (type == MoverType.SELF || type == MoverType.PLAYER) {
            RigidBodySupport.prepare((Entity)(Object)this, movement);
            // Runs after support preparation; the two calls are always made in this order.
            RigidBodyContact.prepare((Entity)(Object)this, movement);
        }
    }
}
