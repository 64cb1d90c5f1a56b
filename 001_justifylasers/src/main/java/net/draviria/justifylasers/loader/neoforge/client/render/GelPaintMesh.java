/*
 * Builds one chunk's coating as a GPU texture atlas plus a quad mesh in the constructor, then lets
 * draw bind that texture and draw the mesh shifted from the camera. Vertex positions are stored
 * relative to the chunk's minimum block corner at y 0, and draw adds that offset back. The object
 * owns the mesh, texture and view until close releases them.
 */
package net.draviria.justifylasers.loader.neoforge.client.render;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import net.draviria.justifylasers.loader.neoforge.gel.GelPaint;
import net.draviria.justifylasers.loader.neoforge.platform.RenderVersion;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.lwjgl.system.MemoryUtil;

/**
 * One chunk's painted-face mesh for the level coating: every coated face is a quad at +3.5mm along
 * its normal carrying a tile of the chunk's coverage atlas (10x10 per face, the 8x8 centre holding
 * the face's coverage bits, the outer ring repeating the border).
 */
final class GelPaintMesh implements AutoCloseable {
  final GelPaint.Chunk source;
  final Vec3 origin;
  final int bytes;
  private GpuMesh mesh;
  private GpuTexture texture;
  private GpuTextureView textureView;

  GelPaintMesh(long chunkKey, GelPaint.Chunk chunk) {
    this.source = chunk;
    var pos = ChunkPos.unpack(chunkKey);
    this.origin = new Vec3(pos.getMinBlockX(), 0, pos.getMinBlockZ());

    // The atlas side starts at 32 and doubles until enough 10-pixel tiles fit: 32 holds 3x3 = 9
    // faces, so 10 faces grow it to 64, which holds 6x6 = 36.
    int pixels = 32;
    while ((pixels / 10) * (pixels / 10) < chunk.faces.size()) pixels *= 2;
    // Size estimate: the RGBA texture bytes plus four vertices of 24 bytes each (3 position
    // floats, 2 UV floats, 4 colour bytes) per face.
    this.bytes = pixels * pixels * 4 + chunk.faces.size() * 4 * 24;

    var data = MemoryUtil.memCalloc(pixels * pixels * 4);
    var builder = RenderVersion.beginQuads(DefaultVertexFormat.POSITION_TEX_COLOR);
    try {
      int slot = 0;
      for (var coating : chunk.faces.values()) {
        // Tiles fill row by row; in a 32-pixel atlas, slot 4 starts at tx 10, ty 10.
        int tx = (slot % (pixels / 10)) * 10, ty = (slot / (pixels / 10)) * 10;
        slot++;
        for (int v = 0; v < 10; v++) for (int u = 0; u < 10; u++) {
          // u and v run from 0 to 9, so u 0 and u 1 both read column 0, and u 8 and u 9 both read
          // column 7.
          int tu = Mth.clamp(u - 1, 0, 7), tv = Mth.clamp(v - 1, 0, 7);   // ring replicates the border
          int cell = tv * 8 + tu;
          int i = ((ty + v) * pixels + tx + u) * 4;
          // Red carries the blue bit, green the orange bit and blue the white bit; alpha stays 0
          // from the zeroed allocation.
          data.put(i, (byte) ((coating.blue() >>> cell & 1) * 255));
          data.put(i + 1, (byte) ((coating.orange() >>> cell & 1) * 255));
          data.put(i + 2, (byte) ((coating.white() >>> cell & 1) * 255));
        }
        var face = coating.face();
        Vec3 n = face.normal();
        // When u x v points inward, the corners are emitted in reverse order so every quad winds
        // the same way seen from outside.
        boolean ccw = face.u().cross(face.v()).dot(n) > 0;   // does u x v already point out?
        for (int k = 0; k < 4; k++) {
          int c = ccw ? k : 3 - k;
          int cu = (c == 1 || c == 2) ? 1 : 0, cv = c >= 2 ? 1 : 0;
          Vec3 corner = face.point(cu, cv).add(n.scale(0.0035)).subtract(origin);
          // The +1 skips the ring, so with tx 10 and pixels 32 the u coordinate spans 11/32 to
          // 19/32; the colour maps the normal from -1..1 to 0..255.
          RenderVersion.endVertex(builder.addVertex((float) corner.x, (float) corner.y, (float) corner.z)
              .setUv((tx + 1 + cu * 8f) / pixels, (ty + 1 + cv * 8f) / pixels)
              .setColor((int) ((n.x + 1) * 127.5), (int) ((n.y + 1) * 127.5), (int) ((n.z + 1) * 127.5), 255));
        }
      }

      var device = RenderSystem.getDevice();
      this.texture = device.createTexture(() -> "Justify gel coverage", GpuTexture.USAGE_TEXTURE_BINDING | GpuTexture.USAGE_COPY_DST,
          GpuFormat.RGBA8_UNORM, pixels, pixels, 1, 1);
      this.textureView = device.createTextureView(texture);
      device.createCommandEncoder().writeToTexture(texture, data, 0, 0, 0, 0, pixels, pixels);

      try (var meshData = builder.buildOrThrow()) { this.mesh = GpuMesh.upload(meshData); }
    } catch (RuntimeException e) { close(); throw e; }
    finally { MemoryUtil.memFree(data); }
  }

  /** Binds the coverage texture and draws the mesh relative to the camera. */
  void draw(EffectProgram program, Vec3 camera, Matrix4f view, GpuBufferSlice projection) {
    program.setSampler("Coverage", textureView, RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR));
    Vec3 offset = origin.subtract(camera);
    // Camera position in chunk-local space; y needs no shift because the origin's y is 0.
    program.getUniform("Eye").set((float) (camera.x - origin.x), (float) camera.y, (float) (camera.z - origin.z));
    program.draw(mesh, new Matrix4f(view).translate((float) offset.x, (float) offset.y, (float) offset.z),
        projection, null, true);
  }

  @Override public void close() {
    if (mesh != null) { mesh.close(); mesh = null; }
    if (textureView != null) { textureView.close(); textureView = null; }
    if (texture != null) { texture.close(); texture = null; }
  }
}
