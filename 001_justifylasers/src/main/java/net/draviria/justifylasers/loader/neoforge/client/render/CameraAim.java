/*
 * Finds the turn angles that point a camera rig's optical axis along a yaw and pitch. In simple
 * mode it turns LR_Rot1 about Y by the yaw and UD_Rot1 about X by the pitch. In physical mode it
 * turns about the fixed, skewed PAN and TILT axes: it solves for the pan that lets a tilt reach
 * the direction, then measures the tilt that is left.
 */
package net.draviria.justifylasers.loader.neoforge.client.render;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Turns a camera rig toward a yaw and pitch, either along simple axes or along its physical pan and tilt axes. */
public final class CameraAim {
    private static final Vector3f PAN = new Vector3f(-0.21160506f, 0.97735524f, -3.23e-6f).normalize();
    private static final Vector3f TILT = new Vector3f(0.8697332f, 0.1794343f, 0.45974717f).normalize();
    private static final Vector3f OPTICAL = new Vector3f(0.34704238f, -0.8847007f, -0.31123343f).normalize();

    public static ItemMeshRig.Pose pose(ItemMeshRig rig, float yaw, float pitch, boolean physical) {
        ItemMeshRig.Pose rest = rig.pose(0,0);
        if (!physical) return rig.turn(rig.turn(rest, "LR_Rot1", new Vector3f(0,1,0), yaw), "UD_Rot1", new Vector3f(1,0,0), pitch);
        // Unit direction vector: yaw 0 and pitch 0 give (0,0,1), and a positive pitch points
        // downward.
        Vector3f direction = new Vector3f((float)(Math.sin(yaw)*Math.cos(pitch)), (float)-Math.sin(pitch),
                (float)(Math.cos(yaw)*Math.cos(pitch)));
        // Panning swings TILT around PAN, so direction·(panned TILT) equals constant +
        // hypot(x,y)·cos(angle − phase). Tilting keeps OPTICAL·TILT fixed, so matching the two
        // gives angle = phase ± acos(cosine). The clamp keeps acos defined when the direction is
        // out of reach, and the 1e-8 floor avoids division by zero.
        double constant = direction.dot(PAN) * PAN.dot(TILT);
        double x = direction.dot(TILT) - constant;
        double y = direction.dot(PAN.cross(TILT, new Vector3f()));
        double phase = Math.atan2(y,x);
        double cosine = (OPTICAL.dot(TILT) - constant) / Math.max(1.0e-8, Math.hypot(x,y));
        double designedAngle = Math.acos(Math.max(-1,Math.min(1,cosine)));
        double preferred = near(phase + designedAngle), other = near(phase - designedAngle);
        // Of the two solutions, the one closer to 0.476 rad wins.
        float panAngle = (float)(Math.abs(preferred - 0.476) < Math.abs(other - 0.476) ? preferred : other);
        Quaternionf pan = new Quaternionf().rotationAxis(panAngle, PAN);
        Vector3f tilt = pan.transform(new Vector3f(TILT)), optical = pan.transform(new Vector3f(OPTICAL));
        // Signed angle about the panned tilt axis from the panned optical axis to the target
        // direction.
        float tiltAngle = (float)Math.atan2(tilt.dot(optical.cross(direction, new Vector3f())), optical.dot(direction));
        return rig.turn(rig.turn(rest, "LR_Rot1", PAN, panAngle), "UD_Rot1", TILT, tiltAngle);
    }
    /**
     * Wraps value into 0.476 ± π, so for example 0.476 + 2π maps back to 0.476 and the candidates
     * are compared by distance around the circle.
     */
    private static double near(double value) { return 0.476 + Math.atan2(Math.sin(value-0.476), Math.cos(value-0.476)); }
    private CameraAim() {}
}
