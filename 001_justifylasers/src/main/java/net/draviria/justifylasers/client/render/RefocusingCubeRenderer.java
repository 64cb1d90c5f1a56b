/*
 * Draws the refocusing cube with RefocusingCubeModel at its optical frame centre, rotated by the
 * interpolated orientation and tinted by its beam colour and lit state. Only when the cube model
 * setting is REALISTIC does it also queue the lens effect and, for a lit cube with the core
 * setting on, draw the glowing core.
 */
package net.draviria.justifylasers.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import net.draviria.justifylasers.client.ClientSettings;
import net.draviria.justifylasers.entity.RefocusingCubeEntity;
import net.draviria.justifylasers.laser.CubeOptics;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

public class RefocusingCubeRenderer extends ExtractedEntityRenderer<RefocusingCubeEntity> {
    public RefocusingCubeRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.shadowRadius = 0.5f;
    }

    @Override
    public void renderGeometry(RefocusingCubeEntity entity, float yaw, float tickDelta, PoseStack matrices,
                               ModelDrawSource immediate, int light) {
        CubeOptics.Frame frame = entity.opticalFrame(tickDelta);
        // The setting is read once per frame, so the lens queue and the core glow follow the same
        // mode.
        boolean realistic = ClientSettings.get().cubeModel
                == ClientSettings.PortalGunModel.REALISTIC;
        // The lens is not queued while PortalEntityRenderer.renderingHalf() is true.
        if (realistic && !PortalEntityRenderer.renderingHalf()) {
            CubeLensRenderer.queue(entity.getId(), frame);
        }
        // The offset of the optical centre from the entity position, since the pose stack starts
        // at the entity.
        Vec3 localCenter = frame.center().subtract(entity.getPosition(tickDelta));
        matrices.pushPose();
        matrices.translate(localCenter.x, localCenter.y, localCenter.z);
        matrices.mulPose(entity.orientation(tickDelta));
        RefocusingCubeModel.render(matrices, immediate, light, entity.beamRgb(), entity.isLit(),
                entity.emitsLight());
        matrices.popPose();
        // Unlike the model, the core glow is drawn outside the pushed pose, from world positions.
        if (realistic && entity.isLit() && ClientSettings.get().cubeCore) {
            CubeCoreRenderer.render(entity.getId(), frame.center(),
                    entity.getPosition(tickDelta),
                    entity.beamRgb(), entity.emitsLight(), entity.tickCount + tickDelta,
                    matrices, immediate);
        }
    }

    @Override
    public Identifier getTexture(RefocusingCubeEntity entity) {
        return RefocusingCubeModel.METAL;
    }
}
