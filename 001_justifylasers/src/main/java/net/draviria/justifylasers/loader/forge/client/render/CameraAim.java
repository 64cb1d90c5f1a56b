/*
 * Turns a yaw/pitch look request into pan and tilt joint angles on an ItemMeshRig, starting from
 * the rig's rest pose. In simple mode the two joints turn about world Y and X by yaw and pitch. In
 * realistic mode the angles are solved about the fixed, skewed PAN and TILT axes so that the
 * rotated OPTICAL axis lands on the target direction.
 */
package net.draviria.justifylasers.loader.forge.client.render;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class CameraAim {
    private static final Vector3f PAN = new Vector3f(-0.21160506f,0.97735524f,-3.23e-6f).normalize();
    private static final Vector3f TILT = new Vector3f(0.8697332f,0.1794343f,0.45974717f).normalize();
    private static final Vector3f OPTICAL = new Vector3f(0.34704238f,-0.8847007f,-0.31123343f).normalize();

    public static ItemMeshRig.Pose pose(ItemMeshRig rig, float yaw, float pitch, boolean realistic) {
        ItemMeshRig.Pose rest = rig.pose(0,0);
        if (!realistic) return rig.turn(rig.turn(rest,"LR_Rot1",new Vector3f(0,1,0),yaw),"UD_Rot1",new Vector3f(1,0,0),pitch);
        // Unit look direction: yaw 0 and pitch 0 give (0,0,1), and a positive pitch tips the
        // vector downward (negative y).
        Vector3f target = new Vector3f((float)(Math.sin(yaw)*Math.cos(pitch)),(float)-Math.sin(pitch),(float)(Math.cos(yaw)*Math.cos(pitch)));
        // Solve the pan angle that lets the tilted optical axis reach the target; of the two solutions take the one nearest 0.476 rad
        double c=target.dot(PAN)*PAN.dot(TILT), a=target.dot(TILT)-c, b=target.dot(PAN.cross(TILT,new Vector3f())), phase=Math.atan2(b,a);
        // The clamp keeps acos defined when no pan reaches the target exactly, giving the nearest
        // reachable angle. The 1e-8 floor avoids dividing by zero when a and b both vanish.
        double offset=Math.acos(Math.max(-1,Math.min(1,(OPTICAL.dot(TILT)-c)/Math.max(1e-8,Math.hypot(a,b)))));
        double first=near(phase+offset), second=near(phase-offset), safe=.476;
        float pan=(float)(Math.abs(first-safe)<Math.abs(second-safe)?first:second);
        Quaternionf rotation=new Quaternionf().rotationAxis(pan,PAN); Vector3f axis=rotation.transform(new Vector3f(TILT)), optical=rotation.transform(new Vector3f(OPTICAL));
        // Tilt is the signed angle from the panned optical axis to the target, measured about the
        // panned tilt axis.
        float tilt=(float)Math.atan2(axis.dot(optical.cross(target,new Vector3f())),optical.dot(target));
        return rig.turn(rig.turn(rest,"LR_Rot1",PAN,pan),"UD_Rot1",TILT,tilt);
    }
    // Wraps the angle into the full turn centred on 0.476 rad
    private static double near(double angle){return .476+Math.atan2(Math.sin(angle-.476),Math.cos(angle-.476));}
    private CameraAim(){}
}
