/*
 * Computes poses for two ceiling NPC rigs. Each method first turns the whole body about world Y so
 * that a direction measured inside the rig matches the facing yaw. For GLaDOS that direction runs
 * from centre to shoulder; for Wheatley it runs from centre to eye. When a target point is given,
 * three passes then aim a head part at it. Each pass limits yaw to 25° either side of the facing
 * and limits pitch to a fixed range.
 */
package net.draviria.justifylasers.loader.neoforge.client.render;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/** Turns the ceiling NPC rigs to their facing and aims their heads at a target within fixed limits. */
public final class CeilingNpcPose {
    public static final String EYE = "glados_export_headbits_eye_leftright";
    public static final Vec3 ORIGIN = new Vec3(0.476329,-4.909174,1.392763);
    public static final Vector3f FORWARD = new Vector3f(-.0004f,-.94148f,.3371f);
    public static final Vector3f UP = new Vector3f(0,.3371f,.94148f);

    public static ItemMeshRig.Pose glados (ItemMeshRig rig, ItemMeshRig.Pose source, Vec3 player, float yaw) {
        float facing = (float)Math.toRadians(yaw);
        Vec3 center = source.point("glados_center_Z", new Vec3(0.4999995,-3.5561383,0.1544166));
        Vec3 shoulder = source.point("glados_export_shoulder_rotate", new Vec3(0.5019003,-3.6913612,1.2295127));
        Vec3 direction = shoulder.subtract(center);
        float rest = (float)Math.atan2(direction.x,direction.z);
        // The difference is wrapped to −180..180° so the body turns the short way; for example, a
        // 340° difference becomes −20°.
        float bodyTurn = (float)Math.toRadians(Mth.wrapDegrees((float)Math.toDegrees(facing-rest)));
        ItemMeshRig.Pose body = rig.turnWorld(source,"glados_main_string_05",new Vector3f(0,1,0),bodyTurn);
        if (player==null) return body;
        ItemMeshRig.Pose aim = body;
        // Each pass re-measures the eye from the previous aim and re-aims from the turned body.
        for (int i=0;i<3;i++) {
            Vec3 eye = aim.point(EYE,ORIGIN);
            Vec3 d = player.subtract(eye);
            double yawTarget = Math.atan2(d.x,d.z);
            // The yaw error is wrapped and clamped to ±25°, so a target 40° to the right still
            // gives a 25° turn.
            double yawOffset = Math.toRadians(Mth.wrapDegrees((float)Math.toDegrees(yawTarget-facing)));
            double targetYaw = facing + Mth.clamp(yawOffset,-Math.toRadians(25),Math.toRadians(25));
            // Pitch is limited to 65° downward and 30° upward.
            double pitch = Mth.clamp(Math.atan2(d.y,d.horizontalDistance()),-Math.toRadians(65),Math.toRadians(30));
            // Unit aim vector in the same convention as atan2(x, z): yaw 0 points along +Z.
            Vector3f target = new Vector3f((float)(Math.sin(targetYaw)*Math.cos(pitch)),(float)Math.sin(pitch),(float)(Math.cos(targetYaw)*Math.cos(pitch)));
            // Each pass aims from body, not from the previous aim, so turns do not stack; only the
            // measured eye position improves from pass to pass.
            aim = rig.lookUpright(body,"glados_export_head_tip",EYE,FORWARD,UP,target);
        }
        return aim;
    }

    /**
     * Second argument for the eyelight_aimjoint lookup in wheatley.
     */
    public static final Vec3 WHEATLEY_EYE = new Vec3(0.5,-4.677866,1.277347);
    public static ItemMeshRig.Pose wheatley (ItemMeshRig rig, ItemMeshRig.Pose source, Vec3 player, float yaw) {
        double facing = Math.toRadians(yaw);
        Vec3 center = source.point("glados_center_Z", new Vec3(0.4999996,-4.3817214,0.4203658));
        Vec3 eye = source.point("sphere_root", new Vec3(0.4999996,-4.6778659,1.1357918));
        Vec3 d = eye.subtract(center);
        float bodyTurn = (float)Math.toRadians(Mth.wrapDegrees((float)Math.toDegrees(facing-Math.atan2(d.x,d.z))));
        ItemMeshRig.Pose body = rig.turnWorld(source,"glados_main_string_05",new Vector3f(0,1,0),bodyTurn);
        if (player==null) return body;
        ItemMeshRig.Pose aim = body;
        // Same three-pass scheme as glados, with pitch limited to ±40°. sphere_root is turned so
        // the eyelight joint faces the target with +Z forward and +Y up.
        for (int i=0;i<3;i++) {
            Vec3 look = player.subtract(aim.point("eyelight_aimjoint", WHEATLEY_EYE));
            double yawError = Math.toRadians(Mth.wrapDegrees((float)Math.toDegrees(Math.atan2(look.x,look.z)-facing)));
            double targetYaw = facing + Mth.clamp(yawError,-Math.toRadians(25),Math.toRadians(25));
            double pitch = Mth.clamp(Math.atan2(look.y,look.horizontalDistance()),-Math.toRadians(40),Math.toRadians(40));
            Vector3f target = new Vector3f((float)(Math.sin(targetYaw)*Math.cos(pitch)),(float)Math.sin(pitch),(float)(Math.cos(targetYaw)*Math.cos(pitch)));
            aim = rig.lookUpright(body,"sphere_root","eyelight_aimjoint",new Vector3f(0,0,1),new Vector3f(0,1,0),target);
        }
        return aim;
    }
    private CeilingNpcPose() {}
}
