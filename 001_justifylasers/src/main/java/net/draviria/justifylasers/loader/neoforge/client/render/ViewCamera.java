/*
 * Provides a detached camera for one remote mirror or portal render, built from an existing camera
 * and the main view's camera render state. The constructor copies the source fov, hud fov and far
 * depth, then places itself for the current tick. configure then supplies the remote view and
 * raster projection and builds a wider culling frustum. The overrides feed those values into
 * extractRenderState, so configure must run before state extraction, otherwise the inherited view
 * matrix and frustum are used.
 */
package net.draviria.justifylasers.loader.neoforge.client.render;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.state.level.CameraRenderState;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;

/** Camera for one remote mirror or portal render. */
class ViewCamera extends Camera {
	private Matrix4f view;
	private Matrix4f rasterProjection;
	private Frustum frustum;
	private final float sourceFov;
	private final float sourceHudFov;
	private final float sourceFar;

	ViewCamera(Camera original) {
		Minecraft client = Minecraft.getInstance();
		sourceFov = original.getFov();
		CameraRenderState main = client.gameRenderer.gameRenderState().levelRenderState.cameraRenderState;
		sourceHudFov = main.hudFov;
		sourceFar = main.depthFar;
		setLevel(client.level);
		setEntity(original.entity());
		update(client.getDeltaTracker());
	}

	/** Rasterizes with the given projection but culls with a perspective at least as wide as the main view. */
	void configure(Matrix4fc view, Matrix4fc projection) {
		this.view = new Matrix4f(view);
		rasterProjection = new Matrix4f(projection);
		Minecraft client = Minecraft.getInstance();
		CameraRenderState main = client.gameRenderer.gameRenderState().levelRenderState.cameraRenderState;
		// Takes the wider of the option fov and the main camera's current fov, so the cull volume
		// is at least as wide as the main view's. For example, an option of 70 with the main
		// camera at 80 gives 80.
		float fov = Math.max(client.options.fov().get(), client.gameRenderer.mainCamera().getFov());
		Matrix4f safeProjection = new Matrix4f().perspective((float)Math.toRadians(fov),
			(float)client.getWindow().getWidth() / client.getWindow().getHeight(), 0.05F,
			Math.max(64.0F, main.depthFar), RenderSystem.getDevice().getDeviceInfo().isZZeroToOne());
		frustum = new Frustum(view, safeProjection);
		frustum.prepare(position().x, position().y, position().z);
		attributeProbe().tick(client.level, position());
	}

	@Override public boolean isDetached() { return true; }

	@Override public float getFov() { return sourceFov; }

	@Override public Frustum getCullFrustum() { return frustum == null ? super.getCullFrustum() : frustum; }

	@Override public Matrix4f getViewRotationMatrix(Matrix4f dest) {
		return view == null ? super.getViewRotationMatrix(dest) : dest.set(view);
	}

	@Override public void extractRenderState(CameraRenderState state, float delta) {
		super.extractRenderState(state, delta);
		state.smartCull = false;
		state.isFrustumCaptured = false;
		state.hudFov = sourceHudFov;
		state.depthFar = sourceFar;
		// Culling uses the widened frustum, while the projection matrix below keeps the caller's
		// raster projection.
		state.cullFrustum.set(getCullFrustum());
		if (view != null) state.viewRotationMatrix.set(view);
		if (rasterProjection != null) state.projectionMatrix.set(rasterProjection);
	}
}
