// Stand-in for Minecraft's net.minecraft.client.renderer.entity.layers.ItemInHandLayer: submits the items in an entity's hands.
package net.minecraft.client.renderer.entity.layers;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.state.ArmedEntityRenderState;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;

public class ItemInHandLayer<S extends ArmedEntityRenderState, M extends EntityModel<S>> extends RenderLayer<S, M> {
    public ItemInHandLayer(RenderLayerParent<S, M> renderer) {
        super(renderer);
    }

    /** The right hand's item, then the left's, each at its hand (a pixel inward of the arm's side, below it). */
    @Override
    public void submit(PoseStack pose, SubmitNodeCollector nodes, int light, S state, float yRot, float xRot) {
        submitArmWithItem(state.rightHandItemState, 1.0F, pose, nodes, light);
        submitArmWithItem(state.leftHandItemState, -1.0F, pose, nodes, light);
    }

    private void submitArmWithItem(ItemStackRenderState item, float side, PoseStack pose, SubmitNodeCollector nodes,
            int light) {
        pose.pushPose();
        pose.translate(side * 0.3125F, 0.75F, -0.125F);
        item.submit(pose, nodes, light, OverlayTexture.NO_OVERLAY, 0);
        pose.popPose();
    }
}
