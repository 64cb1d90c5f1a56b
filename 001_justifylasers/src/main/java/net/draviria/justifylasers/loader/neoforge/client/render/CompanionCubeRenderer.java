/*
 * Draws a companion cube entity as an item mesh, using the weighted cube item when the entity
 * reports it is weighted. The pose is moved to the physical frame's center, rotated by the
 * interpolated orientation, then shifted back half a block so the unit mesh turns about its
 * middle. getTexture picks the body texture by the same weighted flag.
 */
package net.draviria.justifylasers.loader.neoforge.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import net.draviria.justifylasers.loader.neoforge.entity.CompanionCubeEntity;
import net.draviria.justifylasers.loader.neoforge.platform.GameVersion;
import net.draviria.justifylasers.loader.neoforge.registry.ModPortals;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

public final class CompanionCubeRenderer extends ExtractedEntityRenderer<CompanionCubeEntity> {
    public CompanionCubeRenderer(EntityRendererProvider.Context context) {
        super(context);
        shadowRadius = 0.5F;
    }

    @Override
    public void renderGeometry(
            final CompanionCubeEntity cube,
            final float yaw,
            final float delta,
            final PoseStack matrices,
            final ModelDrawSource consumers,
            final int light) {
        var model = new ItemStack(ModPortals.COMPANION_CUBE_ITEM);
        var weightedModel = new ItemStack(ModPortals.WEIGHTED_CUBE_ITEM);
        // Offset from the entity's rendered origin to its physical center, with both sampled at
        // the same partial tick.
        var center = cube.physicalFrame(delta).center().subtract(cube.getPosition(delta));
        matrices.pushPose();
        // Pushing before try and popping in finally keeps the pose stack balanced even if mesh
        // rendering throws.
        try {
            matrices.translate(center.x, center.y, center.z);
            matrices.mulPose(cube.orientation(delta));
            matrices.translate(-0.5, -0.5, -0.5);
            // The chosen stack passes through SocketSkins together with the cube before its mesh
            // is drawn.
            ResourceItemMeshes.render(
                    SocketSkins.apply(cube.weighted() ? weightedModel : model, cube),
                    matrices,
                    consumers,
                    light,
                    OverlayTexture.NO_OVERLAY,
                    null,
                    -1);
        } finally {
            matrices.popPose();
        }
    }

    @Override
    public Identifier getTexture(final CompanionCubeEntity cube) {
        return GameVersion.id(
                "justify_portal_gun",
                "textures/entity/" + (cube.weighted() ? "weighted_cube" : "companion_cube") + "/body.png");
    }
}
