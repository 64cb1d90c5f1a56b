/*
 * Computes rig poses for two ceiling NPC models. First the whole body turns about world Y so that
 * its center-to-body line faces the given yaw. If there is a target, the eye is then aimed at it.
 * The aim direction is clamped to a horizontal cone around the yaw and to a vertical range. Aiming
 * repeats three times, each time measuring from the newly posed eye, because turning the head
 * moves the eye. Every pass aims from the body pose, so turns do not add up across passes.
 */
package net.draviria.justifylasers.client.render;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/** Turns the GLaDOS and Wheatley rigs to a yaw and aims their eye at a target within bounded angles. */
public final class CeilingNpcPose {
    /**
     * Bone whose world point is taken as the GLaDOS eye position. ORIGIN is passed to point() with
     * it, and FORWARD and UP are the forward and up vectors passed for it to lookUpright.
     */
    public static final String EYE = "glados_export_headbits_eye_leftright";
    public static final Vec3 ORIGIN = new Vec3(.476329, -4.909174, 1.392763);
    public static final Vector3f FORWARD = new Vector3f(-.0004f, -.94148f, .3371f);
    public static final Vector3f UP = new Vector3f(0, .3371f, .94148f);

    public static ItemMeshRig.Pose glados(ItemMeshRig rig, ItemMeshRig.Pose idle, Vec3 target, float yawDegrees) {
        float yaw = (float) Math.toRadians(yawDegrees);
        Vec3 center = idle.point("glados_center_Z", new Vec3(.4999995, -3.5561383, .1544166));
        Vec3 shoulder = idle.point("glados_export_shoulder_rotate", new Vec3(.5019003, -3.6913612, 1.2295127));
        Vec3 bodyLine = shoulder.subtract(center);
        // atan2(x, z) gives the heading, so 0 means facing +Z.
        float bodyYaw = (float) Math.atan2(bodyLine.x, bodyLine.z);
        // The difference is wrapped to ±180°, so the body turns the short way: a yaw of 170° with
        // a body at −170° gives −20°, not 340°.
        float bodyDelta = (float) Math.toRadians(Mth.wrapDegrees((float) Math.toDegrees(yaw - bodyYaw)));
        ItemMeshRig.Pose body = rig.turnWorld(idle, "glados_main_string_05",
            new Vector3f(0, 1, 0), bodyDelta);
        if (target == null) return body;

        // pose is reassigned on each pass only to measure the eye, while lookUpright always starts
        // from body.
        ItemMeshRig.Pose pose = body;
        for (int i = 0; i < 3; i++) {
            Vec3 d = target.subtract(pose.point(EYE, ORIGIN));
            double horizontal = Math.atan2(d.x, d.z);
            double relative = Math.toRadians(Mth.wrapDegrees((float) Math.toDegrees(horizontal - yaw)));
            // Horizontal aim is limited to 25° either side of the yaw: a target 40° to the right
            // gives yaw + 25°.
            horizontal = yaw + Mth.clamp(relative, -Math.toRadians(25), Math.toRadians(25));
            // Vertical aim runs from 65° down to 30° up, taken from the rise over the horizontal
            // distance.
            double vertical = Mth.clamp(Math.atan2(d.y, d.horizontalDistance()),
                -Math.toRadians(65), Math.toRadians(30));
            // Unit vector built from the clamped angles, using the same axes as the heading above.
            Vector3f vector = new Vector3f((float) (Math.sin(horizontal) * Math.cos(vertical)),
                (float) Math.sin(vertical), (float) (Math.cos(horizontal) * Math.cos(vertical)));
            pose = rig.lookUpright(body, "glados_export_head_tip", EYE, FORWARD, UP, vector);
        }
        return pose;
    }

    /**
     * Passed to point() with "eyelight_aimjoint" when measuring Wheatley's eye position.
     */
    public static final Vec3 WHEATLEY_EYE = new Vec3(.5, -4.677866, 1.277347);

    public static ItemMeshRig.Pose wheatley(ItemMeshRig rig, ItemMeshRig.Pose idle, Vec3 target, float yawDegrees) {
        double yaw = Math.toRadians(yawDegrees);
        Vec3 center = idle.point("glados_center_Z", new Vec3(.4999996, -4.3817214, .4203658));
        Vec3 body = idle.point("sphere_root", new Vec3(.4999996, -4.6778659, 1.1357918));
        Vec3 bodyLine = body.subtract(center);
        // Same shortest-way body turn as for GLaDOS, measured from the center to "sphere_root".
        float bodyDelta = (float) Math.toRadians(Mth.wrapDegrees((float) Math.toDegrees(yaw - Math.atan2(bodyLine.x, bodyLine.z))));
        ItemMeshRig.Pose root = rig.turnWorld(idle, "glados_main_string_05",
            new Vector3f(0, 1, 0), bodyDelta);
        if (target == null) return root;
        ItemMeshRig.Pose pose = root;
        for (int i = 0; i < 3; i++) {
            Vec3 d = target.subtract(pose.point("eyelight_aimjoint", WHEATLEY_EYE));
            double r = Math.toRadians(Mth.wrapDegrees((float) Math.toDegrees(Math.atan2(d.x, d.z) - yaw)));
            double horizontal = yaw + Mth.clamp(r, -Math.toRadians(25), Math.toRadians(25));
            // Wheatley's vertical range is ±40°, unlike the GLaDOS range.
            double vertical = Mth.clamp(Math.atan2(d.y, d.horizontalDistance()),
                -Math.toRadians(40), Math.toRadians(40));
            Vector3f vector = new Vector3f((float) (Math.sin(horizontal) * Math.cos(vertical)),
                (float) Math.sin(vertical), (float) (Math.cos(horizontal) * Math.cos(vertical)));
            // Aims "eyelight_aimjoint" from "sphere_root", with +Z as forward and +Y as up.
            pose = rig.lookUpright(root, "sphere_root", "eyelight_aimjoint",
                new Vector3f(0, 0, 1), new Vector3f(0, 1, 0), vector);
        }
        return pose;
    }

    private CeilingNpcPose() {}
}
