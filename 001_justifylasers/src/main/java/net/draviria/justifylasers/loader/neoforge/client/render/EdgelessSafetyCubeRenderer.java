/*
 * Draws the edgeless safety cube entity from its item model rather than a dedicated entity model,
 * with a fixed shadow radius and a fixed body texture. The model is raised, turned by the entity's
 * orientation for the current partial tick, and recentred before it is rendered with the entity's
 * socket skin applied.
 */
package net.draviria.justifylasers.loader.neoforge.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import net.draviria.justifylasers.loader.neoforge.entity.EdgelessSafetyCubeEntity;
import net.draviria.justifylasers.loader.neoforge.platform.GameVersion;
import net.draviria.justifylasers.loader.neoforge.registry.ModPortals;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

public final class EdgelessSafetyCubeRenderer extends ExtractedEntityRenderer<EdgelessSafetyCubeEntity> {
    public EdgelessSafetyCubeRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.shadowRadius = 0.43F;
    }

    @Override
    public void renderGeometry(EdgelessSafetyCubeEntity ball, float yaw, float delta, PoseStack pose, ModelDrawSource draw, int light) {
        ItemStack model = new ItemStack(ModPortals.EDGELESS_SAFETY_CUBE_ITEM);
        pose.pushPose();
        try {
            // The lift comes first and the -0.5 shift comes after the rotation, so the unit-cube
            // item model spins about its own centre (0.5, 0.5, 0.5) and that centre ends up 0.45
            // above the entity origin.
            pose.translate(0.0, 0.45, 0.0);
            pose.mulPose(ball.orientation(delta));
            pose.translate(-0.5, -0.5, -0.5);
            ResourceItemMeshes.render(
                SocketSkins.apply(model, ball), pose, draw, light, OverlayTexture.NO_OVERLAY, null, -1
            );
        } finally {
            // Popping in finally keeps the pose stack balanced even when mesh rendering throws.
            pose.popPose();
        }
    }

    @Override
    public Identifier getTexture(EdgelessSafetyCubeEntity cube) {
        return GameVersion.id("justify_portal_gun", "textures/entity/edgeless_safety_cube/body.png");
    }
}
