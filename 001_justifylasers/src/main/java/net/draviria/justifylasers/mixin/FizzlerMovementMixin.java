/*
 * Connects fizzler fields and gel to entity movement. Entities that collide normally are checked
 * after vanilla collision has reduced the requested motion. A touch on a fizzler, or a gel blob
 * hitting something, turns the motion into zero. Otherwise GelMotion sees both the requested and
 * the allowed motion, and the allowed motion is kept.
 */
package net.draviria.justifylasers.mixin;

import net.draviria.justifylasers.entity.GelBlobEntity;
import net.draviria.justifylasers.fizzler.FizzlerNetwork;
import net.draviria.justifylasers.gel.GelMotion;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(value = Entity.class, priority = 1100)
public abstract class FizzlerMovementMixin {
	@Shadow
	private Vec3 collide(Vec3 movement) {
		throw new AssertionError();
	}

	@Inject(method = "move", at = @At("HEAD"), cancellable = true)
	private void justifylasers$fieldNoClipContact(MoverType type, Vec3 movement, CallbackInfo ci) {
		Entity entity = (Entity) (Object) this;
		if (entity.noPhysics && FizzlerNetwork.touch(entity, movement)) {
			ci.cancel();
		}
	}

	@Redirect(method = "move", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/Entity;collide(Lnet/minecraft/world/phys/Vec3;)Lnet/minecraft/world/phys/Vec3;"))
	private Vec3 justifylasers$fieldContact(Entity entity, Vec3 requested) {
		// Collision is worked out first, so fizzler contact uses the motion that will actually
		// happen, not the motion that was requested.
		Vec3 allowed = collide(requested);
		if (FizzlerNetwork.touch(entity, allowed)) {
			return Vec3.ZERO;
		}
		if (entity instanceof GelBlobEntity blob && blob.contact(requested, allowed)) {
			return Vec3.ZERO;
		}
		// Runs only when neither check above stopped the move. GelMotion gets both vectors and can
		// compare them to see which axes were blocked.
		GelMotion.contact(entity, requested, allowed);
		return allowed;
	}
}
