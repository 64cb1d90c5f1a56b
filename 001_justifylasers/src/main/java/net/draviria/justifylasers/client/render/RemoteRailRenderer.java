/*
 * Draws lift movers that are far from the camera, apart from the normal block-entity pass. owns()
 * claims lift movers more than 96 blocks from the camera. render() goes through the movers within
 * render distance, skips those it does not own or that are outside the frustum, and draws each
 * through one shared MoverRenderer. While it draws, the static remote flag is set so that
 * drawing() reports true.
 */
package net.draviria.justifylasers.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import net.draviria.justifylasers.block.entity.MoverBlockEntity;
import net.draviria.justifylasers.mover.MoverKind;
import net.draviria.justifylasers.mover.MovingPlatforms;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class RemoteRailRenderer {
    private static final MoverRenderer RENDERER = new MoverRenderer(null);
    /**
     * This flag is true only inside the renderGeometry call below and is shared by every caller of
     * drawing().
     */
    private static boolean remote;

    public static boolean owns(MoverBlockEntity mover) {
        // This compares squared distances: 96² = 9216, measured from the block that holds the
        // camera.
        return mover.kind() == MoverKind.LIFT
                && mover.getBlockPos().distSqr(BlockPos.containing(Minecraft.getInstance().gameRenderer.mainCamera().position())) > 96.0 * 96.0;
    }

    public static boolean drawing() { return remote; }

    public static void render(LaserRenderFrame frame) {
        if (frame.consumers() == null) return;
        Vec3 camera = frame.camera().position();
        // Render distance is in chunks of 16 blocks, so 12 chunks gives a search reach of 192
        // blocks around the camera.
        double reach = Minecraft.getInstance().options.getEffectiveRenderDistance() * 16.0;
        for (MoverBlockEntity mover : MovingPlatforms.nearby(frame.world(), new AABB(camera, camera).inflate(reach))) {
            // When the frame has no frustum, culling is skipped and every owned mover is drawn.
            if (!owns(mover) || frame.frustum() != null && !frame.frustum().isVisible(mover.getRenderBoundingBox())) continue;
            PoseStack matrices = frame.matrixStack();
            matrices.pushPose();
            try {
                remote = true;
                // The frame's pose stack is in camera space, so each mover is moved to its block
                // origin minus the camera position.
                matrices.translate(mover.getBlockPos().getX() - camera.x,
                        mover.getBlockPos().getY() - camera.y, mover.getBlockPos().getZ() - camera.z);
                RENDERER.renderGeometry(mover, frame.tickDelta(), matrices, frame.consumers(),
                        LightCoordsUtil.getLightCoords(frame.world(), BlockPos.containing(mover.center())),
                        OverlayTexture.NO_OVERLAY);
            } finally { remote = false; matrices.popPose(); }
        }
    }

    private RemoteRailRenderer() {}
}
