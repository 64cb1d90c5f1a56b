/*
 * Draws light bridge block entities from the span that covers the block, so a multi-block span is
 * drawn once, from its origin block. The model is centered across the span's width and rotated so
 * that its axes follow the block's facing and the orientation normal. It then draws either a
 * corner piece or a straight bridge, plus feed geometry for straight bridges whose orientation has
 * one. When no span is found, the block draws itself at width 1 in inactive gray.
 */
package net.draviria.justifylasers.loader.neoforge.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.draviria.justifylasers.loader.neoforge.block.entity.LightBridgeBlockEntity;
import net.draviria.justifylasers.loader.neoforge.bridge.BridgeOrientation;
import net.draviria.justifylasers.loader.neoforge.bridge.LightBridgeNetwork;
import net.draviria.justifylasers.loader.neoforge.bridge.LightBridgeSpan;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Quaternionf;

public final class LightBridgeBlockRenderer extends ExtractedBlockRenderer<LightBridgeBlockEntity> {
    public LightBridgeBlockRenderer(BlockEntityRendererProvider.Context context) {}

    @Override
    public void renderGeometry(LightBridgeBlockEntity bridge, float delta, PoseStack matrices,
                               ModelDrawSource consumers, int light, int overlay) {
        LightBridgeSpan span = LightBridgeNetwork.at(bridge.getLevel(), bridge.getBlockPos());
        // Blocks other than the span origin return here, so only one block draws the whole span.
        if (span != null && !span.origin().equals(bridge.getBlockPos())) return;
        int width = span == null ? 1 : span.width();
        BridgeOrientation orientation = bridge.orientation();
        Vec3 center = bridge.corner() ? orientation.cornerCenter(BlockPos.ZERO) :
                orientation.center(BlockPos.ZERO).add(orientation.acrossVector().scale((width - 1) * 0.5));
        Vec3 forward = Vec3.atLowerCornerOf(bridge.facing().getUnitVec3i());
        Vec3 up = orientation.normalVector();
        Vec3 right = forward.cross(up);
        matrices.pushPose();
        matrices.translate(center.x, center.y, center.z);
        // JOML fills this matrix column by column, so model +X maps to right, +Y to up and +Z to
        // minus forward. setFromNormalized needs an orthonormal basis, which holds only when the
        // facing is perpendicular to the orientation normal.
        matrices.mulPose(new Quaternionf().setFromNormalized(new Matrix3f(
                (float) right.x, (float) right.y, (float) right.z,
                (float) up.x, (float) up.y, (float) up.z,
                (float) -forward.x, (float) -forward.y, (float) -forward.z)));
        if (bridge.corner()) {
            // True when the local right axis points against the across vector, which selects the
            // mirrored corner.
            LightBridgeModel.renderCorner(right.dot(orientation.acrossVector()) < 0.0,
                    span == null ? 0x6A737C : span.rgb(), span != null && span.active(),
                    matrices, consumers, light);
        } else {
            LightBridgeModel.render(width, span == null ? 0x6A737C : span.rgb(),
                    span != null && span.active(), matrices, consumers, light);
        }
        if (!bridge.corner() && orientation.hasFeed()) {
            matrices.pushPose();
            // When the normal points away from the mount direction, the feeds are turned 180
            // degrees about the local Z axis. That flips both up and right, putting them on the
            // other side.
            if (up.dot(Vec3.atLowerCornerOf(orientation.mount().getUnitVec3i())) < 0.0) {
                matrices.mulPose(Axis.ZP.rotationDegrees(180.0F));
            }
            LightBridgeModel.renderFeeds(width, span == null ? 0x6A737C : span.rgb(),
                    span != null && span.active(), matrices, consumers, light);
            matrices.popPose();
        }
        matrices.popPose();
    }

    public static void renderItem(PoseStack matrices, ModelDrawSource consumers, int light) {
        renderItem(matrices, consumers, light, false);
    }

    /**
     * Item form: centered in the block, width 1, fixed cyan and active.
     */
    public static void renderItem(PoseStack matrices, ModelDrawSource consumers, int light, boolean corner) {
        matrices.pushPose();
        matrices.translate(0.5, 0.5, 0.5);
        if (corner) LightBridgeModel.renderCorner(false, 0x55E6FF, true, matrices, consumers, light);
        else LightBridgeModel.render(1, 0x55E6FF, true, matrices, consumers, light);
        matrices.popPose();
    }

    public boolean shouldRenderOffScreen() {
        return true;
    }

    @Override
    public AABB getRenderBoundingBox(LightBridgeBlockEntity bridge) {
        return bridge.getRenderBoundingBox();
    }

    public int getViewDistance() {
        return 192;
    }
}
