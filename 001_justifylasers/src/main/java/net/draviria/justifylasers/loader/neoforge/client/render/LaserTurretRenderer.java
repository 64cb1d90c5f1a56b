/*
 * Draws a laser turret block entity in three steps: a stand scaled into block space, then the gun
 * model posed at the turret's interpolated yaw and pitch if a gun is present, then the beam while
 * it fires. The beam is traced each frame from the turret pivot, and each traced segment is drawn
 * in turn. The item form reuses the stand step with a fixed red color and zero yaw.
 */
package net.draviria.justifylasers.loader.neoforge.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.draviria.justifylasers.loader.neoforge.block.entity.LaserTurretBlockEntity;
import net.draviria.justifylasers.loader.neoforge.client.LaserSoundController;
import net.draviria.justifylasers.loader.neoforge.laser.LaserBeamTrace;
import net.draviria.justifylasers.loader.neoforge.laser.LaserWeapon;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.world.phys.Vec3;

public final class LaserTurretRenderer extends ExtractedBlockRenderer<LaserTurretBlockEntity> {
    public LaserTurretRenderer(BlockEntityRendererProvider.Context context) {}

    public static void renderItem(PoseStack matrices, ModelDrawSource consumers, int light) {
        renderStand(matrices, consumers, light, 0xFC1717, 0.0F);
    }

    private static void renderStand(PoseStack matrices, ModelDrawSource consumers, int light, int color,
                                    float yaw) {
        matrices.pushPose();
        matrices.translate(0.5, 0.0, 0.5);
        // A scale of 0.0625 is 1/16, so one model unit is one sixteenth of a block.
        matrices.scale(0.0625F, 0.0625F, 0.0625F);
        LaserGunModel.renderStand(matrices, consumers, light, color, yaw);
        matrices.popPose();
    }

    @Override
    public void renderGeometry(LaserTurretBlockEntity turret, float delta, PoseStack matrices,
                               ModelDrawSource consumers, int light, int overlay) {
        renderStand(matrices, consumers, light, turret.color(), 180.0F - turret.yaw(delta));
        if (!turret.hasGun()) return;
        matrices.pushPose();
        // The finally block keeps the pose stack balanced even if the gun model throws, so the
        // beam below starts from the block's own pose.
        try {
            matrices.translate(0.5, 1.2, 0.5);
            matrices.mulPose(Axis.YP.rotationDegrees(180.0F - turret.yaw(delta)));
            matrices.mulPose(Axis.XP.rotationDegrees(-turret.pitch(delta)));
            matrices.scale(0.03125F, 0.03125F, 0.03125F);
            // This shift follows the 1/32 scale, so 4.5 model units move the gun down 0.140625
            // blocks; the rotation pivot therefore sits that far above the model's origin.
            matrices.translate(0.0, -4.5, 0.0);
            LaserGunModel.render(matrices, consumers, light, turret.color());
        } finally {
            matrices.popPose();
        }
        if (!turret.firing()) return;
        // Runs on every frame in which the turret is firing.
        LaserSoundController.weapon(turret.getBlockPos(), turret.pivot());
        Vec3 origin = Vec3.atLowerCornerOf(turret.getBlockPos());
        Vec3 muzzle = turret.muzzle(delta);
        LaserWeapon.Hit hit = LaserWeapon.trace(turret.getLevel(), turret.pivot(), turret.direction(delta),
                turret.beamRange(), null);
        // A first segment shorter than 0.8 suppresses the whole beam, later reflected segments
        // included.
        if (hit.segments().get(0).length() < 0.8) return;
        for (int segment = 0; segment < hit.segments().size(); segment++) {
            LaserBeamTrace ray = hit.segments().get(segment);
            // Only the first segment is restarted at the interpolated muzzle, so it leaves the
            // barrel while the trace itself starts at the pivot; later segments keep their traced
            // start.
            LaserBeamTrace beam = new LaserBeamTrace(segment == 0 ? muzzle : ray.start(), ray.end(),
                    ray.direction(), ray.hitBlock(), ray.hitSide());
            LaserBeamRenderer.render(beam, origin, turret.getBlockPos(), segment,
                    turret.getLevel().getGameTime() + delta, turret.color(), 0.8, true, matrices, consumers);
        }
    }

    /**
     * The beam can reach far beyond the block, so it is drawn even when the block itself is
     * outside the view.
     */
    public boolean shouldRenderOffScreen() {
        return true;
    }

    public int getViewDistance() {
        return 256;
    }
}
