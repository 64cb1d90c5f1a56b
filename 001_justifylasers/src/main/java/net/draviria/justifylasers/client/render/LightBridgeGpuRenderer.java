package net.draviria.justifylasers.client.render;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.draviria.justifylasers.bridge.LightBridgeNetwork;
import net.draviria.justifylasers.bridge.LightBridgeSpan;
import net.draviria.justifylasers.platform.RenderVersion;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Draws the active light-bridge sheets the client holds, within 128 blocks of the camera, as
 * translucent top and bottom faces in the span's colour, or through the enhanced effect program when
 * that is ready.
 */
public final class LightBridgeGpuRenderer {
  private static final RenderType SHEET = RenderTypes.entityTranslucent(PrintedModelRenderer.WHITE);

  private LightBridgeGpuRenderer() {
  }

  /**
   * Intentionally empty: calling it loads the class, so the sheet material is made at startup
   * rather than during the first frame.
   */
  public static void initialize() {
  }

  static void render(LaserRenderFrame frame) {
    if (frame.consumers() == null || frame.world() == null) return;
    Vec3 camera = frame.camera().position();
    for (LightBridgeSpan span : LightBridgeNetwork.fields(frame.world(), new AABB(camera, camera).inflate(128))) {
      // A null frustum disables culling.
      if (!span.active() || span.length() <= 0 || frame.frustum() != null && !frame.frustum().isVisible(span.bounds())) {
        continue;
      }
      if (LightBridgeEnhancedRenderer.ready() && LightBridgeEnhancedRenderer.draw(span, frame.world().getGameTime()
          + frame.tickDelta(), camera, EffectExtraction.view(), RenderSystem.getProjectionMatrixBuffer())) continue;
      VertexConsumer out = frame.consumers().getBuffer(SHEET);
      int argb = 0x90000000 | span.rgb();
      face(frame.matrixStack(), out, span, LightBridgeSpan.TOP, false, camera, argb);
      face(frame.matrixStack(), out, span, LightBridgeSpan.TOP - LightBridgeSpan.THICKNESS, true, camera, argb);
    }
  }

  /**
   * One face of the sheet at the given height. across x direction is the normal, so the corners
   * wind counter-clockwise seen from above; the underside takes them in reverse.
   */
  private static void face(PoseStack matrices, VertexConsumer out, LightBridgeSpan span, double height,
      boolean below, Vec3 camera, int argb) {
    Vec3 n = below ? span.normal().reverse() : span.normal();
    Vector3f normal = matrices.last().transformNormal((float) n.x, (float) n.y, (float) n.z, new Vector3f());
    double[][] corners = {{0, 0}, {span.width(), 0}, {span.width(), span.length()}, {0, span.length()}};
    for (int i = 0; i < 4; i++) {
      double[] corner = corners[below ? 3 - i : i];
      Vec3 p = span.point(corner[0], corner[1], height).subtract(camera);
      RenderVersion.entityVertex(out, matrices.last().pose(), (float) p.x, (float) p.y, (float) p.z, argb,
          (float) corner[0], (float) corner[1], OverlayTexture.NO_OVERLAY, 0xF000F0, normal.x, normal.y, normal.z);
    }
  }
}
