/*
 * For gel blob entities only, sends any pending synced-data changes at the very start of each
 * tracker update. This puts them ahead of the position and motion packets that sendChanges builds
 * afterwards.
 */
package net.draviria.justifylasers.mixin;

import net.draviria.justifylasers.entity.GelBlobEntity;
import net.minecraft.server.level.ServerEntity;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerEntity.class)
public abstract class GelTrackerTransitMixin {
    @Shadow @Final private Entity entity;

    @Shadow
    private void sendDirtyEntityData() {
        // Never runs, because the shadow stands for the real ServerEntity method.
        throw new AssertionError();
    }

    @Inject(method = "sendChanges", at = @At("HEAD"))
    private void justifylasers$resetGelBeforePosition(CallbackInfo ci) {
        // The dirty check avoids an empty send, and other entity types keep vanilla packet order.
        if (entity instanceof GelBlobEntity && entity.getEntityData().isDirty())
            sendDirtyEntityData();
    }
}
