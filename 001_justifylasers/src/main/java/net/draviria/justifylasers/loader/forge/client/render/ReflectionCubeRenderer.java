/*
 * Renders a reflection cube each frame. It queues the cube's lens for portal rendering and draws
 * the opaque material pass of the item mesh at the interpolated physical frame. It then queues the
 * optical faces with the same pose for a separate pass. Last, it draws a glowing core when the
 * cube is lit and the core setting is on.
 */
package net.draviria.justifylasers.loader.forge.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import net.draviria.justifylasers.loader.forge.client.ClientSettings;
import net.draviria.justifylasers.loader.forge.entity.ReflectionCubeEntity;
import net.draviria.justifylasers.loader.forge.laser.CubeOptics;
import net.draviria.justifylasers.loader.forge.platform.GameVersion;
import net.draviria.justifylasers.loader.forge.registry.ModPortals;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/** Draws the reflection cube shell, its optical faces and, while lit, its glowing core. */
public final class ReflectionCubeRenderer extends EntityRenderer<ReflectionCubeEntity> {
    private final ItemStack stack = new ItemStack(ModPortals.REFLECTION_CUBE_ITEM);

    public ReflectionCubeRenderer(EntityRendererProvider.Context context) {
        super(context);
        shadowRadius = 0.45F;
    }

    @Override
    public void render(ReflectionCubeEntity cube, float yaw, float delta, PoseStack matrices,
            MultiBufferSource consumers, int light) {
        CubeOptics.Frame frame = cube.physicalFrame(delta);
        Vec3 origin = cube.getPosition(delta);
        // The pose stack starts at the interpolated entity position, so the frame centre becomes a
        // local offset.
        Vec3 center = frame.center().subtract(origin);
        // The lens is queued only outside portal half passes.
        if (!PortalEntityRenderer.renderingHalf()) {
            CubeLensRenderer.queuePortal(cube.getId(), frame);
        }
        matrices.pushPose();
        try {
            matrices.translate(center.x, center.y, center.z);
            matrices.mulPose(cube.orientation(delta));
            // Puts model point (0.5, 0.45, 0.5) on the rotation pivot.
            matrices.translate(-0.5, -0.45, -0.5);
            // One pose is computed and passed to both the opaque draw and the optical queue, so
            // the two stay in step.
            ItemMeshRig.Pose pose = ResourceItemMeshes.pose(stack, 0, 0);
            ResourceItemMeshes.render(stack, matrices, consumers, light, OverlayTexture.NO_OVERLAY, pose, -1,
                    ResourceItemMeshes.MaterialPass.OPAQUE);
            // The optical faces are queued while the cube's transform is still pushed, before
            // popPose restores the stack.
            OpticalMeshRenderer.queue(stack, matrices, light, OverlayTexture.NO_OVERLAY, pose);
        } finally {
            matrices.popPose();
        }
        // The core is drawn only while a beam lights the cube.
        if (cube.isLit() && ClientSettings.get().cubeCore) {
            // The core takes the world-space frame centre and origin rather than the pushed pose.
            // cube.tickCount plus delta gives a time that advances smoothly between ticks.
            CubeCoreRenderer.render(cube.getId(), frame.center(), origin, cube.beamRgb(), cube.emitsLight(),
                    cube.tickCount + delta, matrices, consumers);
        }
        super.render(cube, yaw, delta, matrices, consumers, light);
    }

    @Override
    public ResourceLocation getTextureLocation(ReflectionCubeEntity entity) {
        return GameVersion.id("justify_portal_gun", "textures/entity/laser111/reflecto_cube_shell.png");
    }
}
