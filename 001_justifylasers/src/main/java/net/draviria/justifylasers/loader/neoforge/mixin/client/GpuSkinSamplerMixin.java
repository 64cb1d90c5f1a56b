/*
 * Hooks the end of ShaderInstance.apply() so that, once a shader program has been applied,
 * GpuSkinning is told which instance and program id are now bound.
 */
package net.draviria.justifylasers.loader.neoforge.mixin.client;

import net.draviria.justifylasers.loader.neoforge.client.render.GpuSkinning;
import net.minecraft.client.renderer.ShaderInstance;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ShaderInstance.class)
abstract class GpuSkinSamplerMixin {
    @Inject(method = "apply()V", at = @At("TAIL"))
    private void skinSamplers(CallbackInfo callback) {
        // Casting through Object lets the mixin call the target class's getId().
        GpuSkinning.programBound(
                this,
                ((ShaderInstance) (Object) this).getId()
        );
    }
}
