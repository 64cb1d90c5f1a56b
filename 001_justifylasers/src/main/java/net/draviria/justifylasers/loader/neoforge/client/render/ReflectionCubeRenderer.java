/*
 * Draws the reflection cube entity: its item mesh placed at the cube's physical frame and turned
 * by its interpolated orientation, plus a glowing core when enabled. Opaque materials are drawn at
 * once, while optical materials and the lens portal are queued to other renderers for later.
 */
package net.draviria.justifylasers.loader.neoforge.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import net.draviria.justifylasers.loader.neoforge.client.ClientSettings;
import net.draviria.justifylasers.loader.neoforge.entity.ReflectionCubeEntity;
import net.draviria.justifylasers.loader.neoforge.laser.CubeOptics;
import net.draviria.justifylasers.loader.neoforge.platform.GameVersion;
import net.draviria.justifylasers.loader.neoforge.registry.ModPortals;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

public final class ReflectionCubeRenderer extends ExtractedEntityRenderer<ReflectionCubeEntity> {
    public ReflectionCubeRenderer(EntityRendererProvider.Context context) {
        // Sets a shadow radius of 0.45 blocks.
        super(context);
        this.shadowRadius = 0.45f;
    }

    @Override
    public void renderGeometry(ReflectionCubeEntity entity, float yaw, float delta, PoseStack matrices,
                                  ModelDrawSource consumers, int light) {
        ItemStack shell = new ItemStack(ModPortals.REFLECTION_CUBE_ITEM);
        CubeOptics.Frame frame = entity.physicalFrame(delta);
        Vec3 camera = entity.getPosition(delta);
        // The frame centre can differ from the entity position, so it is turned into an offset
        // from the interpolated entity position, where drawing starts.
        Vec3 center = frame.center().subtract(camera);
        // The lens portal is queued only outside the half pass, so a half pass does not queue it
        // again.
        if (!PortalEntityRenderer.renderingHalf()) CubeLensRenderer.queuePortal(entity.getId(), frame);

        matrices.pushPose();
        try {
            matrices.translate(center.x, center.y, center.z);
            matrices.mulPose(entity.orientation(delta));
            // Move the item mesh origin onto the cube's centre.
            matrices.translate(-0.5, -0.45, -0.5);
            // One rig pose is computed and shared by the opaque pass and the optical queue so both
            // materials line up.
            ItemMeshRig.Pose pose = ResourceItemMeshes.pose(shell, 0f, 0f);
            ResourceItemMeshes.render(shell, matrices, consumers, light,
                    OverlayTexture.NO_OVERLAY, pose, -1, ResourceItemMeshes.MaterialPass.OPAQUE);
            OpticalMeshRenderer.queue(shell, matrices, light, OverlayTexture.NO_OVERLAY, pose);
        } finally {
            matrices.popPose();
        }
        // The core needs both a lit cube and the cubeCore setting; it takes the world frame centre
        // and entity position rather than the offset used for the mesh.
        if (entity.isLit() && ClientSettings.get().cubeCore) {
            CubeCoreRenderer.render(entity.getId(), frame.center(), camera, entity.beamRgb(), entity.emitsLight(),
                    entity.tickCount + delta, matrices, consumers);
        }
    }

    @Override
    public Identifier getTexture(ReflectionCubeEntity entity) {
        return GameVersion.id("justify_portal_gun",
                "textures/entity/laser111/reflecto_cube_shell.png");
    }
}
