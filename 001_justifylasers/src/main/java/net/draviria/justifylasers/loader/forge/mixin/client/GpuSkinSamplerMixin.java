/*
 * After each ShaderInstance.apply, passes the shader instance and its program id to
 * GpuSkinning.programBound, so skinning code learns which program was just bound.
 */
package net.draviria.justifylasers.loader.forge.mixin.client;

import net.draviria.justifylasers.loader.forge.client.render.GpuSkinning;
import net.minecraft.client.renderer.ShaderInstance;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ShaderInstance.class)
abstract class GpuSkinSamplerMixin {
    @Inject(method = "apply()V", at = @At("TAIL"))
    private void skinSamplers(CallbackInfo ci) {
        GpuSkinning.programBound(this, ((ShaderInstance) (Object) this).getId());
    }
}
