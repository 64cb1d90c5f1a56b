/*
 * Plays the portal gun's reset animation over TICKS ticks. Five keyframe tables in degrees are
 * sampled by elapsed ticks and returned in radians, as a body roll, as hinge angles for two claws,
 * and as a matrix that spins the nose.
 */
package net.draviria.justifylasers.loader.neoforge.client.render;

import java.util.Map;

import org.joml.Matrix4f;

/** Shared client/hand reset animation for the portal gun. */
public final class PortalGunReset {
    public static final double TICKS = 10.0;
    /**
     * Each table holds 16 keyframes in degrees and starts and ends at 0, so the pose begins and
     * finishes at rest.
     */
    private static final float[] BODY = {0f, -1.6f, -3.2f, -1f, 1.2f, .4f, -1.5f, -3.5f, -4.6f, -1.6f, 1.8f, 2.1f, 1.7f, 1f, .3f, 0f};
    private static final float[] NOSE = {0f, -3.5f, -7.1f, 0f, 7.2f, 4.1f, -2.1f, -5.8f, -3.6f, 1.2f, 4.3f, 4.4f, 3.4f, 1.9f, .6f, 0f};
    private static final float[] UPPER = {0f, -7.8f, .2f, 8.3f, 3.7f, -4.8f, -9.4f, -8f, -5f, -2.1f, -.7f, -.6f, -.5f, -.3f, -.1f, 0f};
    private static final float[] TIP = {0f, -14f, -2f, 10f, 5.5f, -2.8f, -7.3f, -5.4f, -1.4f, 2.7f, 4.6f, 4.1f, 3f, 1.6f, .5f, 0f};
    private static final float[] SIDE = {0f, -6f, 2.6f, 11.1f, 8f, 2.4f, -.7f, .6f, 3.4f, 6.2f, 7.5f, 6.7f, 4.9f, 2.6f, .8f, 0f};

    private static float sample(float[] v, double t) {
        // Outside the open range (0, TICKS), and for NaN, no rotation is applied.
        if (t <= 0 || t >= TICKS || !Double.isFinite(t)) return 0f;
        // Scaling by 1.5 maps 0..10 ticks onto keyframes 0..15. For t=2.5, x=3.75, i=3 and f=.75,
        // so BODY gives -1 + 2.2*.75 = .65 degrees.
        double x = t * 1.5;
        int i = (int) x; float f = (float) (x - i);
        return (float) Math.toRadians(v[i] + (v[i + 1] - v[i]) * f);
    }

    public static float roll(double ticks) { return -sample(BODY, ticks); }
    /** Model-space rotations around each visible hinge, in radians. */
    public static Map<String, Float> joints(double ticks) {
        return Map.of("claw0_b", sample(UPPER, ticks), "claw0_c", sample(TIP, ticks),
                "claw1_b", sample(SIDE, ticks), "claw1_c", sample(SIDE, ticks) * .45f);
    }
    public static Matrix4f nose(double ticks) {
        // Spins about the point (.5, .5) in the XY plane instead of the origin.
        return new Matrix4f().translate(.5f, .5f, 0f).rotateZ(-sample(NOSE, ticks))
                .translate(-.5f, -.5f, 0f);
    }
    private PortalGunReset() {}
}
