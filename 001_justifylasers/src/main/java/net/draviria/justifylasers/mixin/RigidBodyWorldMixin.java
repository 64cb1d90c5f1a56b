/*
 * Injects at the head of ServerLevel.close so that RigidBodyWorld.close runs for that level before
 * the rest of the shutdown.
 */
package net.draviria.justifylasers.mixin;

import net.draviria.justifylasers.physics.RigidBodyWorld;
import net.minecraft.server.level.ServerLevel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Releases the level's rigid bodies when the server level closes. */
@Mixin(ServerLevel.class)
public abstract class RigidBodyWorldMixin {
    @Inject(method = "close", at = @At("HEAD"))
    private void justifylasers$closeBodies(CallbackInfo ci) {
        // Placed at HEAD, so it runs before the rest of the close method and before any of the
        // level's state that close releases is gone.
        RigidBodyWorld.close((ServerLevel)(Object)this);
    }
}
