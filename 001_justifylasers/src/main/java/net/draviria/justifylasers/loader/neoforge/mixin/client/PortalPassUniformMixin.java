/*
 * Hooks Iris's program uniform update. @Pseudo lets the mixin target a class that may be absent at
 * build time. One mirror clip plane binding is kept per uniforms object, and it is bound after
 * each update before the object is passed to the model bridge.
 */
package net.draviria.justifylasers.loader.neoforge.mixin.client;

import net.draviria.justifylasers.loader.neoforge.client.compat.MirrorClipPlane;
import net.draviria.justifylasers.loader.neoforge.client.render.IrisModelBridge;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Binds the mirror clip plane after Iris has updated a program's uniforms.
 */
@Pseudo
@Mixin(targets = "net.irisshaders.iris.gl.program.ProgramUniforms", remap = false)
public abstract class PortalPassUniformMixin {
   /**
    * One binding per ProgramUniforms instance, created along with it.
    */
   @Unique private final MirrorClipPlane.ProgramBinding justifylasers$plane = new MirrorClipPlane.ProgramBinding();

   /**
    * At RETURN, so the plane is bound after Iris has set its own uniforms for the program.
    */
   @Inject(method = "update", at = @At("RETURN"), remap = false)
   private void justifylasers$cameraPlane(CallbackInfo info) {
      justifylasers$plane.bind();
      IrisModelBridge.programBound(this);
   }
}
