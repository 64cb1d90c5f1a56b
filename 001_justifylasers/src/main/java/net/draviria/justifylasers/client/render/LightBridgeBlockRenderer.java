/*
 * Draws a light bridge span once, from the block entity at the span's origin; other blocks of the
 * span return early. The body is centered on the span or on the corner center, then rotated so
 * model local X, Y and Z map to forward, the orientation normal and the reversed facing. A block
 * with no span is drawn at width 1 in grey 0x6A737C as inactive. Non-corner orientations with
 * feeds also get feeds, rolled to match the mount side.
 */
package net.draviria.justifylasers.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.draviria.justifylasers.block.entity.LightBridgeBlockEntity;
import net.draviria.justifylasers.bridge.BridgeOrientation;
import net.draviria.justifylasers.bridge.LightBridgeNetwork;
import net.draviria.justifylasers.bridge.LightBridgeSpan;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Quaternionf;

public final class LightBridgeBlockRenderer extends ExtractedBlockRenderer<LightBridgeBlockEntity> {

  public LightBridgeBlockRenderer(BlockEntityRendererProvider.Context context) {
  }

  @Override
  public void renderGeometry(LightBridgeBlockEntity bridge, float partialTick, PoseStack pose,
      ModelDrawSource buffer, int light, int overlay) {
    LightBridgeSpan span = LightBridgeNetwork.at(bridge.getLevel(), bridge.getBlockPos());
    if (span != null && !span.origin().equals(bridge.getBlockPos())) {
      return;
    }
    // A null span means the block has no network entry, so it renders alone as a single-width
    // piece.
    int width = span == null ? 1 : span.width();

    BridgeOrientation orientation = bridge.orientation();
    Vec3 bodyCenter;
    if (bridge.corner()) {
      bodyCenter = orientation.cornerCenter(BlockPos.ZERO);
    } else {
      // Shifts to the middle of the span: width 3 moves the center (3-1)*0.5 = 1 block along the
      // across vector, onto the middle block.
      bodyCenter = orientation.center(BlockPos.ZERO)
          .add(orientation.acrossVector().scale((width - 1) * 0.5));
    }

    // Model local axes → world: local-Y is the surface normal and local-Z runs opposite
    // the facing.
    Vec3 normal = Vec3.atLowerCornerOf(bridge.facing().getUnitVec3i());
    Vec3 up = orientation.normalVector();
    // normal × up completes the basis; setFromNormalized needs unit, orthogonal columns, so facing
    // and orientation normal must be perpendicular unit axes.
    Vec3 forward = normal.cross(up);

    pose.pushPose();
    pose.translate(bodyCenter.x, bodyCenter.y, bodyCenter.z);
    // JOML's Matrix3f takes columns, so local X becomes forward, local Y becomes up and local Z
    // becomes minus the facing normal.
    pose.mulPose(new Quaternionf().setFromNormalized(new Matrix3f(
        (float) forward.x, (float) forward.y, (float) forward.z,
        (float) up.x, (float) up.y, (float) up.z,
        (float) -normal.x, (float) -normal.y, (float) -normal.z)));
    if (bridge.corner()) {
      // A negative dot means the model's forward runs against the span's across direction, so the
      // corner is drawn mirrored.
      boolean oppositeSide = forward.dot(orientation.acrossVector()) < 0;
      LightBridgeModel.renderCorner(oppositeSide,
          span == null ? 0x6A737C : span.rgb(),
          span != null && span.active(), pose, buffer, light);
    } else {
      LightBridgeModel.render(width, span == null ? 0x6A737C : span.rgb(),
          span != null && span.active(), pose, buffer, light);
    }

    // Roll the feeds half a turn when the mount points against the model's local up axis.
    if (!bridge.corner() && orientation.hasFeed()) {
      pose.pushPose();
      // A negative dot means the mount points opposite the model's local up, which triggers the
      // half-turn roll about local Z.
      if (up.dot(Vec3.atLowerCornerOf(orientation.mount().getUnitVec3i())) < 0) {
        pose.mulPose(Axis.ZP.rotationDegrees(180.0f));
      }
      LightBridgeModel.renderFeeds(width, span == null ? 0x6A737C : span.rgb(),
          span != null && span.active(), pose, buffer, light);
      pose.popPose();
    }
    pose.popPose();
  }

  public static void renderItem(PoseStack pose, ModelDrawSource buffer, int light) {
    renderItem(pose, buffer, light, false);
  }

  public static void renderItem(PoseStack pose, ModelDrawSource buffer, int light, boolean corner) {
    // Center the model in the item's block cell.
    pose.pushPose();
    // The model is built around its own center, so moving to 0.5 on each axis places it in the
    // middle of the item's block cell.
    pose.translate(0.5, 0.5, 0.5);
    if (corner) {
      LightBridgeModel.renderCorner(false, 0x55E6FF, true, pose, buffer, light);
    } else {
      LightBridgeModel.render(1, 0x55E6FF, true, pose, buffer, light);
    }
    pose.popPose();
  }

  public boolean shouldRenderOffScreen() {
    return true;
  }

  /**
   * Culling bounds come from the entity, not from this renderer.
   */
  public AABB getRenderBoundingBox(LightBridgeBlockEntity bridge) {
    return bridge.getRenderBoundingBox();
  }

  public int getViewDistance() {
    return 192;
  }
}
