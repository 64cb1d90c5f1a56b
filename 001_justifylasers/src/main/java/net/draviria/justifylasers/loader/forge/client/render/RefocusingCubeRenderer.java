/*
 * Renders the refocusing cube from its optical frame. The model is always drawn, with its tint and
 * glow taken from the beam state. The lens queue and the glowing core are added only when the
 * REALISTIC cube model is selected.
 */
package net.draviria.justifylasers.loader.forge.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import net.draviria.justifylasers.loader.forge.client.ClientSettings;
import net.draviria.justifylasers.loader.forge.entity.RefocusingCubeEntity;
import net.draviria.justifylasers.loader.forge.laser.CubeOptics;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

/** Renders the refocusing cube model, with lens and core when the realistic cube model is selected. */
public class RefocusingCubeRenderer extends EntityRenderer<RefocusingCubeEntity> {
    public RefocusingCubeRenderer(EntityRendererProvider.Context context) {
        super(context);
        shadowRadius = 0.5F;
    }

    @Override
    public void render(RefocusingCubeEntity cube, float yaw, float tickDelta, PoseStack matrices,
            MultiBufferSource consumers, int light) {
        CubeOptics.Frame frame = cube.opticalFrame(tickDelta);
        // Read once per frame, and both the lens step and the core step depend on it.
        boolean realistic = ClientSettings.get().cubeModel == ClientSettings.PortalGunModel.REALISTIC;
        // The lens is queued only outside portal half passes.
        if (realistic && !PortalEntityRenderer.renderingHalf()) {
            CubeLensRenderer.queue(cube.getId(), frame);
        }
        Vec3 origin = cube.getPosition(tickDelta);
        Vec3 localCenter = frame.center().subtract(origin);
        matrices.pushPose();
        // No corner offset follows the rotation, so RefocusingCubeModel draws around its own
        // centre at the pivot.
        matrices.translate(localCenter.x, localCenter.y, localCenter.z);
        matrices.mulPose(cube.orientation(tickDelta));
        RefocusingCubeModel.render(matrices, consumers, light, cube.beamRgb(), cube.isLit(), cube.emitsLight());
        matrices.popPose();
        // The core needs the realistic model, a lit cube and the cubeCore setting all at once. Its
        // time is tickCount plus tickDelta, which advances smoothly between ticks.
        if (realistic && cube.isLit() && ClientSettings.get().cubeCore) {
            CubeCoreRenderer.render(cube.getId(), frame.center(), origin, cube.beamRgb(), cube.emitsLight(),
                    cube.tickCount + tickDelta, matrices, consumers);
        }
        super.render(cube, yaw, tickDelta, matrices, consumers, light);
    }

    @Override
    public ResourceLocation getTextureLocation(RefocusingCubeEntity entity) {
        // The base texture reports the model's metal texture.
        return RefocusingCubeModel.METAL;
    }
}
