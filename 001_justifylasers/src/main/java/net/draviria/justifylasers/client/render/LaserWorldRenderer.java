package net.draviria.justifylasers.client.render;

/**
 * The world-space effects recorded once per frame: bridge sheets, the fizzler and funnel fields
 * queued for their late pass, portal effects, entity halves seen through portals, gel paint,
 * turret rays, remote rails and the antline preview.
 */
public final class LaserWorldRenderer {
  public static void render(LaserRenderFrame frame) {
    if (frame.world() == null) return;
    LightBridgeGpuRenderer.render(frame);
    FizzlerRenderer.queue(frame);
    FunnelRenderer.queue(frame);
    PortalEffects.render(frame);
    PortalEntityRenderer.renderHalves(frame);
    GelPbrRenderer.render(frame);
    TurretEffects.render(frame);
    RemoteRailRenderer.render(frame);
    AntlinePreview.render(frame);
  }

  private LaserWorldRenderer() {
  }
}
