/*
 * Turns five keyframe tracks, in degrees, into radian angles at a tick time inside the ten-tick
 * reset: roll for the body, joints for four named claw joints, and nose as a pivot matrix.
 */
package net.draviria.justifylasers.loader.forge.client.render;

import java.util.Map;

import org.joml.Matrix4f;

/**
 * Ten-tick portal-gun reset animation, sampled from the keyframed rotations
 * below (degrees).
 */
public final class PortalGunReset {
  public static final double TICKS = 10;

  // Sixteen keyframes spread over the ten ticks (1.5 frames per tick), linearly interpolated.
  private static final float[] BODY = {0f, -1.6f, -3.2f, -1f, 1.2f, .4f, -1.5f, -3.5f, -4.6f, -1.6f, 1.8f, 2.1f, 1.7f, 1f, .3f, 0f};
  private static final float[] NOSE = {0f, -3.5f, -7.1f, 0f, 7.2f, 4.1f, -2.1f, -5.8f, -3.6f, 1.2f, 4.3f, 4.4f, 3.4f, 1.9f, .6f, 0f};
  private static final float[] UPPER = {0f, -7.8f, .2f, 8.3f, 3.7f, -4.8f, -9.4f, -8f, -5f, -2.1f, -.7f, -.6f, -.5f, -.3f, -.1f, 0f};
  private static final float[] TIP = {0f, -14f, -2f, 10f, 5.5f, -2.8f, -7.3f, -5.4f, -1.4f, 2.7f, 4.6f, 4.1f, 3f, 1.6f, .5f, 0f};
  private static final float[] SIDE = {0f, -6f, 2.6f, 11.1f, 8f, 2.4f, -.7f, .6f, 3.4f, 6.2f, 7.5f, 6.7f, 4.9f, 2.6f, .8f, 0f};

  /**
   * Returns 0 outside (0, TICKS) or for non-finite input; e.g. ticks 3 gives frame 4.5, which
   * blends BODY 1.2 and .4 into 0.8 degrees. Frames stay below 15, so i + 1 is at most 15.
   */
  private static float sample(float[] values, double ticks) {
    if (ticks <= 0 || ticks >= TICKS || !Double.isFinite(ticks)) return 0;
    var frame = ticks * 1.5;
    var i = (int) frame;
    var t = (float) (frame - i);
    return (float) Math.toRadians(values[i] + (values[i + 1] - values[i]) * t);
  }

  private PortalGunReset() {}

  public static float roll(double ticks) { return -sample(BODY, ticks); }

  public static Map<String, Float> joints(double ticks) {
    // claw1_c reuses the SIDE track at 45 percent.
    return Map.of("claw0_b", sample(UPPER, ticks), "claw0_c", sample(TIP, ticks),
        "claw1_b", sample(SIDE, ticks), "claw1_c", sample(SIDE, ticks) * .45f);
  }

  public static Matrix4f nose(double ticks) {
    // Rotates about (0.5, 0.5) in the model plane by the negated NOSE angle.
    return new Matrix4f().translate(.5f, .5f, 0).rotateZ(-sample(NOSE, ticks)).translate(-.5f, -.5f, 0);
  }
}
