/*
 * Draws a companion or weighted cube entity as an item mesh rotated about the center of its
 * physical frame, then lets the base renderer add its usual extras. The weighted flag picks both
 * the mesh stack and the texture folder.
 */
package net.draviria.justifylasers.loader.forge.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import net.draviria.justifylasers.loader.forge.entity.CompanionCubeEntity;
import net.draviria.justifylasers.loader.forge.platform.GameVersion;
import net.draviria.justifylasers.loader.forge.registry.ModPortals;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

public final class CompanionCubeRenderer extends EntityRenderer<CompanionCubeEntity> {
    private final ItemStack model = new ItemStack(ModPortals.COMPANION_CUBE_ITEM);
    private final ItemStack weightedModel = new ItemStack(ModPortals.WEIGHTED_CUBE_ITEM);

    public CompanionCubeRenderer(EntityRendererProvider.Context context) {
        super(context);
        shadowRadius = 0.5f;
    }

    @Override
    public void render(CompanionCubeEntity cube, float yaw, float delta, PoseStack matrices, MultiBufferSource consumers, int light) {
        // Offset from the entity position to the center of the cube's physical frame.
        Vec3 center = cube.physicalFrame(delta).center().subtract(cube.getPosition(delta));
        // The push is paired with a pop in finally, so an exception while meshing still leaves the
        // shared matrix stack balanced for later renderers.
        matrices.pushPose();
        try {
            matrices.translate(center.x, center.y, center.z);
            matrices.mulPose(cube.orientation(delta));
            // Shifting back by half a block after rotating makes a block-sized mesh turn about its
            // own center rather than its corner.
            matrices.translate(-0.5, -0.5, -0.5);
            // The stack chosen by the weighted flag goes through SocketSkins with the cube, and is
            // drawn with the entity's packed light and no overlay.
            ResourceItemMeshes.render(SocketSkins.apply(
                            cube.weighted() ? weightedModel : model,
                            cube),
                    matrices, consumers, light, OverlayTexture.NO_OVERLAY, null, -1);
        } finally {
            matrices.popPose();
        }
        super.render(cube, yaw, delta, matrices, consumers, light);
    }

    @Override
    public ResourceLocation getTextureLocation(CompanionCubeEntity cube) {
        // Only the folder name changes with weighted(), giving for example
        // textures/entity/weighted_cube/body.png for a weighted cube.
        return GameVersion.id("justify_portal_gun",
                "textures/entity/" + (cube.weighted() ? "weighted_cube" : "companion_cube") + "/body.png");
    }
}
