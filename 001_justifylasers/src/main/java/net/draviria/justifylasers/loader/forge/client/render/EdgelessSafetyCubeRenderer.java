/*
 * Draws the edgeless safety cube entity as the cube item's model with its socket skin applied,
 * turned by the entity's interpolated orientation. The pose is pushed and popped around the model
 * draw, so the base entity rendering that follows sees the caller's untouched pose.
 */
package net.draviria.justifylasers.loader.forge.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import net.draviria.justifylasers.loader.forge.entity.EdgelessSafetyCubeEntity;
import net.draviria.justifylasers.loader.forge.platform.GameVersion;
import net.draviria.justifylasers.loader.forge.registry.ModPortals;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public final class EdgelessSafetyCubeRenderer extends EntityRenderer<EdgelessSafetyCubeEntity> {
    /**
     * One item stack is shared by all renders of this renderer; SocketSkins.apply receives it
     * together with the entity on each frame.
     */
    private final ItemStack model = new ItemStack(ModPortals.EDGELESS_SAFETY_CUBE_ITEM);

    public EdgelessSafetyCubeRenderer(EntityRendererProvider.Context context) {
        super(context); shadowRadius = 0.43F;
    }

    @Override public void render(EdgelessSafetyCubeEntity ball, float yaw, float delta,
            PoseStack matrices, MultiBufferSource buffers, int light) {
        matrices.pushPose();
        try {
            // Lifting to 0.45, rotating, and then shifting by half a block turns the unit model
            // about its centre rather than its corner.
            matrices.translate(0, 0.45, 0);
            matrices.mulPose(ball.orientation(delta));
            matrices.translate(-0.5, -0.5, -0.5);
            ResourceItemMeshes.render(SocketSkins.apply(model, ball), matrices, buffers, light,
                    OverlayTexture.NO_OVERLAY, null, 0xFFFFFFFF);
        } finally { matrices.popPose(); }
        super.render(ball, yaw, delta, matrices, buffers, light);
    }

    /**
     * Returns a fixed texture path, although the body itself is drawn through the item mesh.
     */
    @Override public ResourceLocation getTextureLocation(EdgelessSafetyCubeEntity ball) {
        return GameVersion.id("justify_portal_gun", "textures/entity/edgeless_safety_cube/body.png");
    }
}
