// Stand-in for Minecraft's net.minecraft.client.renderer.item.ModelRenderProperties: only the members the program calls.
package net.minecraft.client.renderer.item;

import net.minecraft.client.renderer.block.model.TextureSlots;
import net.minecraft.client.resources.model.ModelBaker;
import net.minecraft.client.resources.model.ResolvedModel;
import net.minecraft.client.resources.model.cuboid.ItemTransforms;
import net.minecraft.world.item.ItemDisplayContext;

public record ModelRenderProperties(ItemTransforms transforms) {
    public static ModelRenderProperties fromResolvedModel(ModelBaker baker, ResolvedModel model, TextureSlots slots) {
        // Ignores the baker and slots here, keeping only transforms; Minecraft's version also
        // resolves the particle sprite and GUI lighting.
        return new ModelRenderProperties(model.getTopTransforms());
    }

    public void applyToLayer(ItemStackRenderState.LayerRenderState layer, ItemDisplayContext context) {
        layer.setItemTransform(transforms.getTransform(context));
    }
}
