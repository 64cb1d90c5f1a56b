/*
 * Draws a light bridge span with the enhanced effect program, using one shared unit mesh from
 * GpuGeometryCache stretched per span by a transform matrix. initialize must run first; its
 * callback stores the ready program and clears the cache, and ready() stays false until then or
 * while settings turn the effect off. draw fills the surface height, size, phase, color and
 * clip-plane uniforms, then draws with the view multiplied by the span transform.
 */
package net.draviria.justifylasers.client.render;

import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;

import net.draviria.justifylasers.bridge.LightBridgeSpan;
import net.draviria.justifylasers.client.ClientSettings;
import net.draviria.justifylasers.client.compat.MirrorClipPlane;
import net.draviria.justifylasers.platform.RenderVersion;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/** Draws light bridge spans with the enhanced GPU effect program. */
public final class LightBridgeEnhancedRenderer {
  /**
   * Serves only as an identity key for this renderer's cache entry.
   */
  private static final Object MESH = new Object();
  private static EffectProgram program;

  private LightBridgeEnhancedRenderer() {
  }

  public static void initialize() {
    EffectProgram.register("light_bridge_enhanced", DefaultVertexFormat.POSITION_TEX_COLOR,
        readyProgram -> {
          // Clearing drops meshes uploaded before this program became ready.
          GpuGeometryCache.clear();
          program = readyProgram;
        });
  }

  static boolean ready() {
    ClientSettings settings = ClientSettings.get();
    return program != null && settings.gpuEffects && settings.bridgeRender == ClientSettings.BridgeRender.ENHANCED;
  }

  static boolean draw(LightBridgeSpan span, double time, Vec3 camera, Matrix4f view,
      GpuBufferSlice projection) {
    // A null mesh makes draw return false, telling the caller nothing was drawn.
    GpuMesh mesh = GpuGeometryCache.get(MESH, 720L, LightBridgeEnhancedRenderer::upload);
    if (mesh == null) {
      return false;
    }
    LightBridgeTransform transform = LightBridgeTransform.of(span, camera);
    // Tests which side of the surface the camera is on, measured from a point 7.5/16 along the
    // normal, and picks SurfaceY 0.501 above or 0.4365 below.
    boolean above = camera.subtract(span.point(0, 0, 7.5 / 16.0)).dot(span.normal()) >= 0;
    program.getUniform("SurfaceY").set(new float[] {(float) (above ? 0.501 : 0.4365)});
    program.getUniform("Size").set((float) span.width(), (float) span.length(),
        (float) transform.across().length());
    // Reducing modulo 2π keeps float phases small as game time grows: time 1000 × 0.011 = 11.0
    // becomes about 4.717.
    program.getUniform("Phase").set(phase(time * 0.011), phase(time * 0.017), phase(time * 0.023));
    int rgb = span.rgb();
    // Unpacks 0xRRGGBB into 0..1 floats, e.g. 0x55E6FF gives 0.333, 0.902, 1.0.
    program.getUniform("BeamColor").set(((rgb >> 16) & 0xFF) / 255.0f,
        ((rgb >> 8) & 0xFF) / 255.0f, (rgb & 0xFF) / 255.0f);
    MirrorClipPlane.uniform(program.getUniform("ClipPlane"));
    program.draw(mesh, new Matrix4f(view).mul(transform.matrix()), projection);
    return true;
  }

  private static GpuMesh upload() {
    BufferBuilder buffer = RenderVersion.beginQuads(DefaultVertexFormat.POSITION_TEX_COLOR);
    // Six quads in four domains: 0 is the flat z-length quad at y=0, 1 the side walls at x=0 and 1
    // for y 0..1, 2 the same walls for y -1..1, 3 the end cap at z=1.
    vertex(buffer, 0, 0, 0, 0);
    vertex(buffer, 0, 0, 1, 0);
    vertex(buffer, 1, 0, 1, 0);
    vertex(buffer, 1, 0, 0, 0);
    for (int side = 0; side < 2; side++) {
      vertex(buffer, side, 0, 0, 1);
      vertex(buffer, side, 0, 1, 1);
      vertex(buffer, side, 1, 1, 1);
      vertex(buffer, side, 1, 0, 1);
    }
    for (int side = 0; side < 2; side++) {
      vertex(buffer, side, -1, 0, 2);
      vertex(buffer, side, -1, 1, 2);
      vertex(buffer, side, 1, 1, 2);
      vertex(buffer, side, 1, 0, 2);
    }
    vertex(buffer, 0, -1, 1, 3);
    vertex(buffer, 1, -1, 1, 3);
    vertex(buffer, 1, 1, 1, 3);
    vertex(buffer, 0, 1, 1, 3);
    // try-with-resources closes the CPU-side MeshData once GpuMesh.upload returns.
    try (MeshData mesh = buffer.buildOrThrow()) {
      return GpuMesh.upload(mesh);
    }
  }

  private static void vertex(BufferBuilder buffer, float x, float y, float z, int domain) {
    RenderVersion.endVertex(buffer.addVertex(x, y, z).setUv(0f, 0f)
        .setColor(domain, 0, 0, 255));
  }

  private static float phase(double value) {
    return (float) (value % (Math.PI * 2.0));
  }
}
