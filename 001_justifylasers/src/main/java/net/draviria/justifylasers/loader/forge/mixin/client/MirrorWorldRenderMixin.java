/*
 * Wraps the primary level render on GameRenderer. WorldViewCapture gets a callback that draws each
 * captured eye through a secondary LevelRenderer before the main world is drawn. The main world is
 * then drawn with a projection adjusted by PortalCameraMotion, inside an optional shader clip. The
 * remember method must run earlier in the frame, because every secondary frustum is culled with
 * the projection it stored.
 */
package net.draviria.justifylasers.loader.forge.mixin.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexSorting;

import net.draviria.justifylasers.loader.forge.client.render.PortalCameraMotion;
import net.draviria.justifylasers.loader.forge.client.render.WorldViewCapture;
import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.culling.Frustum;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

/** Renders captured world views before drawing the primary world. */
@Mixin(GameRenderer.class)
public abstract class MirrorWorldRenderMixin {

    /**
     * Copy of the projection from the last remember call; null until that first runs.
     */
    @Unique private Matrix4f justifylasers$cullingProjection;

    private Matrix4f justifylasers$portalCamera(Matrix4f view) {
        // Any rotation must land in the passed matrix itself, because the same instance is
        // returned.
        PortalCameraMotion.rotateView(view);
        return view;
    }

    private Matrix4f justifylasers$rememberCullingProjection(Matrix4f projection) {
        // Copied so later changes to the caller's matrix leave the stored culling projection
        // alone.
        justifylasers$cullingProjection = new Matrix4f(projection);
        return projection;
    }

    private void justifylasers$mirrorWorld(LevelRenderer world, DeltaTracker ticks, boolean outline, Camera camera,
                                           GameRenderer renderer, LightTexture lightmap,
                                           Matrix4f view, Matrix4f projection) {
        // Used only for the main pass; captured views receive the unadjusted projection.
        Matrix4f renderingProjection = PortalCameraMotion.projection(camera, view, projection);
        PoseStack matrices = new PoseStack();
        matrices.mulPose(view);
        MirrorFrustumAccess frustumAccess = (MirrorFrustumAccess) world;
        Frustum mainFrustum = frustumAccess.justifylasers$frustum();
        // Restoring in finally means the main pass culls with its own frustum even if a capture
        // throws.
        try {
            WorldViewCapture.prepare(camera, matrices, projection,
                ticks.getGameTimeDeltaPartialTick(false),
                (eye, reflectedView, reflectedProjection) -> {
                    LevelRenderer secondary = WorldViewCapture.renderer(world);
                    secondary.prepareCullFrustum(eye.getPosition(), reflectedView.last().pose(), justifylasers$cullingProjection);
                    secondary.renderLevel(ticks, false, eye, renderer, lightmap,
                        reflectedView.last().pose(), reflectedProjection);
                });
        } finally {
            frustumAccess.justifylasers$frustum(mainFrustum);
        }

        // Set globally for the main pass and swapped back to the original projection in the
        // finally block, after the clip ends.
        RenderSystem.setProjectionMatrix(renderingProjection, VertexSorting.DISTANCE_TO_ORIGIN);
        // The returned flag tells endShaderClip whether a clip was actually begun.
        boolean clip = PortalCameraMotion.beginShaderClip(camera, view, renderingProjection);
        try {
            world.renderLevel(ticks, outline, camera, renderer, lightmap, view, renderingProjection);
        } finally {
            PortalCameraMotion.endShaderClip(clip);
            RenderSystem.setProjectionMatrix(projection, VertexSorting.DISTANCE_TO_ORIGIN);
        }
    }
}
