/*
 * Builds the pose for a camera model rig so that it points along a yaw and pitch. The simple mode
 * turns the "LR_Rot1" joint about the world Y axis by the yaw and the "UD_Rot1" joint about X by
 * the pitch. The realistic mode treats PAN and TILT as skewed joint axes. It solves in closed form
 * for the pan that lets a later tilt reach the target, then for that tilt.
 */
package net.draviria.justifylasers.client.render;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Solves the pan and tilt angles that point the camera's optical axis along a yaw/pitch direction. */
public final class CameraAim {
    private static final Vector3f PAN = new Vector3f(-.21160506f, .97735524f, -3.23e-6f).normalize();
    private static final Vector3f TILT = new Vector3f(.8697332f, .1794343f, .45974717f).normalize();
    private static final Vector3f OPTICAL = new Vector3f(.34704238f, -.8847007f, -.31123343f).normalize();

    /** Yaw and pitch are in radians. */
    public static ItemMeshRig.Pose pose(ItemMeshRig rig, float yaw, float pitch, boolean realistic) {
        ItemMeshRig.Pose rest = rig.pose(0, 0);
        if (!realistic) {
            return rig.turn(rig.turn(rest, "LR_Rot1", new Vector3f(0, 1, 0), yaw),
                "UD_Rot1", new Vector3f(1, 0, 0), pitch);
        }

        // Unit aim direction: yaw 0 and pitch 0 give (0,0,1), and a positive pitch points down
        // (negative Y).
        Vector3f target = new Vector3f((float) (Math.sin(yaw) * Math.cos(pitch)),
            (float) -Math.sin(pitch), (float) (Math.cos(yaw) * Math.cos(pitch)));
        // Turning TILT about PAN by θ gives target·TILT(θ) = c + a·cosθ + b·sinθ, where c is the
        // part along PAN that does not change.
        double c = target.dot(PAN) * PAN.dot(TILT), a = target.dot(TILT) - c;
        double b = target.dot(PAN.cross(TILT, new Vector3f()));
        double phase = Math.atan2(b, a);
        // Tilting keeps the angle between the tilt axis and the optical axis, so the solution
        // needs a·cosθ + b·sinθ = OPTICAL·TILT − c, which gives θ = phase ± acos(...). The clamp
        // picks the nearest pan when no pan matches exactly, and the 1e-8 floor avoids dividing by
        // zero when the target lies on PAN.
        double offset = Math.acos(Math.max(-1, Math.min(1,
            (OPTICAL.dot(TILT) - c) / Math.max(1e-8, Math.hypot(a, b)))));
        double first = near(phase + offset), second = near(phase - offset);
        // Of the two solutions, the one nearer the rest pan of 0.476 is used.
        float pan = (float) (Math.abs(first - .476) < Math.abs(second - .476) ? first : second);
        Quaternionf rotation = new Quaternionf().rotationAxis(pan, PAN);
        Vector3f axis = rotation.transform(new Vector3f(TILT));
        Vector3f optical = rotation.transform(new Vector3f(OPTICAL));
        // Signed angle from the panned optical axis to the target, measured about the panned tilt
        // axis.
        float tilt = (float) Math.atan2(axis.dot(optical.cross(target, new Vector3f())),
            optical.dot(target));
        return rig.turn(rig.turn(rest, "LR_Rot1", PAN, pan), "UD_Rot1", TILT, tilt);
    }

    /** Wraps an angle into the turn centred on the rest pan of 0.476 radians. */
    private static double near(double angle) {
        // For example, 0.476 + 2π + 0.1 wraps to 0.576, and results always lie within ±π of 0.476.
        return .476 + Math.atan2(Math.sin(angle - .476), Math.cos(angle - .476));
    }

    private CameraAim() {}
}
