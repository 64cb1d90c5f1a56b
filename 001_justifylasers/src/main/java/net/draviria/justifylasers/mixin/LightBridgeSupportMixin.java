/*
 * Stops the server from treating an entity as having no blocks around it when a laser beam
 * supports the entity or a light bridge lies just beneath it.
 */
package net.draviria.justifylasers.mixin;

import net.draviria.justifylasers.bridge.LightBridgeNetwork;
import net.draviria.justifylasers.laser.LaserBeamEffects;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ServerGamePacketListenerImpl.class)
public abstract class LightBridgeSupportMixin {
    @Inject(method = "noBlocksAround", at = @At("RETURN"), cancellable = true)
    private void justifylasers$bridgeIsGround(Entity entity, CallbackInfoReturnable<Boolean> cir) {
        // Only a true result is ever overridden. The probe box is the entity's box grown by 0.0625
        // on every side and stretched 0.55 downward, so a bridge whose top lies within 0.6125
        // below the feet counts as ground.
        if (cir.getReturnValueZ() && (LaserBeamEffects.supports(entity)
                || !LightBridgeNetwork.collisions(entity.level(),
                entity.getBoundingBox().inflate(0.0625).expandTowards(0, -0.55, 0))
                .isEmpty())) {
            cir.setReturnValue(false);
        }
    }
}
