// Stand-in for Minecraft's net.minecraft.client.renderer.entity.layers.WingsLayer: only the members the program calls.
package net.minecraft.client.renderer.entity.layers;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;

public class WingsLayer<S extends HumanoidRenderState, M extends EntityModel<S>> extends RenderLayer<S, M> {
    public WingsLayer(RenderLayerParent<S, M> renderer) {
        super(renderer);
    }

    /**
     * The body is empty, so no wings are drawn, where Minecraft's layer draws an equipped elytra.
     */
    @Override
    public void submit(PoseStack pose, SubmitNodeCollector nodes, int light, S state, float yRot, float xRot) {
    }
}
