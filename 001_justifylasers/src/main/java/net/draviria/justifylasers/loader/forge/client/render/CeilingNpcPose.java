/*
 * Computes aiming poses for two ceiling-hung rigs. First, the whole body turns about world Y so
 * that a reference joint's heading, measured from a centre joint, matches the requested yaw. Then,
 * given a target, the head turns to face it. The aim step runs three times because turning the
 * head moves the eye point the direction is measured from. Horizontal aim stays within 25 degrees
 * of the body yaw, and pitch has separate limits for each rig.
 */
package net.draviria.justifylasers.loader.forge.client.render;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

public final class CeilingNpcPose {
    public static final String EYE = "glados_export_headbits_eye_leftright";
    public static final Vec3 ORIGIN = new Vec3(.476329, -4.909174, 1.392763);
    /**
     * FORWARD and UP are the head's rest look and up axes passed to lookUpright; they are
     * perpendicular to each other.
     */
    public static final Vector3f FORWARD = new Vector3f(-.0004f, -.94148f, .3371f), UP = new Vector3f(0, .3371f, .94148f);

    public static ItemMeshRig.Pose glados(ItemMeshRig rig, ItemMeshRig.Pose idle, Vec3 target, float yawDegrees) {
        float yaw=(float)Math.toRadians(yawDegrees);
        Vec3 center=idle.point("glados_center_Z",new Vec3(.4999995,-3.5561383,.1544166));
        Vec3 shoulder=idle.point("glados_export_shoulder_rotate",new Vec3(.5019003,-3.6913612,1.2295127));
        Vec3 v=shoulder.subtract(center);
        // Heading of the shoulder around the centre in the XZ plane, with atan2(x, z) making 0
        // point along +Z.
        float current=(float)Math.atan2(v.x,v.z);
        // Wrapping makes the body turn the short way. For example, yaw 170 degrees and current
        // -170 degrees differ by 340, which wraps to -20.
        float correction=(float)Math.toRadians(Mth.wrapDegrees((float)Math.toDegrees(yaw-current)));
        ItemMeshRig.Pose body=rig.turnWorld(idle,"glados_main_string_05",new Vector3f(0,1,0),correction);
        if(target==null)return body;
        ItemMeshRig.Pose deployed=body;
        for(int i=0;i<3;i++){
            Vec3 m=target.subtract(deployed.point(EYE,ORIGIN)); double horizontal=Math.atan2(m.x,m.z);
            // For example, with body yaw 0 and the target 40 degrees to the side, off is 40
            // degrees and the clamp below limits it to 25.
            double off=Math.toRadians(Mth.wrapDegrees((float)Math.toDegrees(horizontal-yaw)));
            horizontal=yaw+Mth.clamp(off,-Math.toRadians(25),Math.toRadians(25));
            // Pitch is positive when the target is above the eye and is held between -65 and 30
            // degrees. The live vector below gets a matching positive y.
            double pitch=Mth.clamp(Math.atan2(m.y,m.horizontalDistance()),-Math.toRadians(65),Math.toRadians(30));
            Vector3f live=new Vector3f((float)(Math.sin(horizontal)*Math.cos(pitch)),(float)Math.sin(pitch),(float)(Math.cos(horizontal)*Math.cos(pitch)));
            // Each pass aims from body rather than from the previous deployed pose, so rotations
            // don't stack. Only the eye position from the previous pass feeds back.
            deployed=rig.lookUpright(body,"glados_export_head_tip",EYE,FORWARD,UP,live);
        }
        return deployed;
    }
    public static final Vec3 WHEATLEY_EYE=new Vec3(.5,-4.677866,1.277347);
    public static ItemMeshRig.Pose wheatley(ItemMeshRig rig, ItemMeshRig.Pose idle, Vec3 target, float yawDegrees) {
        double yaw=Math.toRadians(yawDegrees); Vec3 center=idle.point("glados_center_Z",new Vec3(.4999996,-4.3817214,.4203658));
        Vec3 sphere=idle.point("sphere_root",new Vec3(.4999996,-4.6778659,1.1357918)); Vec3 v=sphere.subtract(center);
        float correction=(float)Math.toRadians(Mth.wrapDegrees((float)Math.toDegrees(yaw-Math.atan2(v.x,v.z))));
        ItemMeshRig.Pose body=rig.turnWorld(idle,"glados_main_string_05",new Vector3f(0,1,0),correction); if(target==null)return body;
        ItemMeshRig.Pose deployed=body;
        for(int i=0;i<3;i++){
            Vec3 m=target.subtract(deployed.point("eyelight_aimjoint",WHEATLEY_EYE)); double horizontal=Math.atan2(m.x,m.z);
            double off=Math.toRadians(Mth.wrapDegrees((float)Math.toDegrees(horizontal-yaw)));
            horizontal=yaw+Mth.clamp(off,-Math.toRadians(25),Math.toRadians(25));
            // This rig's pitch is limited symmetrically to plus or minus 40 degrees.
            double pitch=Mth.clamp(Math.atan2(m.y,m.horizontalDistance()),-Math.toRadians(40),Math.toRadians(40));
            Vector3f live=new Vector3f((float)(Math.sin(horizontal)*Math.cos(pitch)),(float)Math.sin(pitch),(float)(Math.cos(horizontal)*Math.cos(pitch)));
            // Aims sphere_root using local +Z as forward and +Y as up, measuring from the
            // eyelight_aimjoint point.
            deployed=rig.lookUpright(body,"sphere_root","eyelight_aimjoint",new Vector3f(0,0,1),new Vector3f(0,1,0),live);
        }
        return deployed;
    }
    private CeilingNpcPose() {}
}
