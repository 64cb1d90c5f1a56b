/*
 * After the level render returns, draws the mod's late passes against the view matrix that vanilla
 * used for that frame. A fresh PoseStack seeded with that matrix is shared by every pass. Most
 * passes take the projection from WorldViewCapture, while laser beams and dissolve read the render
 * system's projection buffer. The order is opaque gel, then the mirror and portal composites, then
 * translucent gel, laser beams, cube lenses and dissolve effects.
 */
package net.draviria.justifylasers.mixin.client;

import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.resource.GraphicsResourceAllocator;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import net.draviria.justifylasers.client.render.CubeLensRenderer;
import net.draviria.justifylasers.client.render.DissolveRenderer;
import net.draviria.justifylasers.client.render.GelRenderer;
import net.draviria.justifylasers.client.render.LaserBeamLateRenderer;
import net.draviria.justifylasers.client.render.MirrorRenderer;
import net.draviria.justifylasers.client.render.PortalRenderer;
import net.draviria.justifylasers.client.render.WorldViewCapture;
import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.state.level.CameraRenderState;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Vector4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * A priority of 500 is below Mixin's default of 1000, so this mixin is applied to LevelRenderer
 * before default-priority mixins.
 */
@Mixin(value = LevelRenderer.class, priority = 500)
public abstract class WorldRendererMixin {
    @Inject(method = "render", at = @At("RETURN"))
    private void justifylasers$renderFinalLaserHalos(GraphicsResourceAllocator resources,
                                                     DeltaTracker tickCounter,
                                                     boolean renderBlockOutline,
                                                     CameraRenderState cameraState,
                                                     Matrix4fc viewMatrix,
                                                     GpuBufferSlice terrainFog,
                                                     Vector4f fogColor,
                                                     boolean sky,
                                                     CallbackInfo ci) {
        // The main camera comes from the game renderer rather than from the cameraState argument.
        Camera camera = Minecraft.getInstance().gameRenderer.mainCamera();
        Matrix4f projectionMatrix = WorldViewCapture.projection();
        // A new stack is made for each render call, so no transforms left by vanilla carry over,
        // and its only transform is the view matrix.
        PoseStack matrices = new PoseStack();
        matrices.mulPose(viewMatrix);
        // Both gel passes and the dissolve pass read the same partial tick, so their animations
        // stay in step within a frame.
        GelRenderer.render(camera, matrices, projectionMatrix, tickCounter.getGameTimeDeltaPartialTick(false));
        MirrorRenderer.composite(camera, matrices, projectionMatrix);
        PortalRenderer.composite(camera, matrices, projectionMatrix);
        // Translucent gel faces draw after the mirror and portal composites.
        GelRenderer.renderTransparent(camera, matrices, projectionMatrix, tickCounter.getGameTimeDeltaPartialTick(false));
        // Laser beams take the render system's projection buffer instead of the WorldViewCapture
        // matrix that the neighbouring passes use.
        LaserBeamLateRenderer.render(camera, matrices, RenderSystem.getProjectionMatrixBuffer());
        CubeLensRenderer.render(camera, matrices, projectionMatrix);
        // Dissolve takes the camera position and the stack's top pose matrix rather than the
        // camera and the stack.
        DissolveRenderer.render(camera.position(), matrices.last().pose(),
                RenderSystem.getProjectionMatrixBuffer(), tickCounter.getGameTimeDeltaPartialTick(false));
    }
}
