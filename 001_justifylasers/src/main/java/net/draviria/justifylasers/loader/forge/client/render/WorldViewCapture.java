/*
 * Renders the world a second time, from a substitute camera and projection, into an offscreen
 * target for a mirror or portal surface. It returns that texture with matrices that map its depth
 * into the main view. capture saves most global render state: framebuffer bindings, GL toggles,
 * projection, shader, fog, viewport and crosshair hit. It then swaps in the capture camera, the
 * framebuffer and sometimes a per-location level renderer, runs the supplied pass, and restores
 * everything in its finally block. The static fields describe the capture in progress and are
 * reset to null on exit, so a nested capture would clear them for its caller.
 */
package net.draviria.justifylasers.loader.forge.client.render;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.shaders.FogShape;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexSorting;

import net.draviria.justifylasers.loader.forge.client.ClientSettings;
import net.draviria.justifylasers.loader.forge.client.compat.IrisCompatibility;
import net.draviria.justifylasers.loader.forge.client.compat.IrisMirrorPass;
import net.draviria.justifylasers.loader.forge.client.compat.MirrorClipPlane;
import net.draviria.justifylasers.loader.forge.client.compat.PortalTerrainCompatibility;
import net.draviria.justifylasers.loader.forge.mixin.client.MirrorClientAccess;
import net.draviria.justifylasers.loader.forge.mixin.client.MirrorGameRendererAccess;
import net.draviria.justifylasers.loader.forge.platform.RenderVersion;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

public final class WorldViewCapture {
	/**
	 * Center of the capture in progress, or null between captures; hidden() is true only for this
	 * position.
	 */
	private static BlockPos active;
	/**
	 * Non-null only during a distant, non-mirrored capture when terrain is not shared; renderer()
	 * and remoteCameraPosition() report it.
	 */
	private static LevelRenderer remoteRenderer;

	/**
	 * Forwards the same frame data to the mirror renderer first, then to the portal renderer.
	 */
	public static void prepare(
			Camera original, PoseStack modelView, Matrix4f projection, float partialTick,
			MirrorRenderer.WorldPass pass) {
		MirrorRenderer.prepare(original, modelView, projection, partialTick, pass);
		PortalRenderer.prepare(original, modelView, projection, partialTick, pass);
	}

	public static LevelRenderer renderer(LevelRenderer fallback) {
		return remoteRenderer == null ? fallback : remoteRenderer;
	}

	public static Vec3 remoteCameraPosition() {
		// Yields a position only while a remote renderer is swapped in, and null otherwise, so
		// callers can also use it as a flag.
		return remoteRenderer == null ? null : Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
	}

	public static boolean rendering() {
		return active != null;
	}

	public static boolean hidden(BlockPos center) {
		// False whenever no capture is running, because active is then null.
		return center.equals(active);
	}

	/**
	 * Returns null if the Iris pass cannot begin or the final depth mask cannot be prepared. The
	 * previous target is reused and resized to match the main target. A target created here is
	 * destroyed on failure, and the caller owns the target it returns.
	 */
	public static Capture capture(
			BlockPos center, RenderTarget previous, Camera parent, Camera camera, PlanarReflection plane,
			Matrix4f parentProjection, Matrix4f worldProjection, Vec3 borderOrigin, Vec3 borderNormal, boolean mirrored,
			MirrorRenderer.WorldPass pass) {
		Minecraft minecraft = Minecraft.getInstance();
		RenderTarget restoreTarget = minecraft.getMainRenderTarget();
		RenderTarget target = previous;
		LevelRenderer previousRenderer = minecraft.levelRenderer;
		Camera previousCamera = minecraft.gameRenderer.getMainCamera();
		boolean previousSmartCull = minecraft.smartCull;
		// Snapshot of everything the finally block writes back; the colour and fog arrays are
		// cloned so later set calls cannot change the saved values.
		int draw = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
		int read = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
		int cull = GL11.glGetInteger(GL11.GL_FRONT_FACE);
		boolean clip = GL11.glIsEnabled(GL30.GL_CLIP_DISTANCE0);
		Matrix4f projectionMatrix = new Matrix4f(RenderSystem.getProjectionMatrix());
		VertexSorting sorting = RenderSystem.getVertexSorting();
		ShaderInstance shader = RenderSystem.getShader();
		boolean depth = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
		boolean depthMask = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK);
		boolean blend = GL11.glIsEnabled(GL11.GL_BLEND);
		boolean cullFace = GL11.glIsEnabled(GL11.GL_CULL_FACE);
		int compare = GL11.glGetInteger(GL11.GL_DEPTH_FUNC);
		float[] color = RenderSystem.getShaderColor().clone();
		float[] fogColor = RenderSystem.getShaderFogColor().clone();
		float fogStart = RenderSystem.getShaderFogStart();
		float fogEnd = RenderSystem.getShaderFogEnd();
		FogShape fogShape = RenderSystem.getShaderFogShape();
		int[] viewport = new int[4];
		GL11.glGetIntegerv(GL11.GL_VIEWPORT, viewport);
		HitResult hitResult = minecraft.hitResult;
		Entity crosshair = minecraft.crosshairPickEntity;
		boolean irisPack = IrisCompatibility.isShaderPackInUse();
		IrisMirrorPass irisPass = null;
		boolean success = false;
		// Set before the try so hidden() holds for the whole pass; the identity model-view pushed
		// next is popped in finally.
		active = center;
		RenderVersion.pushModelView(new Matrix4f());
		try {
			// Squared distance against 48² = 2304 avoids a square root; an eye 60 blocks away
			// gives 3600 > 2304, so the remote renderer is used.
			if (!mirrored && parent.getPosition().distanceToSqr(plane.eye()) > 48.0 * 48.0
					&& !PortalTerrainCompatibility.sharedTerrain()) {
				remoteRenderer = PortalRenderWorlds.get(center);
				((MirrorClientAccess) minecraft).justifylasers$worldRenderer(remoteRenderer);
			}
			if (target == null)
				target = new TextureTarget(restoreTarget.width, restoreTarget.height, true, Minecraft.ON_OSX);
			else if (target.width != restoreTarget.width || target.height != restoreTarget.height)
				target.resize(restoreTarget.width, restoreTarget.height, Minecraft.ON_OSX);
			((MirrorClientAccess) minecraft).justifylasers$framebuffer(target);
			((MirrorGameRendererAccess) minecraft.gameRenderer).justifylasers$camera(camera);
		// Restored from previousSmartCull in finally.
		minecraft.smartCull = false;
			// Mirrors use the mirrorShaders setting and portals the portalShaders setting; a null
			// pass aborts, and finally still restores state.
			if (irisPack && (irisPass = IrisMirrorPass.begin(
					center,
					mirrored
							? ClientSettings.get().mirrorShaders
							: ClientSettings.get().portalShaders)) == null)
				return null;
			// Fixed state for the pass: depth test with LEQUAL and writes on, culling on, blending
			// off, white shader colour, and a clear to opaque black.
			RenderSystem.enableDepthTest();
		RenderSystem.depthMask(true);
			RenderSystem.depthFunc(GL11.GL_LEQUAL);
		RenderSystem.enableCull();
			RenderSystem.disableBlend();
			RenderSystem.colorMask(true, true, true, true);
			RenderSystem.setShaderColor(1, 1, 1, 1);
		target.setClearColor(0, 0, 0, 1);
		target.clear(Minecraft.ON_OSX);
		target.bindWrite(true);
			Matrix4f renderProjection = plane.projection();
			Matrix4f transform = plane.depthToMain();
			// With shaders, the world projection is drawn directly, so depth is mapped back as
			// parentProjection × worldProjection⁻¹, and clip distance 0 cuts geometry at the
			// border plane.
			if (IrisMirrorPass.shaders()) {
				renderProjection = worldProjection;
				transform = new Matrix4f(parentProjection).mul(new Matrix4f(worldProjection).invert());
				MirrorClipPlane.set(PlanarReflection.shaderPlane(
						worldProjection,
						plane.view(),
						plane.eye(),
						borderOrigin,
						borderNormal));
				GL11.glEnable(GL30.GL_CLIP_DISTANCE0);
			}
			RenderSystem.setProjectionMatrix(renderProjection, VertexSorting.DISTANCE_TO_ORIGIN);
		// A reflection flips handedness, so the winding is inverted: GL_CCW becomes GL_CW, and any
		// other value becomes GL_CCW.
		if (mirrored)
				GL11.glFrontFace(cull == GL11.GL_CCW ? GL11.GL_CW : GL11.GL_CCW);
		PoseStack reflectedView = new PoseStack();
			reflectedView.mulPose(plane.view());
			// The normal matrix is overwritten with the upper-left 3×3 of the view.
			reflectedView.last().normal().set(plane.view());
			pass.render(camera, reflectedView, renderProjection);
			if (IrisMirrorPass.shaders()) {
				GL11.glDisable(GL30.GL_CLIP_DISTANCE0);
				if (!IrisCompatibility.prepareFinalDepthMask())
					return null;
			}
			// Marks that the target is being handed out, so finally must not destroy it.
			success = true;
			// parentProjection is copied so later changes by the caller cannot alter depthFor
			// results.
			return new Capture(target, transform, new Matrix4f(parentProjection));
		} finally {
			MirrorClipPlane.clear();
			if (clip)
				GL11.glEnable(GL30.GL_CLIP_DISTANCE0);
			else
				GL11.glDisable(GL30.GL_CLIP_DISTANCE0);
			active = null;
			remoteRenderer = null;
			minecraft.smartCull = previousSmartCull;
			((MirrorClientAccess) minecraft).justifylasers$worldRenderer(previousRenderer);
			// Only a target created by this call is destroyed; a caller-supplied one survives even
			// a failed pass.
			if (!success && previous == null && target != null)
				target.destroyBuffers();
			if (irisPass != null)
				irisPass.close();
			((MirrorClientAccess) minecraft).justifylasers$framebuffer(restoreTarget);
			((MirrorGameRendererAccess) minecraft.gameRenderer).justifylasers$camera(previousCamera);
			minecraft.hitResult = hitResult;
			minecraft.crosshairPickEntity = crosshair;
			RenderVersion.popModelView();
			RenderSystem.setProjectionMatrix(projectionMatrix, sorting);
			RenderSystem.setShader(() -> shader);
			RenderSystem.depthMask(depthMask);
			RenderSystem.depthFunc(compare);
			if (depth)
				RenderSystem.enableDepthTest();
			else
				RenderSystem.disableDepthTest();
			if (blend)
				RenderSystem.enableBlend();
			else
				RenderSystem.disableBlend();
			if (cullFace)
				RenderSystem.enableCull();
			else
				RenderSystem.disableCull();
			RenderSystem.setShaderColor(color[0], color[1], color[2], color[3]);
			RenderSystem.setShaderFogColor(fogColor[0], fogColor[1], fogColor[2], fogColor[3]);
			RenderSystem.setShaderFogStart(fogStart);
			RenderSystem.setShaderFogEnd(fogEnd);
			RenderSystem.setShaderFogShape(fogShape);
			GL11.glFrontFace(cull);
			GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, draw);
			GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, read);
			RenderSystem.viewport(viewport[0], viewport[1], viewport[2], viewport[3]);
			// Both run on every exit, including the early null returns.
			IrisCompatibility.beginFrame();
			CubeLensRenderer.beginFrame();
		}
	}

	private WorldViewCapture() {}

	/**
	 * depthFor computes worldProjection × parentProjection⁻¹ × depthToMain; when worldProjection
	 * equals parentProjection, the first two cancel and the result is depthToMain.
	 */
	public record Capture(RenderTarget target, Matrix4f depthToMain, Matrix4f parentProjection) {
		public Matrix4f depthFor(Matrix4f worldProjection) {
			return new Matrix4f(worldProjection)
					.mul(new Matrix4f(parentProjection).invert())
					.mul(depthToMain);
		}
	}
}
