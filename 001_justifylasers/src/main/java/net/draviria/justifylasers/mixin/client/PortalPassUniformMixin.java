/*
 * Attaches to Iris's program uniform class, and @Pseudo lets the mod load when that class is
 * absent. After each uniform update, it binds the mod's clip plane and reports the uniform object
 * to IrisModelBridge.
 */
package net.draviria.justifylasers.mixin.client;

import net.draviria.justifylasers.client.compat.MirrorClipPlane;
import net.draviria.justifylasers.client.render.IrisModelBridge;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "net.irisshaders.iris.gl.program.ProgramUniforms", remap = false)
public abstract class PortalPassUniformMixin {
  /**
   * Created along with each target instance, so every ProgramUniforms object keeps its own
   * binding.
   */
  @Unique
  private final MirrorClipPlane.ProgramBinding justifylasers$plane = new MirrorClipPlane.ProgramBinding();

  /**
   * At RETURN, so the binding happens after Iris has finished its own update for this object.
   */
  @Inject(method = "update", at = @At("RETURN"), remap = false)
  private void justifylasers$cameraPlane(CallbackInfo ci) {
    justifylasers$plane.bind();
    IrisModelBridge.programBound(this);
  }
}
