package net.draviria.justifylasers.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

/**
 * The laser gun and its turret stand, in pixel units: the gun about its pivot with the barrel
 * toward -z, the stand rising from y = 0 to the pivot at 19.2. Glowing parts take the laser colour.
 */
final class LaserGunModel {
    private static final OpticalComponentMesh GUN = gun();
    private static final OpticalComponentMesh STAND = stand();

    static void render(PoseStack pose, ModelDrawSource consumers, int light, int color) {
        draw(GUN, pose, consumers, light, color);
    }

    /** yaw turns the stand's mount, in degrees. */
    static void renderStand(PoseStack pose, ModelDrawSource consumers, int light, int color, float yaw) {
        pose.pushPose();
        try {
            pose.mulPose(Axis.YP.rotationDegrees(yaw));
            draw(STAND, pose, consumers, light, color);
        } finally {
            pose.popPose();
        }
    }

    /** Meshes are built in sixteenths and stored in block units, so a pixel is scaled back to one. */
    private static void draw(OpticalComponentMesh mesh, PoseStack pose, ModelDrawSource consumers, int light,
                             int color) {
        pose.pushPose();
        try {
            pose.scale(16.0F, 16.0F, 16.0F);
            mesh.render(pose, consumers, light, color, true, true);
        } finally {
            pose.popPose();
        }
    }

    private static OpticalComponentMesh gun() {
        var gun = new OpticalComponentMesh.Builder("laser_gun");
        gun.solid("body", -2, -2, -6, 2, 3, 8);
        gun.solid("barrel", -1, -1, -14, 1, 1, -6);
        gun.box("emitter", true, -1.5, -1.5, -15, 1.5, 1.5, -14);
        gun.solid("grip", -1, -7, 3, 1, -2, 6);
        return gun.build();
    }

    private static OpticalComponentMesh stand() {
        var stand = new OpticalComponentMesh.Builder("laser_turret");
        stand.solid("base", -5, 0, -5, 5, 2, 5);
        stand.bevel("column", -1.5, 2, -1.5, 1.5, 17, 1.5, 1);
        stand.solid("mount", -3, 17, -3, 3, 19.2, 3);
        stand.panel("accent", true, -2, 17.5, 2, 18.7, -3.05);
        return stand.build();
    }

    private LaserGunModel() {
    }
}
