/*
 * Mixes into the server's per-entity tracker so that, for gel blobs only, synced data that has
 * changed goes out at the very start of each sendChanges call. Other entities, and gel blobs with
 * nothing changed, keep the tracker's normal order.
 */
package net.draviria.justifylasers.loader.forge.mixin;

import net.draviria.justifylasers.loader.forge.entity.GelBlobEntity;
import net.minecraft.server.level.ServerEntity;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Flushes only real gel data changes at the start of ServerEntity#sendChanges, before its position packets.
 */
@Mixin(ServerEntity.class)
public abstract class GelTrackerTransitMixin {
	@Shadow @Final private Entity entity;

	/**
	 * Mixin swaps this stub for the tracker's real method, so the AssertionError body never runs.
	 */
	@Shadow
	private void sendDirtyEntityData() { throw new AssertionError(); }

	@Inject(method = "sendChanges()V", at = @At("HEAD"))
	private void justifylasers$resetGelBeforePosition(CallbackInfo ci) {
		// The isDirty check keeps the early flush from sending anything for a blob whose data has
		// not changed since the last send.
		if (entity instanceof GelBlobEntity && entity.getEntityData().isDirty())
			sendDirtyEntityData();
	}
}
