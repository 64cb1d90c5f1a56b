/*
 * Just before any ServerLevel closes, runs RigidBodyWorld.close for that level, ahead of vanilla's
 * own shutdown work.
 */
package net.draviria.justifylasers.loader.neoforge.mixin;

import net.draviria.justifylasers.loader.neoforge.physics.RigidBodyWorld;
import net.minecraft.server.level.ServerLevel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerLevel.class)
public abstract class RigidBodyWorldMixin {
    @Inject(method = "close", at = @At("HEAD"))
    private void justifylasers$closeBodies(CallbackInfo callback) {
        RigidBodyWorld.close((ServerLevel) (Object) this);
    }
}
