/*
 * Renders the world a second time, from a reflected or portal camera, into an offscreen target.
 * Static fields mark the capture in progress, so hooks such as renderer, particleState, hidden and
 * remoteCameraPosition are redirected to the per-key world view while it runs. capture saves the
 * global renderer, framebuffer, camera, level state and RenderSystem state, swaps in the view's
 * own, extracts and renders through the pass, and its finally block restores everything on every
 * exit. It returns null when the shader pass cannot start or the final depth mask fails.
 */
package net.draviria.justifylasers.client.render;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.ProjectionType;
import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.resource.GraphicsResourceAllocator;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.vertex.PoseStack;

import net.draviria.justifylasers.client.ClientSettings;
import net.draviria.justifylasers.client.compat.IrisCompatibility;
import net.draviria.justifylasers.client.compat.IrisMirrorPass;
import net.draviria.justifylasers.client.compat.MirrorClipPlane;
import net.draviria.justifylasers.mixin.client.MirrorClientAccess;
import net.draviria.justifylasers.mixin.client.MirrorGameRendererAccess;
import net.draviria.justifylasers.mixin.client.MirrorRenderStateAccess;
import net.draviria.justifylasers.platform.RenderVersion;
import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.TextureFilteringMethod;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.fog.FogRenderer;
import net.minecraft.client.renderer.state.OptionsRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.client.renderer.state.level.QuadParticleRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;

public final class WorldViewCapture {
  /**
   * active is non-null only during a capture and holds the key of the surface being captured.
   */
  private static BlockPos active;
  private static PortalRenderWorlds.View activeView;
  private static Matrix4f activeProjection = new Matrix4f();

  public static void prepare(Camera camera, PoseStack view, Matrix4f projection, float delta,
      MirrorRenderer.WorldPass pass) {
    MirrorRenderer.prepare(camera, view, projection, delta, pass);
    PortalRenderer.prepare(camera, view, projection, delta, pass);
  }

  public static LevelRenderer renderer(LevelRenderer original) {
    return activeView == null ? original : activeView.renderer;
  }

  public static QuadParticleRenderState particleState(ParticleRenderType type,
      QuadParticleRenderState original) {
    // Each view keeps its own particle state per render type, created on first request.
    return activeView == null ? original
        : activeView.particles.computeIfAbsent(type, i -> new QuadParticleRenderState());
  }

  public static Vec3 remoteCameraPosition() {
    // This gives the position of the game renderer's current main camera, and null outside a
    // capture.
    return activeView == null ? null : Minecraft.getInstance().gameRenderer.mainCamera().position();
  }

  public static Matrix4f projection() {
    // Both accessors copy, so callers cannot alter the stored matrix.
    return new Matrix4f(activeProjection);
  }

  public static void projection(Matrix4f projection) {
    activeProjection = new Matrix4f(projection);
  }

  public static boolean rendering() {
    return active != null;
  }

  public static boolean hidden(BlockPos pos) {
    // The surface being captured is hidden from its own view. Outside a capture active is null, so
    // this is false.
    return pos.equals(active);
  }

  public static void renderWorld(GraphicsResourceAllocator resources, DeltaTracker ticks,
      boolean sky, PoseStack view) {
    // This is valid only inside capture, while activeView is set.
    if (activeView == null) {
      throw new IllegalStateException("No captured world");
    }
    var state = activeView.state.cameraRenderState;
    activeView.renderer.render(resources, ticks, false, state, view.last().pose(),
        activeView.fog.getBuffer(FogRenderer.FogMode.WORLD), state.fogData.color, sky);
  }

  public static Capture capture(BlockPos key, RenderTarget previous, Camera camera,
      Camera reflected, PlanarReflection reflection, Matrix4f projection,
      Matrix4f shaderProjection, Vec3 center, Vec3 clipNormal, boolean mirrored,
      MirrorRenderer.WorldPass pass) {
    Minecraft client = Minecraft.getInstance();
    GameRenderer game = client.gameRenderer;
    RenderTarget main = game.mainRenderTarget();
    LevelRenderer mainRenderer = client.levelRenderer;
    Camera originalCamera = game.mainCamera();
    LevelRenderState originalState = game.gameRenderState().levelRenderState;
    GpuTextureView oldColor = RenderSystem.outputColorTextureOverride;
    GpuTextureView oldDepth = RenderSystem.outputDepthTextureOverride;
    GpuBufferSlice oldProjection = RenderSystem.getProjectionMatrixBuffer();
    ProjectionType oldProjectionType = RenderSystem.getProjectionType();
    GpuBufferSlice oldFog = RenderSystem.getShaderFog();
    // Every piece of global state changed below is saved first so that the finally block can
    // restore it.
    Matrix4f originalProjection = activeProjection;
    GpuBuffer oldGlobals = RenderSystem.getGlobalSettingsUniform();
    BlockPos previousActive = active;
    PortalRenderWorlds.View previousView = activeView;
    HitResult crosshair = client.hitResult;
    Entity targeted = client.crosshairPickEntity;
    boolean smartCull = client.smartCull;
    boolean retained = false;
    boolean clipEnabled = false;
    boolean shaderPack = IrisCompatibility.isShaderPackInUse();
    // A target passed in by the caller is reused; otherwise one is created at the main target's
    // size.
    RenderTarget target = previous;
    IrisMirrorPass isolated = null;
    // This is set before the try, and the finally block restores it, so an inner capture puts back
    // the outer capture's key.
    active = key;
    // An identity model-view is pushed for the pass and popped in the finally block.
    RenderVersion.pushModelView(new Matrix4f());
    // Registered queues are emptied for the nested pass. try-with-resources restores them before
    // the finally block runs.
    try (ViewEffects ignored = new ViewEffects()) {
      activeView = PortalRenderWorlds.get(key);
      if (target == null) {
        target = new TextureTarget("Justify world view", main.width, main.height, true,
            GpuFormat.RGBA8_UNORM);
      } else if (target.width != main.width || target.height != main.height) {
        target.resize(main.width, main.height);
        activeView.renderer.resize(main.width, main.height);
      }
      // Copies keep the reflection's own matrices unmodified.
      Matrix4f captureProjection = new Matrix4f(reflection.projection());
      Matrix4f captureDepth = new Matrix4f(reflection.depthToMain());
      if (shaderPack) {
        isolated = IrisMirrorPass.begin(key, mirrored
            ? ClientSettings.get().mirrorShaders : ClientSettings.get().portalShaders);
        // If the isolated shader pass cannot start, this returns null; the finally block still
        // restores state and destroys a target created here.
        if (isolated == null) {
          return null;
        }
        if (IrisMirrorPass.shaders()) {
          captureProjection = new Matrix4f(shaderProjection);
          // With shaders, depth maps from shader clip space into the main projection: projection ×
          // shaderProjection⁻¹.
          captureDepth = new Matrix4f(projection).mul(
              new Matrix4f(shaderProjection).invert());
        }
      }
      if (mirrored) {
        // Mirroring flips clip-space x. The depth matrix is right-multiplied by the same flip so
        // that the flip is undone before mapping to the main view.
        captureProjection = new Matrix4f().scaling(-1.0F, 1.0F, 1.0F).mul(captureProjection);
        captureDepth.mul(new Matrix4f().scaling(-1.0F, 1.0F, 1.0F));
      }
      ((ViewCamera) reflected).configure(reflection.view(), captureProjection);
      activeProjection = captureProjection;
      ((MirrorClientAccess) client).justifylasers$worldRenderer(activeView.renderer);
      ((MirrorGameRendererAccess) game).justifylasers$framebuffer(target);
      ((MirrorGameRendererAccess) game).justifylasers$camera(reflected);
      ((MirrorRenderStateAccess) game.gameRenderState()).justifylasers$levelState(activeView.state);
      // The output overrides are cleared for the pass; the finally block puts back the saved ones.
      client.smartCull = false;
      RenderSystem.outputColorTextureOverride = null;
      RenderSystem.outputDepthTextureOverride = null;
      var ticks = client.getDeltaTracker();
      float delta = ticks.getGameTimeDeltaPartialTick(false);
      // Camera and fog state are extracted into the view's own level state, not the main one.
      reflected.extractRenderState(activeView.state.cameraRenderState,
          reflected.getCameraEntityPartialTicks(ticks));
      var remoteState = activeView.state.cameraRenderState;
      remoteState.fogType = reflected.getFluidInCamera();
      remoteState.fogData = activeView.fog.setupFog(reflected, client.options.getEffectiveRenderDistance(),
          ticks, game.bossOverlayWorldDarkening(delta), client.level);
      activeView.extractor.extract(ticks, reflected, delta);
      // Chunk loading follows the main view's state.
      activeView.updateChunks(originalState.chunkLoadingRenderState);
      activeView.state.playerCompiledSectionCallback = null;
      activeView.fog.updateBuffer(remoteState.fogData);
      var options = game.gameRenderState().optionsRenderState;
      // Global uniforms use the target's size and the remote camera position.
      activeView.globals.update(target.width, target.height, options.glintStrength,
          client.level.getGameTime(), ticks, options.menuBackgroundBlurriness, remoteState.pos,
          options.textureFiltering == TextureFilteringMethod.RGSS);
      activeProjection = captureProjection;
      RenderSystem.setProjectionMatrix(activeView.projection.getBuffer(captureProjection),
          ProjectionType.PERSPECTIVE);
      // With shaders, a clip plane built from the surface center and normal is enabled, and it is
      // disabled in the finally block.
      if (IrisMirrorPass.shaders()) {
        MirrorClipPlane.set(PlanarReflection.shaderPlane(captureProjection, reflection.view(),
            reflection.eye(), center, clipNormal));
        GL11.glEnable(GL11.GL_CLIP_PLANE0);
        clipEnabled = true;
      }
      PoseStack stack = new PoseStack();
      stack.mulPose(reflection.view());
      pass.render(reflected, stack, captureProjection);
      if (IrisMirrorPass.shaders() && !IrisCompatibility.prepareFinalDepthMask()) {
        return null;
      }
      // retained is set only on success, so the finally block keeps the target that is returned.
      retained = true;
      // A copy of the caller's projection becomes the parent projection used by depthFor.
      return new Capture(target, captureDepth, new Matrix4f(projection));
    } finally {
      if (clipEnabled) {
        MirrorClipPlane.clear();
        GL11.glDisable(GL11.GL_CLIP_PLANE0);
      }
      // activeView is still the captured view here, and it is reset further down.
      if (activeView != null) {
        activeView.renderer.endFrame();
        activeView.fog.endFrame();
      }
      if (isolated != null) {
        isolated.close();
      }
      active = previousActive;
      activeView = previousView;
      activeProjection = originalProjection;
      client.smartCull = smartCull;
      ((MirrorClientAccess) client).justifylasers$worldRenderer(mainRenderer);
      ((MirrorGameRendererAccess) game).justifylasers$framebuffer(main);
      ((MirrorGameRendererAccess) game).justifylasers$camera(originalCamera);
      ((MirrorRenderStateAccess) game.gameRenderState()).justifylasers$levelState(originalState);
      // The pass may change the crosshair target and the dispatchers, so these are reset for the
      // original camera.
      client.hitResult = crosshair;
      client.crosshairPickEntity = targeted;
      client.getEntityRenderDispatcher().prepare(originalCamera, targeted);
      client.getBlockEntityRenderDispatcher().prepare(originalCamera.position());
      RenderVersion.popModelView();
      RenderSystem.outputColorTextureOverride = oldColor;
      RenderSystem.outputDepthTextureOverride = oldDepth;
      RenderSystem.setProjectionMatrix(oldProjection, oldProjectionType);
      RenderSystem.setShaderFog(oldFog);
      RenderSystem.setGlobalSettingsUniform(oldGlobals);
      // Only a target created in this call and not returned is destroyed; a target passed in is
      // kept.
      if (!retained && previous == null && target != null) {
        target.destroyBuffers();
      }
    }
  }

  public record Capture(RenderTarget target, Matrix4f depthToMain, Matrix4f parentProjection) {
    /**
     * Maps a new projection P through P × parent⁻¹ × depthToMain. When P equals the parent
     * projection, the first two factors give the identity and the result is depthToMain.
     */
    public Matrix4f depthFor(Matrix4f projection) {
      return new Matrix4f(projection).mul(new Matrix4f(this.parentProjection).invert())
          .mul(this.depthToMain);
    }
  }

  private WorldViewCapture() {
  }
}
