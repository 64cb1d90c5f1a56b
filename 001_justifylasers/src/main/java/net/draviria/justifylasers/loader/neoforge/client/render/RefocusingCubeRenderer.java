/*
 * Draws the refocusing cube entity by placing RefocusingCubeModel at the cube's optical frame and
 * orientation. The lens and glowing core are added only under the REALISTIC cube model setting,
 * and the core also needs a lit cube and the cubeCore setting.
 */
package net.draviria.justifylasers.loader.neoforge.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import net.draviria.justifylasers.loader.neoforge.client.ClientSettings;
import net.draviria.justifylasers.loader.neoforge.entity.RefocusingCubeEntity;
import net.draviria.justifylasers.loader.neoforge.laser.CubeOptics;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

public class RefocusingCubeRenderer extends
        ExtractedEntityRenderer<RefocusingCubeEntity> {
    public RefocusingCubeRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        // Sets a shadow radius of 0.5 blocks.
        this.shadowRadius = 0.5f;
    }

    @Override
    public void renderGeometry(RefocusingCubeEntity entity, float yaw, float tickDelta, PoseStack matrices,
                                  ModelDrawSource consumers, int light) {
        CubeOptics.Frame frame = entity.opticalFrame(tickDelta);
        boolean detailed = ClientSettings.get().cubeModel == ClientSettings.PortalGunModel.REALISTIC;
        // Lens queuing is skipped in the half pass and whenever the simple model is selected.
        if (detailed && !PortalEntityRenderer.renderingHalf()) CubeLensRenderer.queue(entity.getId(), frame);
        Vec3 render = entity.getPosition(tickDelta);
        // Offset from the interpolated entity position to the optical centre, where the model is
        // drawn.
        Vec3 center = frame.center().subtract(render);
        matrices.pushPose();
        matrices.translate(center.x, center.y, center.z);
        matrices.mulPose(entity.orientation(tickDelta));
        RefocusingCubeModel.render(matrices, consumers, light, entity.beamRgb(),
                entity.isLit(), entity.emitsLight());
        matrices.popPose();
        // Unlike the mesh, the core depends on the detailed model setting as well as the lit
        // state.
        if (detailed && entity.isLit() && ClientSettings.get().cubeCore) {
            CubeCoreRenderer.render(entity.getId(), frame.center(), render, entity.beamRgb(),
                    entity.emitsLight(), entity.tickCount + tickDelta, matrices, consumers);
        }
    }

    @Override
    public Identifier getTexture(RefocusingCubeEntity entity) {
        return RefocusingCubeModel.METAL;
    }
}
