/*
 * Releases the rigid bodies of a server level when that level closes.
 */
package net.draviria.justifylasers.loader.forge.mixin;

import net.draviria.justifylasers.loader.forge.physics.RigidBodyWorld;
import net.minecraft.server.level.ServerLevel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerLevel.class)
public abstract class RigidBodyWorldMixin {
	@Inject(method = "close()V", at = @At("HEAD"))
	private void justifylasers$closeBodies(CallbackInfo ci) {
		// Injected at HEAD, so RigidBodyWorld sees the level before ServerLevel's own shutdown
		// work runs.
		RigidBodyWorld.close((ServerLevel) (Object) this);
	}
}
