/*
 * Draws a turret entity by moving to the centre of its physical frame, relative to its
 * interpolated position. It then applies the turret's orientation and draws the mesh in the pose
 * that TurretPose samples for this frame. getTexture picks the texture file from the turret's skin
 * name.
 */
package net.draviria.justifylasers.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import net.draviria.justifylasers.entity.TurretEntity;
import net.draviria.justifylasers.platform.GameVersion;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

public final class TurretRenderer extends ExtractedEntityRenderer<TurretEntity> {
    public TurretRenderer(EntityRendererProvider.Context context) {
        super(context);
        shadowRadius = .4F;
    }

    @Override
    public void renderGeometry(TurretEntity turret, float yaw, float delta, PoseStack matrices, ModelDrawSource consumers, int light) {
        // The matrices start at the entity's render position, so the frame centre is taken
        // relative to that position.
        Vec3 center = turret.physicalFrame(delta).center().subtract(turret.getPosition(delta));
        var stack = turret.asItemStack();
        var pose = TurretPose.sample(turret, delta);

        matrices.pushPose();
        try {
            matrices.translate(center.x, center.y, center.z);
            matrices.mulPose(turret.orientation(delta));
            // Places the model's pivot at (0.5, 0.6, 0.5), the same offset TurretPose.socket
            // removes, so sockets line up with the drawn mesh.
            matrices.translate(-.5, -.6, -.5);
            ResourceItemMeshes.render(stack, matrices, consumers, light, OverlayTexture.NO_OVERLAY, pose, 0xffffffff);
        } finally { matrices.popPose(); }
    }

    @Override
    public Identifier getTexture(TurretEntity turret) {
        return GameVersion.id("justify_portal_gun", "textures/entity/" + turret.skin() + ".png");
    }
}
