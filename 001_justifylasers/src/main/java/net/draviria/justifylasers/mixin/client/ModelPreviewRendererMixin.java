/*
 * Adds the mod's model preview as a picture-in-picture renderer of the GUI renderer and signals it
 * at the start of each GUI frame. The renderer list is replaced at the head of the constructor,
 * before the constructor reads it.
 */
package net.draviria.justifylasers.mixin.client;

import java.util.ArrayList;
import java.util.List;

import net.draviria.justifylasers.client.render.ModelPreviewRenderer;
import net.minecraft.client.gui.render.GuiRenderer;
import net.minecraft.client.gui.render.pip.PictureInPictureRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(GuiRenderer.class)
abstract class ModelPreviewRendererMixin {
    @ModifyVariable(method = "<init>", at = @At("HEAD"), argsOnly = true)
    private static List<PictureInPictureRenderer<?>> justifyPreviews(List<PictureInPictureRenderer<?>> original) {
        // Under NeoForge the list is left alone; otherwise the preview renderer is appended to a copy.
        if (ModelPreviewRenderer.class.getClassLoader()
                .getResource("net/neoforged/neoforge/client/gui/PictureInPictureRendererRegistration.class") != null) {
            return original;
        }
        // The copy is extended instead of the argument list, so the caller's list is not modified.
        ArrayList<PictureInPictureRenderer<?>> renderers = new ArrayList<>(original);
        renderers.add(new ModelPreviewRenderer());
        return renderers;
    }

    @Inject(method = "render", at = @At("HEAD"))
    private void justifyPreviewFrame(CallbackInfo ci) {
        // Called at the head of every GUI render, before the rest of that render runs.
        ModelPreviewRenderer.beginFrame();
    }
}
