/*
 * Hooks the uniform update of the Iris shader pipeline, a class that may be absent, hence @Pseudo.
 * After each update it binds the mirror clip plane and tells GpuSkinning which GL program is
 * current.
 */
package net.draviria.justifylasers.loader.forge.mixin.client;

import net.draviria.justifylasers.loader.forge.client.compat.MirrorClipPlane;
import net.draviria.justifylasers.loader.forge.client.render.GpuSkinning;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL20;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "net/irisshaders/iris/gl/program/ProgramUniforms", remap = false)
public abstract class PortalPassUniformMixin {
	/**
	 * Each ProgramUniforms instance gets its own binding.
	 */
	@Unique private final MirrorClipPlane.ProgramBinding justifylasers$plane =
			new MirrorClipPlane.ProgramBinding();

	@Inject(method = "update", at = @At("RETURN"), remap = false)
	private void justifylasers$cameraPlane(final CallbackInfo ci) {
		justifylasers$plane.bind();
		// The program id is read from GL after the plane binding and passed together with this
		// uniform object.
		GpuSkinning.programBound(this, GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM));
	}
}
