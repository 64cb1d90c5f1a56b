package net.draviria.justifylasers.loader.forge.client.render;

/** Opacity policy for portal occlusion hints. */
public final class PortalOcclusionHints {
  private PortalOcclusionHints() {}

  /** Translucency of the mask by distance; 0 for non-finite distances. */
  public static float opacity(double portalDistance) {
    if (!Double.isFinite(portalDistance)) return 0;
    // Below 1.25 blocks opacity stays 0.18, and above 12 it stays 0.64. At 6.625 blocks t = 0.5,
    // giving 0.41.
    var t = Math.max(0, Math.min(1, (portalDistance - 1.25) / 10.75));
    // Quintic smootherstep from 0.18 at 1.25 blocks up to 0.64 at 12 blocks.
    var portal = t * t * t * (t * (t * 6 - 15) + 10);
    return (float) (0.18 + 0.46 * portal);
  }
}
