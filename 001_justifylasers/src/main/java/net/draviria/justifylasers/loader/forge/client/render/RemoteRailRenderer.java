package net.draviria.justifylasers.loader.forge.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import net.draviria.justifylasers.loader.forge.block.entity.MoverBlockEntity;
import net.draviria.justifylasers.loader.forge.mover.MoverKind;
import net.draviria.justifylasers.loader.forge.mover.MovingPlatforms;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Draws lift movers that are beyond the normal block entity render distance. */
public final class RemoteRailRenderer {
    /**
     * One shared instance serves every remote lift. It is built without a provider context.
     */
    private static final MoverRenderer RENDERER = new MoverRenderer(null);
    /**
     * True only while this pass is inside RENDERER.render. It is reset in finally so it cannot
     * stay set after an exception.
     */
    private static boolean remote;

    /** Lifts farther than 96 blocks from the camera are drawn by this pass instead of their block entity renderer. */
    public static boolean owns(MoverBlockEntity be) {
        // Compared in squared blocks: 96 × 96 = 9216, measured to the block holding the camera.
        return be.kind() == MoverKind.LIFT && be.getBlockPos().distSqr(BlockPos.containing(
                Minecraft.getInstance().gameRenderer.getMainCamera().getPosition())) > 96 * 96;
    }

    public static boolean drawing() {
        return remote;
    }

    public static void render(LaserRenderFrame frame) {
        // Without buffers there is nothing to draw into.
        if (frame.consumers() == null) {
            return;
        }
        Vec3 eye = frame.camera().getPosition();
        // Candidates come from a box reaching the client's render distance along each axis from the eye.
        for (MoverBlockEntity be : MovingPlatforms.nearby(frame.world(), new AABB(eye, eye)
                .inflate(Minecraft.getInstance().options.getEffectiveRenderDistance() * 16))) {
            // A null frustum means no culling; every owned lift is drawn.
            if (!owns(be) || frame.frustum() != null && !frame.frustum().isVisible(be.getRenderBoundingBox())) {
                continue;
            }
            PoseStack m = frame.matrixStack();
            m.pushPose();
            try {
                remote = true;
                // The frame's matrices are camera-relative, so the block's world position is
                // offset by the eye.
                m.translate(be.getBlockPos().getX() - eye.x, be.getBlockPos().getY() - eye.y,
                        be.getBlockPos().getZ() - eye.z);
                // Light is sampled at the mover's center block, not at its corner position.
                RENDERER.render(be, frame.tickDelta(), m, frame.consumers(),
                        LevelRenderer.getLightColor(frame.world(), BlockPos.containing(be.center())),
                        OverlayTexture.NO_OVERLAY);
            } finally {
                remote = false;
                m.popPose();
            }
        }
    }

    private RemoteRailRenderer() {
    }
}
