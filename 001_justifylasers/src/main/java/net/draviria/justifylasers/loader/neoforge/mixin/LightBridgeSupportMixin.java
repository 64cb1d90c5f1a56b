package net.draviria.justifylasers.loader.neoforge.mixin;

import net.draviria.justifylasers.loader.neoforge.bridge.LightBridgeNetwork;
import net.draviria.justifylasers.loader.neoforge.laser.LaserBeamEffects;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * A player held up by a light bridge or a laser beam has no blocks around as far
 * as the ground lookup is concerned. Treat the bridge segment below, or the beam
 * support, as ground.
 */
@Mixin(ServerGamePacketListenerImpl.class)
public abstract class LightBridgeSupportMixin {
    @Inject(method = "noBlocksAround", at = @At("RETURN"), cancellable = true)
    private void justifylasers$bridgeIsGround(Entity entity, CallbackInfoReturnable<Boolean> cir) {
        // Only a true result is overridden. The probe is the bounding box grown 0.0625 on each
        // side and stretched 0.55 down, so a bridge just underfoot counts as ground.
        if (cir.getReturnValueZ() && (LaserBeamEffects.supports(entity) || !LightBridgeNetwork.collisions(entity.level(), entity.getBoundingBox().inflate(0.0625).expandTowards(0.0, -0.55, 0.0)).isEmpty())) {
            cir.setReturnValue(false);
        }
    }
}
