/*
 * Turns a reset animation time in ticks into joint angles by linearly interpolating five 16-entry
 * keyframe tables given in degrees and returning radians. roll gives the body angle negated,
 * joints gives the claw joint angles by name, and nose wraps its angle in a rotation about the
 * point (0.5, 0.5) in the XY plane.
 */
package net.draviria.justifylasers.client.render;

import java.util.Map;

import org.joml.Matrix4f;

public final class PortalGunReset {
    public static final double TICKS = 10.0;

    private static final float[] BODY = {0, -1.6F, -3.2F, -1, 1.2F, .4F, -1.5F, -3.5F, -4.6F, -1.6F, 1.8F, 2.1F, 1.7F, 1, .3F, 0};
    private static final float[] NOSE = {0, -3.5F, -7.1F, 0, 7.2F, 4.1F, -2.1F, -5.8F, -3.6F, 1.2F, 4.3F, 4.4F, 3.4F, 1.9F, .6F, 0};
    private static final float[] UPPER = {0, -7.8F, .2F, 8.3F, 3.7F, -4.8F, -9.4F, -8, -5, -2.1F, -.7F, -.6F, -.5F, -.3F, -.1F, 0};
    private static final float[] TIP = {0, -14, -2, 10, 5.5F, -2.8F, -7.3F, -5.4F, -1.4F, 2.7F, 4.6F, 4.1F, 3, 1.6F, .5F, 0};
    private static final float[] SIDE = {0, -6, 2.6F, 11.1F, 8, 2.4F, -.7F, .6F, 3.4F, 6.2F, 7.5F, 6.7F, 4.9F, 2.6F, .8F, 0};

    /**
     * Times outside the open 10-tick window, and non-finite times, give 0. Inside it, 1.5 frames
     * pass per tick, so ticks 1 gives frame 1.5, which blends BODY[1] and BODY[2] halfway to -2.4
     * degrees. Because the top frame is below 15, i+1 stays within the 16 entries.
     */
    private static float sample(float[] values, double ticks) {
        if (ticks <= 0 || ticks >= TICKS || !Double.isFinite(ticks)) return 0;
        double frame = ticks * 1.5;
        int i = (int) frame;
        float t = (float) (frame - i);
        return (float) Math.toRadians(values[i] + (values[i+1] - values[i]) * t);
    }

    public static float roll(double ticks) {
        return -sample(BODY, ticks);
    }

    public static Map<String, Float> joints(double ticks) {
        return Map.of("claw0_b", sample(UPPER, ticks), "claw0_c", sample(TIP, ticks),
                "claw1_b", sample(SIDE, ticks), "claw1_c", sample(SIDE, ticks)*.45F);
    }

    public static Matrix4f nose(double ticks) {
        return new Matrix4f().translate(.5F,.5F,0).rotateZ(-sample(NOSE, ticks)).translate(-.5F,-.5F,0);
    }

    private PortalGunReset() {}
}
