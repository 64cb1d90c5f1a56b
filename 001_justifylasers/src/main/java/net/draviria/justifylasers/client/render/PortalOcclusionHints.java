package net.draviria.justifylasers.client.render;

public final class PortalOcclusionHints {
    private PortalOcclusionHints() {}

    // Smootherstep fade from 0.18 opacity at 1.25 blocks up to 0.64 at 12 blocks.
    public static float opacity(double distance) {
        // NaN or infinite distance gives full transparency instead of a NaN opacity.
        if (!Double.isFinite(distance)) return 0;
        // 10.75 is 12 - 1.25, so t spans 0 to 1 across the fade.
        double t = Math.max(0, Math.min(1, (distance - 1.25) / 10.75));
        return (float) (.18 + .46 * (t * t * t * (t * (t * 6 - 15) + 10)));
    }
}
