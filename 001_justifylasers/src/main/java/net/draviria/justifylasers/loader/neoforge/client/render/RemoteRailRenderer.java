/*
 * Draws lift movers that lie beyond 96 blocks from the camera, using one shared MoverRenderer
 * outside the usual block-entity pass. owns picks the movers it handles; render gathers movers
 * within the effective render distance, skips those outside the frustum, and draws each with a
 * static flag raised so drawing() reports true during that call.
 */
package net.draviria.justifylasers.loader.neoforge.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import net.draviria.justifylasers.loader.neoforge.block.entity.MoverBlockEntity;
import net.draviria.justifylasers.loader.neoforge.mover.MoverKind;
import net.draviria.justifylasers.loader.neoforge.mover.MovingPlatforms;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Draws lift movers that are more than 96 blocks from the camera. */
public final class RemoteRailRenderer {
    /**
     * Shared renderer created with a null context and reused for every remote mover.
     */
    private static final MoverRenderer RENDERER = new MoverRenderer(null);
    /**
     * True only while render is inside a renderGeometry call; the finally block clears it.
     */
    private static boolean remote;

    /**
     * Compares squared distances to avoid a square root: a lift 100 blocks away gives 10000 > 9216
     * and is owned, one at 90 gives 8100 and is not. The camera position is first rounded to its
     * block.
     */
    public static boolean owns(MoverBlockEntity block) {
        return block.kind() == MoverKind.LIFT && block.getBlockPos().distSqr(BlockPos.containing(
                Minecraft.getInstance().gameRenderer.mainCamera().position())) > 96.0 * 96.0;
    }

    public static boolean drawing() {
        return remote;
    }

    public static void render(LaserRenderFrame frame) {
        // With no buffer source there is nothing to draw into, so the frame is skipped.
        if (frame.consumers() == null) return;
        Vec3 view = frame.camera().position();
        // The search box reaches the effective render distance per axis, so only movers between
        // 96 blocks and that reach are found.
        for (MoverBlockEntity block : MovingPlatforms.nearby(frame.world(),
                new AABB(view, view).inflate(
                        Minecraft.getInstance().options.getEffectiveRenderDistance() * 16.0))) {
            // A null frustum disables culling, so every owned mover in range is drawn.
            if (!owns(block) || frame.frustum() != null
                    && !frame.frustum().isVisible(block.getRenderBoundingBox())) continue;
            PoseStack pose = frame.matrixStack();
            pose.pushPose();
            try {
                remote = true;
                // Moves the block's corner to its offset from the camera, since frame coordinates
                // here are camera-relative.
                pose.translate(block.getBlockPos().getX() - view.x,
                        block.getBlockPos().getY() - view.y, block.getBlockPos().getZ() - view.z);
                // Light is sampled at the block holding the mover's centre.
                RENDERER.renderGeometry(block, frame.tickDelta(), pose, frame.consumers(),
                        LightCoordsUtil.getLightCoords(frame.world(), BlockPos.containing(block.center())),
                        OverlayTexture.NO_OVERLAY);
            } finally {
                // Clearing the flag and popping in finally keeps both correct for later movers
                // even if a draw throws.
                remote = false;
                pose.popPose();
            }
        }
    }

    /**
     * Private constructor: the class is used only through its static members.
     */
    private RemoteRailRenderer() {
    }
}
