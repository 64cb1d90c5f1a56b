/*
 * Maps a distance to an opacity, and a non-finite distance gives 0.
 */
package net.draviria.justifylasers.loader.neoforge.client.render;

/** Opacity that eases smoothly from 0.18 to 0.64 as distance grows. */
public final class PortalOcclusionHints {
    public static float opacity(double distance) {
        if (!Double.isFinite(distance)) return 0f;
        // t runs from 0 to 1 over distances 1.25 to 12, and 6t^5 - 15t^4 + 10t^3 flattens both
        // ends.
        double t = Math.max(0, Math.min(1, (distance - 1.25) / 10.75));
        double eased = t * t * t * (t * (t * 6 - 15) + 10);
        return (float) (.18 + .46 * eased);
    }
    private PortalOcclusionHints() {}
}
