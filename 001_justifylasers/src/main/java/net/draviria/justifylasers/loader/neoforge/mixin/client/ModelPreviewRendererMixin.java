/*
 * Supplies the mod's model preview renderer to the GUI's picture-in-picture renderer list and
 * resets preview state at the start of each GUI render.
 */
package net.draviria.justifylasers.loader.neoforge.mixin.client;

import java.util.ArrayList;
import java.util.List;

import net.draviria.justifylasers.loader.neoforge.client.render.ModelPreviewRenderer;
import net.minecraft.client.gui.render.GuiRenderer;
import net.minecraft.client.gui.render.pip.PictureInPictureRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(GuiRenderer.class)
abstract class ModelPreviewRendererMixin {
    // Only add the preview renderer by hand when NeoForge's own registration hook is absent.
    private static List<PictureInPictureRenderer<?>> justifyPreviews(List<PictureInPictureRenderer<?>> original) {
        // The test is whether the class file can be found as a resource; if it is found, the list
        // comes back unchanged.
        if (ModelPreviewRenderer.class.getClassLoader().getResource("net/neoforged/neoforge/client/gui/PictureInPictureRendererRegistration.class") != null) {
            return original;
        }
        // Copies into a new mutable list so the caller's list is never modified.
        ArrayList<PictureInPictureRenderer<?>> renderers = new ArrayList<>(original);
        renderers.add(new ModelPreviewRenderer());
        return renderers;
    }

    /**
     * At HEAD, beginFrame runs before any preview in this GUI render is drawn.
     */
    @Inject(method = "render", at = @At("HEAD"))
    private void justifyPreviewFrame(CallbackInfo ci) {
        ModelPreviewRenderer.beginFrame();
    }
}
