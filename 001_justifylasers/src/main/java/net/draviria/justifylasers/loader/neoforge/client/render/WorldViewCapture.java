/*
 * Renders the world from a mirror or portal camera into an offscreen target, and exposes the
 * pass's state to other render hooks. While capture runs, the static active position, view and
 * projection redirect renderer, particleState, remoteCameraPosition and hidden to the remote
 * view's own renderer, particle states and camera. capture saves the global render state, swaps in
 * the view's renderer, target, camera and level state through the accessors, extracts and renders,
 * then restores everything in its finally block. Capture carries the target together with the
 * matrices that map its depth into the main target.
 */
package net.draviria.justifylasers.loader.neoforge.client.render;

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

import net.draviria.justifylasers.loader.neoforge.client.ClientSettings;
import net.draviria.justifylasers.loader.neoforge.client.compat.IrisCompatibility;
import net.draviria.justifylasers.loader.neoforge.client.compat.IrisMirrorPass;
import net.draviria.justifylasers.loader.neoforge.client.compat.MirrorClipPlane;
import net.draviria.justifylasers.loader.neoforge.mixin.client.MirrorClientAccess;
import net.draviria.justifylasers.loader.neoforge.mixin.client.MirrorGameRendererAccess;
import net.draviria.justifylasers.loader.neoforge.mixin.client.MirrorRenderStateAccess;
import net.draviria.justifylasers.loader.neoforge.platform.RenderVersion;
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
	private static BlockPos active;
	private static PortalRenderWorlds.View activeView;
	/**
	 * Starts as identity. capture sets it for the pass and restores the previous value afterwards.
	 */
	private static Matrix4f activeProjection = new Matrix4f();

	public static void prepare(Camera camera, PoseStack view, Matrix4f projection, float delta,
		MirrorRenderer.WorldPass pass) {
		MirrorRenderer.prepare(camera, view, projection, delta, pass);
		PortalRenderer.prepare(camera, view, projection, delta, pass);
	}

	public static LevelRenderer renderer(LevelRenderer original) {
		return activeView == null ? original : activeView.renderer;
	}

	public static QuadParticleRenderState particleState(ParticleRenderType key, QuadParticleRenderState original) {
		return activeView == null ? original :
			activeView.particles.computeIfAbsent(key, ignored -> new QuadParticleRenderState());
	}

	public static Vec3 remoteCameraPosition() {
		// During capture the main camera is swapped for the reflected camera, so this yields the
		// remote camera's position. Outside a capture it returns null.
		return activeView == null ? null : Minecraft.getInstance().gameRenderer.mainCamera().position();
	}

	public static Matrix4f projection() {
		// Both accessors return or store copies, so callers cannot change the saved matrix in
		// place.
		return new Matrix4f(activeProjection);
	}

	public static void projection(Matrix4f projection) {
		activeProjection = new Matrix4f(projection);
	}

	public record Capture(RenderTarget target, Matrix4f depthToMain, Matrix4f parentProjection) {
		/** Converts the depth sampled by a nested pass into parent clip-space depth, then into the main target. */
		public Matrix4f depthFor(Matrix4f nestedProjection) {
			// JOML multiplies on the right, so a point is transformed by depthToMain first, then
			// by the inverse parent projection, then by the nested projection.
			return new Matrix4f(nestedProjection).mul(new Matrix4f(parentProjection).invert()).mul(depthToMain);
		}
	}

	public static boolean rendering() {
		return active != null;
	}

	public static boolean hidden(BlockPos controller) {
		// Only the controller whose capture is running is hidden. Outside a capture, active is
		// null and this returns false.
		return controller.equals(active);
	}

	public static void renderWorld(GraphicsResourceAllocator resources, DeltaTracker ticks, boolean sky,
		PoseStack view) {
		// Only valid inside capture, since it draws with the active view's renderer, camera state
		// and fog buffer.
		if (activeView == null) throw new IllegalStateException("No captured world");
		CameraRenderState state = activeView.state.cameraRenderState;
		activeView.renderer.render(resources, ticks, false, state, view.last().pose(),
			activeView.fog.getBuffer(FogRenderer.FogMode.WORLD), state.fogData.color, sky);
	}

	public static Capture capture(BlockPos id, RenderTarget previous, Camera camera,
		Camera reflectedCamera, PlanarReflection reflection, Matrix4f mainProjection,
		Matrix4f projection, Vec3 recordedPlane, Vec3 planeNormal, boolean mirrored,
		MirrorRenderer.WorldPass worldPass) {
		Minecraft minecraft = Minecraft.getInstance();
		GameRenderer gameRenderer = minecraft.gameRenderer;
		RenderTarget main = gameRenderer.mainRenderTarget();
		LevelRenderer originalRenderer = minecraft.levelRenderer;
		Camera originalCamera = gameRenderer.mainCamera();
		LevelRenderState originalState = gameRenderer.gameRenderState().levelRenderState;
		GpuTextureView oldColor = RenderSystem.outputColorTextureOverride;
		GpuTextureView oldDepth = RenderSystem.outputDepthTextureOverride;
		GpuBufferSlice oldProjection = RenderSystem.getProjectionMatrixBuffer();
		ProjectionType oldProjType = RenderSystem.getProjectionType();
		GpuBufferSlice oldFog = RenderSystem.getShaderFog();
		Matrix4f oldActiveProjection = activeProjection;
		GpuBuffer oldGlobals = RenderSystem.getGlobalSettingsUniform();
		BlockPos previousActive = active;
		PortalRenderWorlds.View previousView = activeView;
		HitResult hit = minecraft.hitResult;
		Entity crosshairEntity = minecraft.crosshairPickEntity;
		boolean smartCull = minecraft.smartCull;
		// These flags tell the finally block what to undo: retained keeps the target, and clip
		// disables the clip state.
		boolean retained = false;
		boolean clip = false;
		boolean shaderCapture = IrisCompatibility.isShaderPackInUse();
		RenderTarget target = previous;
		IrisMirrorPass shaderPass = null;
		// Set before the try, so the finally block restores the previous controller even if setup
		// fails.
		active = id;
		RenderVersion.pushModelView(new Matrix4f());
		// Effect queues are emptied for the remote pass and refilled when this scope closes, even
		// on an early return or an exception.
		try (ViewEffects ignored = new ViewEffects()) {
			activeView = PortalRenderWorlds.get(id);
			// A target made here matches the main target's size. It is destroyed in the finally
			// block unless it is returned.
			if (target == null) target = new TextureTarget("Justify world view", main.width, main.height, true,
				GpuFormat.RGBA8_UNORM);
			else if (target.width != main.width || target.height != main.height) {
				// A reused target and the view's renderer are resized together, so their buffers
				// match the main target.
				target.resize(main.width, main.height);
				activeView.renderer.resize(main.width, main.height);
			}
			Matrix4f captureProjection = new Matrix4f(reflection.projection());
			Matrix4f depthToMain = new Matrix4f(reflection.depthToMain());
			if (shaderCapture) {
				shaderPass = IrisMirrorPass.begin(id, mirrored ? ClientSettings.get().mirrorShaders :
					ClientSettings.get().portalShaders);
				// No shader pass means no capture. The finally block undoes the setup and frees
				// any target created here.
				if (shaderPass == null) return null;
				if (IrisMirrorPass.shaders()) {
					captureProjection = new Matrix4f(projection);
					// With shaders active, the caller's projection is used, and depth maps back to
					// the main view through mainProjection times the inverse of that projection.
					depthToMain = new Matrix4f(mainProjection).mul(new Matrix4f(projection).invert());
				}
			}
			if (mirrored) {
				// The x flip is its own inverse, so multiplying depthToMain by it cancels the
				// flip: D·S·(S·P) equals D·P. For example, clip x 0.5 becomes -0.5 in the capture
				// and 0.5 again.
				captureProjection = new Matrix4f().scaling(-1, 1, 1).mul(captureProjection);
				depthToMain.mul(new Matrix4f().scaling(-1, 1, 1));
			}
			((ViewCamera)reflectedCamera).configure(reflection.view(), captureProjection);
			activeProjection = captureProjection;
			((MirrorClientAccess)minecraft).justifylasers$worldRenderer(activeView.renderer);
			((MirrorGameRendererAccess)gameRenderer).justifylasers$framebuffer(target);
			((MirrorGameRendererAccess)gameRenderer).justifylasers$camera(reflectedCamera);
			((MirrorRenderStateAccess)gameRenderer.gameRenderState()).justifylasers$levelState(activeView.state);
			// Smart culling and the output texture overrides are turned off for the pass and
			// restored in the finally block.
			minecraft.smartCull = false;
			RenderSystem.outputColorTextureOverride = null;
			RenderSystem.outputDepthTextureOverride = null;

			DeltaTracker delta = minecraft.getDeltaTracker();
			float alpha = delta.getGameTimeDeltaPartialTick(false);
			reflectedCamera.extractRenderState(activeView.state.cameraRenderState,
				reflectedCamera.getCameraEntityPartialTicks(delta));
			CameraRenderState remoteState = activeView.state.cameraRenderState;
			remoteState.fogType = reflectedCamera.getFluidInCamera();
			remoteState.fogData = activeView.fog.setupFog(reflectedCamera,
				minecraft.options.getEffectiveRenderDistance(), delta,
				gameRenderer.bossOverlayWorldDarkening(alpha), minecraft.level);
			activeView.extractor.extract(delta, reflectedCamera, alpha);
			activeView.updateChunks(originalState.chunkLoadingRenderState);
			activeView.state.playerCompiledSectionCallback = null;
			activeView.fog.updateBuffer(remoteState.fogData);
			OptionsRenderState options = gameRenderer.gameRenderState().optionsRenderState;
			// Global uniforms are sized to the capture target and use the remote camera position.
			activeView.globals.update(target.width, target.height, options.glintStrength,
				minecraft.level.getGameTime(), delta, options.menuBackgroundBlurriness, remoteState.pos,
				options.textureFiltering == TextureFilteringMethod.RGSS);

			activeProjection = captureProjection;
			RenderSystem.setProjectionMatrix(activeView.projection.getBuffer(captureProjection),
				ProjectionType.PERSPECTIVE);
			if (IrisMirrorPass.shaders()) {
				// The clip plane is only set on the shader path. clip records this so the finally
				// block clears the plane and disables the state again.
				MirrorClipPlane.set(PlanarReflection.shaderPlane(captureProjection, reflection.view(),
					reflection.eye(), recordedPlane, planeNormal));
				GL11.glEnable(12288);
				clip = true;
			}
			PoseStack poseStack = new PoseStack();
			poseStack.mulPose(reflection.view());
			worldPass.render(reflectedCamera, poseStack, captureProjection);
			// A failed depth mask preparation returns null with retained still false, so a newly
			// created target is freed.
			if (IrisMirrorPass.shaders() && !IrisCompatibility.prepareFinalDepthMask()) return null;
			retained = true;
			// parentProjection is a copy of the main projection, the one depthFor inverts.
			return new Capture(target, depthToMain, new Matrix4f(mainProjection));
		} finally {
			if (clip) {
				MirrorClipPlane.clear();
				GL11.glDisable(12288);
			}
			// activeView is still this pass's view here, since it is only restored below, so this
			// ends that view's frame.
			if (activeView != null) {
				activeView.renderer.endFrame();
				activeView.fog.endFrame();
			}
			if (shaderPass != null) shaderPass.close();
			// Restoring the previous values instead of clearing them lets a capture run inside
			// another capture.
			active = previousActive;
			activeView = previousView;
			activeProjection = oldActiveProjection;
			minecraft.smartCull = smartCull;
			((MirrorClientAccess)minecraft).justifylasers$worldRenderer(originalRenderer);
			((MirrorGameRendererAccess)gameRenderer).justifylasers$framebuffer(main);
			((MirrorGameRendererAccess)gameRenderer).justifylasers$camera(originalCamera);
			((MirrorRenderStateAccess)gameRenderer.gameRenderState()).justifylasers$levelState(originalState);
			minecraft.hitResult = hit;
			minecraft.crosshairPickEntity = crosshairEntity;
			// The dispatchers are prepared again with the original camera before the main render
			// continues.
			minecraft.getEntityRenderDispatcher().prepare(originalCamera, crosshairEntity);
			minecraft.getBlockEntityRenderDispatcher().prepare(originalCamera.position());
			RenderVersion.popModelView();
			RenderSystem.outputColorTextureOverride = oldColor;
			RenderSystem.outputDepthTextureOverride = oldDepth;
			RenderSystem.setProjectionMatrix(oldProjection, oldProjType);
			RenderSystem.setShaderFog(oldFog);
			RenderSystem.setGlobalSettingsUniform(oldGlobals);
			// Only a target created by this call and not returned is destroyed. A caller's
			// previous target is kept.
			if (!retained && previous == null && target != null) target.destroyBuffers();
		}
	}

	private WorldViewCapture() {
	}
}
