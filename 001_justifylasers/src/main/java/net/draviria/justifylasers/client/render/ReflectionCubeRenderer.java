/*
 * Draws the reflection cube entity by placing its item mesh at the cube's physical frame centre
 * and rotating it by the interpolated orientation. The opaque pass is drawn at once, while the
 * mesh's optical part and the lens portal are queued for other renderers. A glowing core is added
 * when the cube is lit and the cube-core setting is on.
 */
package net.draviria.justifylasers.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import net.draviria.justifylasers.client.ClientSettings;
import net.draviria.justifylasers.entity.ReflectionCubeEntity;
import net.draviria.justifylasers.laser.CubeOptics;
import net.draviria.justifylasers.platform.GameVersion;
import net.draviria.justifylasers.registry.ModPortals;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

public final class ReflectionCubeRenderer extends ExtractedEntityRenderer<ReflectionCubeEntity> {
    public ReflectionCubeRenderer(EntityRendererProvider.Context ctx) { super(ctx); this.shadowRadius = 0.45f; }

    @Override
    public void renderGeometry(ReflectionCubeEntity entity, float yaw, float delta,
                               PoseStack matrices, ModelDrawSource provider, int light) {
        // The opaque draw and the optical queue use this same stack and the same pose, so the two
        // parts of the mesh line up.
        var offset = new ItemStack(ModPortals.REFLECTION_CUBE_ITEM);
        CubeOptics.Frame frame = entity.physicalFrame(delta);
        Vec3 entityPos = entity.getPosition(delta);
        // The pose stack starts at the entity position, so the frame centre is turned into an
        // offset from it.
        Vec3 local = frame.center().subtract(entityPos);
        // The lens portal is queued only when PortalEntityRenderer.renderingHalf() is false.
        if (!PortalEntityRenderer.renderingHalf()) CubeLensRenderer.queuePortal(entity.getId(), frame);
        matrices.pushPose();
        try {
            matrices.translate(local.x, local.y, local.z);
            matrices.mulPose(entity.orientation(delta));
            // After the rotation, this shift puts the block-space mesh so that its point (0.5,
            // 0.45, 0.5) sits on the frame centre.
            matrices.translate(-0.5, -0.45, -0.5);
            ItemMeshRig.Pose pose = ResourceItemMeshes.pose(offset, 0f, 0f);
            ResourceItemMeshes.render(offset, matrices, provider, light, OverlayTexture.NO_OVERLAY,
                    pose, -1, ResourceItemMeshes.MaterialPass.OPAQUE);
            OpticalMeshRenderer.queue(offset, matrices, light, OverlayTexture.NO_OVERLAY, pose);
        } finally { matrices.popPose(); }
        // The core is drawn in world terms, from the frame centre and entity position, outside the
        // rotated pose.
        if (entity.isLit() && ClientSettings.get().cubeCore) {
            CubeCoreRenderer.render(entity.getId(), frame.center(), entityPos, entity.beamRgb(),
                    entity.emitsLight(), entity.tickCount + delta, matrices, provider);
        }
    }

    @Override
    public Identifier getTexture(ReflectionCubeEntity entity) {
        return GameVersion.id("justify_portal_gun", "textures/entity/laser111/reflecto_cube_shell.png");
    }
}
