/*
 * Renders the world from a view and projection supplied from outside, in place of the player's own
 * camera. The constructor copies the main camera's field of view, HUD field of view and far depth,
 * then positions itself from the original camera's entity. configure stores the view and raster
 * projection and builds the cull frustum from a separate perspective projection.
 * extractRenderState writes those stored values over what the base camera extracts. Until
 * configure is called, the frustum and view getters fall back to the base camera.
 */
package net.draviria.justifylasers.client.render;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.state.level.CameraRenderState;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;

class ViewCamera extends Camera {
  private Matrix4f view;
  private Matrix4f rasterProjection;
  private Frustum frustum;
  private final float sourceFov;
  private final float sourceHudFov;
  private final float sourceFar;

  ViewCamera(Camera original) {
    Minecraft client = Minecraft.getInstance();
    this.sourceFov = original.getFov();
    CameraRenderState main = client.gameRenderer.gameRenderState().levelRenderState.cameraRenderState;
    this.sourceHudFov = main.hudFov;
    this.sourceFar = main.depthFar;
    this.setLevel(client.level);
    this.setEntity(original.entity());
    this.update(client.getDeltaTracker());
  }

  void configure(Matrix4fc view, Matrix4fc projection) {
    this.view = new Matrix4f(view);
    this.rasterProjection = new Matrix4f(projection);
    Minecraft client = Minecraft.getInstance();
    CameraRenderState main = client.gameRenderer.gameRenderState().levelRenderState.cameraRenderState;
    // Takes the larger of the option value and the main camera's field of view, so the cull
    // frustum is never narrower than either of them.
    float fov = Math.max(client.options.fov().get(), client.gameRenderer.mainCamera().getFov());
    // The far plane is at least 64 even when the main depthFar is smaller. The depth range
    // convention follows the graphics device.
    Matrix4f safeProjection = new Matrix4f().perspective((float) Math.toRadians(fov),
        (float) client.getWindow().getWidth() / client.getWindow().getHeight(), 0.05F,
        Math.max(64.0F, main.depthFar), RenderSystem.getDevice().getDeviceInfo().isZZeroToOne());
    // Culling uses this synthetic perspective, not the raster projection; the raster projection
    // only reaches the render state.
    this.frustum = new Frustum(view, safeProjection);
    this.frustum.prepare(this.position().x, this.position().y, this.position().z);
    // The attribute probe is ticked at the new position so that environment queries match this
    // view.
    this.attributeProbe().tick(client.level, this.position());
  }

  @Override
  public boolean isDetached() {
    return true;
  }

  @Override
  public float getFov() {
    return this.sourceFov;
  }

  @Override
  public Frustum getCullFrustum() {
    // This is null before configure, so the base camera's frustum is used.
    return this.frustum == null ? super.getCullFrustum() : this.frustum;
  }

  @Override
  public Matrix4f getViewRotationMatrix(Matrix4f dest) {
    return this.view == null ? super.getViewRotationMatrix(dest) : dest.set(this.view);
  }

  @Override
  public void extractRenderState(CameraRenderState state, float delta) {
    super.extractRenderState(state, delta);
    // Smart culling and frustum capture are forced off for this view.
    state.smartCull = false;
    state.isFrustumCaptured = false;
    // This puts back the main camera's HUD fov and far depth over whatever the base extraction
    // wrote.
    state.hudFov = this.sourceHudFov;
    state.depthFar = this.sourceFar;
    state.cullFrustum.set(this.getCullFrustum());
    // Each matrix is written only after configure has supplied it.
    if (this.view != null) {
      state.viewRotationMatrix.set(this.view);
    }
    if (this.rasterProjection != null) {
      state.projectionMatrix.set(this.rasterProjection);
    }
  }
}
