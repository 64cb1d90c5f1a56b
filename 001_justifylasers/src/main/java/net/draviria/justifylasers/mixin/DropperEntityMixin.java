/*
 * Links server-side entities to the dropper records in DropperStorage, which is kept per level. A
 * pending recall is handled on the entity's next base tick. Removal by killing or discarding is
 * recorded so the storage can track it. Both paths mark the storage dirty only when something
 * changed.
 */
package net.draviria.justifylasers.mixin;

import net.draviria.justifylasers.fizzler.FizzlerNetwork;
import net.draviria.justifylasers.platform.DropperStorage;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Entity.class)
public abstract class DropperEntityMixin {
	@Inject(method = "baseTick", at = @At("HEAD"), cancellable = true)
	private void justifylasers$recallDelivery(CallbackInfo ci) {
		Entity entity = (Entity) (Object) this;
		if (!(entity.level() instanceof ServerLevel world)) {
			return;
		}
		DropperStorage storage = DropperStorage.get(world);
		// consumeRecall also clears the request, so each recall runs only once. Cancelling skips
		// the rest of baseTick for this tick, after FizzlerNetwork.recall has acted on the entity.
		if (storage.data.consumeRecall(entity.getUUID())) {
			FizzlerNetwork.recall(entity);
			storage.setDirty();
			ci.cancel();
		}
	}

	@Inject(method = "setRemoved", at = @At("TAIL"))
	private void justifylasers$deliveryRemoved(Entity.RemovalReason reason, CallbackInfo ci) {
		Entity entity = (Entity) (Object) this;
		// The reason is read back from the entity after removal instead of taken from the
		// parameter. Any reason other than KILLED or DISCARDED, such as unloading, leaves the
		// record unchanged.
		Entity.RemovalReason actual = entity.getRemovalReason();
		if (actual != Entity.RemovalReason.KILLED && actual != Entity.RemovalReason.DISCARDED) {
			return;
		}
		if (entity.level() instanceof ServerLevel world) {
			DropperStorage storage = DropperStorage.get(world);
			if (storage.data.markRemoved(entity.getUUID())) {
				storage.setDirty();
			}
		}
	}
}
