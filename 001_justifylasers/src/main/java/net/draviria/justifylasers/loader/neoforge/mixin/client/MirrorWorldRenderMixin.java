/*
 * Renders the level through a portal-adjusted projection and seam clip, answers Sodium's
 * projection query while a world view is being captured, and frees its projection buffer when the
 * game renderer closes. rememberProjection stores a copy of the incoming projection, and
 * worldViews reads that copy, so the store must happen earlier in the same frame. worldViews first
 * lets WorldViewCapture prepare extra views, then swaps the global projection, renders, and
 * restores the previous projection in a finally block. The seam buffer is shared state: created
 * lazily by worldViews and released by closeViews.
 */
package net.draviria.justifylasers.loader.neoforge.mixin.client;

import com.mojang.blaze3d.ProjectionType;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.resource.GraphicsResourceAllocator;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import net.draviria.justifylasers.loader.neoforge.client.render.PortalCameraMotion;
import net.draviria.justifylasers.loader.neoforge.client.render.PortalRenderWorlds;
import net.draviria.justifylasers.loader.neoforge.client.render.WorldViewCapture;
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
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(GameRenderer.class)
public abstract class MirrorWorldRenderMixin {
    /**
     * Uploaded projection for the seam pass; created on first use, reused every frame after that,
     * and closed and nulled in closeViews.
     */
    @Unique private ProjectionMatrixBuffer justifylasers$seamProjection;

    /**
     * With require = 0 the game still loads when the Sodium method is absent, and remap = false
     * keeps the name exactly as written.
     */
    @Inject(method = "sodium$getProjectionMatrix", at = @At("HEAD"), cancellable = true, require = 0, remap = false)
    private void justifylasers$sodiumProjection(CallbackInfoReturnable<Matrix4fc> cir) {
        // During a capture, Sodium receives the same matrix that worldViews last published to
        // WorldViewCapture, not its own projection.
        if (WorldViewCapture.rendering()) cir.setReturnValue(WorldViewCapture.projection());
    }

    /**
     * Stores a copy, so later changes the caller makes to the returned matrix do not alter the
     * remembered value.
     */
    private Matrix4f justifylasers$rememberProjection(Matrix4f projection) {
        justifylasers$worldProjection = new Matrix4f(projection);
        return projection;
    }

    private void justifylasers$worldViews(LevelRenderer world, GraphicsResourceAllocator resources, DeltaTracker ticks,
                                          boolean outline, CameraRenderState camera, Matrix4fc view, GpuBufferSlice fog,
                                          Vector4f fogColor, boolean sky) {
        // Takes the live main camera for portal math rather than the extracted CameraRenderState,
        // which is passed through to world.render untouched.
        Camera actualCamera = Minecraft.getInstance().gameRenderer.mainCamera();
        Matrix4f projection = justifylasers$worldProjection;
        PoseStack matrices = new PoseStack();
        matrices.mulPose(view);
        // Each extra view is rendered through the callback with only its rotation; the lambda
        // ignores the position and viewProjection arguments.
        WorldViewCapture.prepare(actualCamera, matrices, projection, ticks.getGameTimeDeltaPartialTick(false),
                (position, viewRotation, viewProjection) -> WorldViewCapture.renderWorld(resources, ticks, sky, viewRotation));
        Matrix4f renderingProjection = PortalCameraMotion.projection(actualCamera, new Matrix4f(view), projection);
        // Saves the current projection buffer and type so the finally block can put them back
        // after rendering.
        GpuBufferSlice previousProjection = RenderSystem.getProjectionMatrixBuffer();
        ProjectionType previousProjectionType = RenderSystem.getProjectionType();
        if (justifylasers$seamProjection == null) justifylasers$seamProjection = new ProjectionMatrixBuffer("Justify portal seam");
        RenderSystem.setProjectionMatrix(justifylasers$seamProjection.getBuffer(renderingProjection), ProjectionType.PERSPECTIVE);
        // Publishes the matrix so the Sodium hook above returns the same projection that
        // RenderSystem now holds.
        WorldViewCapture.projection(renderingProjection);
        // The returned flag records whether a clip was started, and endShaderClip receives it to
        // undo only what was begun.
        boolean seamClipped = PortalCameraMotion.beginShaderClip(actualCamera, new Matrix4f(view), renderingProjection);
        try {
            world.render(resources, ticks, outline, camera, view, fog, fogColor, sky);
        } finally {
            PortalCameraMotion.endShaderClip(seamClipped);
            RenderSystem.setProjectionMatrix(previousProjection, previousProjectionType);
        }
    }

    /**
     * Nulling the buffer after closing it keeps a second close call from closing it twice.
     */
    @Inject(method = "close", at = @At("HEAD"))
    private void justifylasers$closeViews(CallbackInfo ci) {
        PortalRenderWorlds.clear();
        if (justifylasers$seamProjection != null) {
            justifylasers$seamProjection.close();
            justifylasers$seamProjection = null;
        }
    }

    @Unique private Matrix4f justifylasers$worldProjection;
}
