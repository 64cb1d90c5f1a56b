/*
 * Hooks shader program binding so GpuSkinning learns which program handle was just bound.
 */
package net.draviria.justifylasers.mixin.client;

import net.draviria.justifylasers.client.render.GpuSkinning;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_5944;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Notifies {@link GpuSkinning} with the program handle after each {@code bind}.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_5944.class)
abstract class GpuSkinSamplerMixin {
    /**
     * TAIL places the call after the rest of bind has run.
     */
    @Inject(method = "bind", at = @At("TAIL"))
    private void skinSamplers(CallbackInfo ci) {
        // The cast through Object is needed because the mixin class does not extend class_5944 in
        // source; the mixin instance itself is also passed as the first argument.
        GpuSkinning.programBound(this, ((class_5944) (Object) this).method_1270());
    }
}
