/*
 * Hooks GameRenderer so extra world views reuse the main world pass. The projection matrix fetched
 * in renderLevel is copied, then the LevelRenderer.render call is redirected. The main view goes
 * to WorldViewCapture.prepare along with a callback that renders captured views. For the real
 * render, a portal-adjusted projection replaces the global one and shader clipping is enabled;
 * both are restored afterwards. With Sodium present, its projection getter answers with the
 * capture's projection during a capture. Closing the renderer clears PortalRenderWorlds and frees
 * the projection buffer.
 */
package net.draviria.justifylasers.mixin.client;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.mojang.blaze3d.ProjectionType;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.resource.GraphicsResourceAllocator;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import net.draviria.justifylasers.client.render.PortalCameraMotion;
import net.draviria.justifylasers.client.render.PortalRenderWorlds;
import net.draviria.justifylasers.client.render.WorldViewCapture;
import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.ProjectionMatrixBuffer;
import net.minecraft.client.renderer.state.level.CameraRenderState;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Vector4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(GameRenderer.class)
public abstract class MirrorWorldRenderMixin {
    // With Sodium present, return the portal projection while a portal view is being rendered.
    @Inject(method = "sodium$getProjectionMatrix", at = @At("HEAD"), cancellable = true,
            require = 0,
            remap = false
    )
    private void justifylasers$sodiumProjection(CallbackInfoReturnable<Matrix4fc> cir) {
        // Outside a capture the hook returns without a value, so Sodium's own matrix is used.
        if (WorldViewCapture.rendering()) cir.setReturnValue(WorldViewCapture.projection());
    }

    /**
     * A copy of the projection fetched in renderLevel. The redirect below reads it, so
     * rememberProjection must run first in the same frame.
     */
    @Unique
    private Matrix4f justifylasers$worldProjection;

    /**
     * GPU buffer holding the adjusted projection. It is created on first use, reused every frame,
     * and closed and nulled in close().
     */
    @Unique
    private ProjectionMatrixBuffer justifylasers$seamProjection;

    @ModifyExpressionValue(method = "renderLevel", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/GameRenderer;getProjectionMatrix(F)Lorg/joml/Matrix4f;"))
    private Matrix4f justifylasers$rememberProjection(Matrix4f projection) {
        justifylasers$worldProjection = new Matrix4f(projection);
        return projection;
    }

    @Redirect(method = "renderLevel", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/LevelRenderer;render(Lcom/mojang/blaze3d/resource/GraphicsResourceAllocator;Lnet/minecraft/client/DeltaTracker;ZLnet/minecraft/client/renderer/state/level/CameraRenderState;Lorg/joml/Matrix4fc;Lcom/mojang/blaze3d/buffers/GpuBufferSlice;Lorg/joml/Vector4f;Z)V"))
    private void justifylasers$worldViews(
            LevelRenderer world,
            GraphicsResourceAllocator resources,
            DeltaTracker ticks,
            boolean outline,
            CameraRenderState cameraState,
            Matrix4fc view,
            GpuBufferSlice terrainFog,
            Vector4f fogColor,
            boolean sky
    ) {
        Camera camera = Minecraft.getInstance().gameRenderer.mainCamera();
        Matrix4f projection = justifylasers$worldProjection;
        // Capture the view drawn by the main pass.
        PoseStack matrices = new PoseStack();
        // The view matrix becomes the pose, so prepare receives the main camera view as a
        // PoseStack.
        matrices.mulPose(view);
        // The callback ignores the camera and projection it receives. It renders with only
        // capturedView, plus this call's resources, ticks and sky flag.
        WorldViewCapture.prepare(camera, matrices, projection, ticks.getGameTimeDeltaPartialTick(false),
                (localCamera, capturedView, capturedProjection) ->
                        WorldViewCapture.renderWorld(resources, ticks, sky, capturedView));
        // Render the world through the same projection-motion mapping used for the portal surfaces.
        Matrix4f renderingProjection = PortalCameraMotion.projection(camera, new Matrix4f(view), projection);
        // The global projection buffer and type are saved so the finally block can restore them
        // even if world.render throws.
        GpuBufferSlice previous = RenderSystem.getProjectionMatrixBuffer();
        ProjectionType previousType = RenderSystem.getProjectionType();
        if (justifylasers$seamProjection == null) {
            justifylasers$seamProjection = new ProjectionMatrixBuffer("Justify portal seam");
        }
        // Expose it through the projection buffer as well as the capture.
        RenderSystem.setProjectionMatrix(
                justifylasers$seamProjection.getBuffer(renderingProjection), ProjectionType.PERSPECTIVE);
        // The capture is given the same adjusted matrix that was just uploaded, so both paths
        // agree.
        WorldViewCapture.projection(renderingProjection);
        // The flag beginShaderClip returns is handed to endShaderClip, so the end call matches
        // what was begun.
        boolean clip = PortalCameraMotion.beginShaderClip(camera, new Matrix4f(view), renderingProjection);
        try {
            // The vanilla render call with its original arguments. Only the global projection and
            // the clip state differ.
            world.render(resources, ticks, outline, cameraState, view, terrainFog, fogColor, sky);
        } finally {
            PortalCameraMotion.endShaderClip(clip);
            RenderSystem.setProjectionMatrix(previous, previousType);
        }
    }

    @Inject(method = "close", at = @At("HEAD"))
    private void justifylasers$closeViews(CallbackInfo ci) {
        // The buffer is nulled after closing, so a later frame would create a new one.
        PortalRenderWorlds.clear();
        if (justifylasers$seamProjection != null) {
            justifylasers$seamProjection.close();
            justifylasers$seamProjection = null;
        }
    }
}
