package net.draviria.justifylasers.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.rendertype.RenderTypes;

/**
 * A light-bridge emitter in model space: origin at the body's centre, +Y along the sheet's normal,
 * +Z towards the back of the cell and X across the sheet. The sheet leaves the front of the body
 * with its top at Y 0, one sixteenth thick.
 */
public final class LightBridgeModel {
  private static final int BODY = 0xFFC8CDD2, TRIM = 0xFF5A6169;
  private static final float LENS_BOTTOM = -1 / 16f;

  /** The housing of a row {@code width} blocks wide, centred on X, with its emitter lens. */
  public static void render(int width, int rgb, boolean active, PoseStack pose, ModelDrawSource buffer,
      int light) {
    VertexConsumer out = buffer.getBuffer(RenderTypes.entitySolid(PrintedModelRenderer.WHITE));
    float half = width / 2f;
    PrintedModelRenderer.box(pose, out, -half, -0.1875f, 0.25f, half, 0.125f, 0.5f, BODY, light);
    lens(pose, out, -half + 1 / 16f, half - 1 / 16f, rgb, active, light);
  }

  /**
   * A one-block corner housing: the straight body with an upright post on the sheet's near edge,
   * which is -X, or +X when mirrored.
   */
  public static void renderCorner(boolean oppositeSide, int rgb, boolean active, PoseStack pose,
      ModelDrawSource buffer, int light) {
    render(1, rgb, active, pose, buffer, light);
    VertexConsumer out = buffer.getBuffer(RenderTypes.entitySolid(PrintedModelRenderer.WHITE));
    float edge = oppositeSide ? 0.5f : -0.5f;
    PrintedModelRenderer.box(pose, out, edge - 0.0625f, -0.5f, 0.0625f, edge + 0.0625f, 0.5f, 0.5f, TRIM,
        light);
  }

  /** Two legs and a foot from the housing down to the surface below it, each with a lit conduit. */
  public static void renderFeeds(int width, int rgb, boolean active, PoseStack pose,
      ModelDrawSource buffer, int light) {
    VertexConsumer out = buffer.getBuffer(RenderTypes.entitySolid(PrintedModelRenderer.WHITE));
    float half = width / 2f;
    PrintedModelRenderer.box(pose, out, -half + 0.0625f, -0.5f, 0.1875f, half - 0.0625f, -0.4375f, 0.5f,
        TRIM, light);
    for (float x : new float[] {-half + 0.25f, half - 0.25f}) {
      PrintedModelRenderer.box(pose, out, x - 0.0625f, -0.4375f, 0.3125f, x + 0.0625f, -0.1875f, 0.4375f,
          BODY, light);
      PrintedModelRenderer.box(pose, out, x - 0.015625f, -0.4375f, 0.3f, x + 0.015625f, -0.1875f,
          0.3125f, glow(rgb, active), active ? 0xF000F0 : light);
    }
  }

  // The lens strip on the housing's front face, level with the sheet.
  private static void lens(PoseStack pose, VertexConsumer out, float from, float to, int rgb,
      boolean active, int light) {
    PrintedModelRenderer.box(pose, out, from, LENS_BOTTOM, 0.2375f, to, 0f, 0.25f, glow(rgb, active),
        active ? 0xF000F0 : light);
  }

  /** An active lens shows its colour; an idle one a dim 40% of it. */
  private static int glow(int rgb, boolean active) {
    if (active) return 0xFF000000 | rgb;
    return 0xFF000000 | (rgb >> 16 & 255) * 2 / 5 << 16 | (rgb >> 8 & 255) * 2 / 5 << 8 | (rgb & 255) * 2 / 5;
  }

  private LightBridgeModel() {
  }
}
