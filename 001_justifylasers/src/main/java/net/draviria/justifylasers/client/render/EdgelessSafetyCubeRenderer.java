/*
 * Draws the edgeless safety cube entity as its item model instead of a dedicated entity model.
 * Each frame it builds the cube item stack and applies socket skins based on the entity. It then
 * renders the result through the resource item mesh path inside a pushed pose that carries the
 * entity's interpolated orientation.
 */
package net.draviria.justifylasers.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import net.draviria.justifylasers.entity.EdgelessSafetyCubeEntity;
import net.draviria.justifylasers.platform.GameVersion;
import net.draviria.justifylasers.registry.ModPortals;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

public final class EdgelessSafetyCubeRenderer
        extends ExtractedEntityRenderer<EdgelessSafetyCubeEntity> {
    public EdgelessSafetyCubeRenderer(EntityRendererProvider.Context context) {
        super(context);
        // Radius of the ground shadow in blocks.
        shadowRadius = 0.43F;
    }

    @Override
    public void renderGeometry(EdgelessSafetyCubeEntity ball, float yaw, float partialTick,
                               PoseStack pose, ModelDrawSource consumers, int light) {
        var stack = new ItemStack(ModPortals.EDGELESS_SAFETY_CUBE_ITEM);
        pose.pushPose();
        // The pose is popped in finally so a failing render cannot leave the stack unbalanced.
        try {
            // Lifts the rotation centre 0.45 above the entity origin before the orientation is
            // applied.
            pose.translate(0, 0.45, 0);
            pose.mulPose(ball.orientation(partialTick));
            // Shifts the item's 0..1 model box to be centred on the origin, so the orientation
            // rotates it about its middle.
            pose.translate(-0.5, -0.5, -0.5);
            ResourceItemMeshes.render(SocketSkins.apply(stack, ball),
                    pose, consumers, light, OverlayTexture.NO_OVERLAY, null, -1);
        } finally {
            pose.popPose();
        }
    }

    @Override
    public Identifier getTexture(EdgelessSafetyCubeEntity ball) {
        // The body texture is looked up in the justify_portal_gun namespace, not justifylasers.
        return GameVersion.id("justify_portal_gun",
                "textures/entity/edgeless_safety_cube/body.png");
    }
}
