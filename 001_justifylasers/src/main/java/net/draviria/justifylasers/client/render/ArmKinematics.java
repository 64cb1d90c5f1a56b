/*
 * Computes per-bone transforms that make a jointed arm model reach a moving panel. The rest tip is
 * moved by the panel matrix to get the target, and a four-segment chain from a fixed anchor is
 * solved by repeated backward and forward passes, with inner joints clamped inside the housing.
 * Each bone's matrix then rigidly maps its rest segment onto the solved one. The results are
 * written into the caller's map under bone names, with panel bones following the panel directly
 * and actuator ends aligned to the first segment.
 */
package net.draviria.justifylasers.client.render;

import java.util.Map;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

final class ArmKinematics {
    private static final String PREFIX = "arm64x64_export";
    // Rest positions of the arm joints in model coordinates.
    private static final Vector3f[] REST = {
            point(12.286315, -45.695671), point(-3.220155, -60.159527),
            point(-14.812862, -48.938296), point(1.838844, -34.457253),
            point(23.751107, -18.210461)
    };

    private ArmKinematics() {}

    private static Vector3f point(double x, double z) {
        // Model x and z, given in 64ths, become block-space x and y with z fixed at 0.5; the first
        // rest point maps to about (0.692, 0.319).
        return new Vector3f((float) (x / 64.0 + 0.5), (float) (z / 64.0 + 1.033161086), 0.5f);
    }

    /**
     * Translates source onto target and turns the source direction onto the target direction
     * without scaling, so each bone keeps its rest shape.
     */
    private static Matrix4f rigid(Vector3f source, Vector3f sourceEnd, Vector3f target, Vector3f targetEnd) {
        Vector3f a = new Vector3f(sourceEnd).sub(source).normalize();
        Vector3f b = new Vector3f(targetEnd).sub(target).normalize();
        return new Matrix4f().translation(target).rotate(new Quaternionf().rotationTo(a, b))
                .translate(-source.x, -source.y, -source.z);
    }

    /**
     * Only inner joints 1 to 3 are passed here, so the anchor and the tip are never clamped.
     */
    private static void constrain(Vector3f point) {
        // Clamp an inner joint to stay within the block housing.
        point.x = Math.max(0.14f, Math.min(0.88f, point.x));
        point.y = Math.max(0.14f, point.y);
        point.z = Math.max(0.14f, Math.min(0.86f, point.z));
    }

    static void apply(Map<String, Matrix4f> out, Matrix4f panel) {
        // Fixed mount point of the arm base.
        Vector3f anchor = new Vector3f(0.30f, 0.27f, 0.5f);
        Vector3f target = panel.transformPosition(new Vector3f(REST[4]));

        float[] lengths = new float[4];
        float total = 0f;
        for (int i = 0; i < 4; i++) {
            lengths[i] = REST[i].distance(REST[i + 1]);
            total += lengths[i];
        }
        // When the target lies beyond the summed rest length, the first segment grows by the
        // shortfall plus 0.16; a total of 1.0 against a distance of 1.1 adds 0.26.
        lengths[0] += Math.max(0f, anchor.distance(target) - total + 0.16f);

        Vector3f[] joints = new Vector3f[5];
        joints[0] = new Vector3f(anchor);
        joints[4] = new Vector3f(target);
        // The starting guess spaces joints evenly on the anchor-target line, with x pushed to
        // 0.65, 0.20, 0.65 so the chain starts bent.
        for (int i = 1; i < 4; i++) {
            joints[i] = new Vector3f(anchor).lerp(target, i / 4f);
            joints[i].x = i == 2 ? 0.20f : 0.65f;
            constrain(joints[i]);
        }

        // Alternate backward and forward passes to reach the target from the fixed anchor.
        Vector3f d = new Vector3f();
        // A fixed 48 iterations run, with no convergence test.
        for (int iteration = 0; iteration < 48; iteration++) {
            joints[4].set(target);
            for (int i = 3; i >= 0; i--) {
                d.set(joints[i]).sub(joints[i + 1]);
                // Coincident joints have no direction to normalise, so a fixed fallback direction
                // is used.
                if (d.lengthSquared() < 1.0E-10) d.set(-1f, 0f, 0f);
                joints[i].set(joints[i + 1]).add(d.normalize(lengths[i]));
                if (i > 0) constrain(joints[i]);
            }
            joints[0].set(anchor);
            for (int i = 1; i < 5; i++) {
                d.set(joints[i]).sub(joints[i - 1]);
                if (d.lengthSquared() < 1.0E-10) d.set(0f, 1f, 0f);
                joints[i].set(joints[i - 1]).add(d.normalize(lengths[i - 1]));
                if (i < 4) constrain(joints[i]);
            }
        }
        // The forward pass can leave the tip short of the target, so it is pinned afterwards.
        joints[4].set(target);

        // Base bones are only translated from the rest base to the anchor, and one matrix instance
        // is stored under all six of their keys.
        Matrix4f mount = new Matrix4f().translation(new Vector3f(anchor).sub(REST[0]));
        for (String suffix : new String[] {"_root", "_01", "_02", "2a", "_03Z", "_03Y"}) {
            out.put(PREFIX + suffix, mount);
        }
        out.put(PREFIX + "_03X", rigid(REST[0], REST[1], joints[0], joints[1]));
        // The telescope and _09 bones map the reversed segment, so they pivot at the segment's far
        // end.
        out.put(PREFIX + "_04_telescope", rigid(REST[1], REST[0], joints[1], joints[0]));
        out.put(PREFIX + "_05", rigid(REST[1], REST[2], joints[1], joints[2]));
        out.put(PREFIX + "_06", rigid(REST[2], REST[3], joints[2], joints[3]));
        out.put(PREFIX + "_08", rigid(REST[3], REST[4], joints[3], joints[4]));
        out.put(PREFIX + "_09", rigid(REST[4], REST[3], joints[4], joints[3]));
        for (String suffix : new String[] {"_010", "_011", "_012", "_013"}) {
            out.put(PREFIX + suffix, new Matrix4f(panel));
        }

        // Align both actuator ends with the first arm segment.
        Vector3f axis = new Vector3f(joints[1]).sub(joints[0]).normalize();
        // Rotates the model's up axis onto the first segment's direction.
        Quaternionf rotation = new Quaternionf().rotationTo(new Vector3f(0f, 1f, 0f), axis);
        out.put("actuator_start", new Matrix4f().translation(joints[0]).rotate(rotation).translate(-0.692f, -0.284f, -0.5f));
        out.put("actuator_end", new Matrix4f().translation(joints[1]).rotate(rotation).translate(-0.692f, -0.354f, -0.5f));
    }
}
