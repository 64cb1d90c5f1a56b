/*
 * Builds one chunk's GPU resources for painted gel: a coverage texture holding every face's three
 * masks in its own slot, and a quad mesh with one quad per face. The constructor fills and uploads
 * both; draw binds the texture and positions the mesh against the camera; close releases them. Any
 * failure while building closes what was already created before the exception is rethrown.
 */
package net.draviria.justifylasers.client.render;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;

import java.nio.ByteBuffer;

import net.draviria.justifylasers.gel.GelFace;
import net.draviria.justifylasers.gel.GelPaint;
import net.draviria.justifylasers.platform.RenderVersion;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.lwjgl.system.MemoryUtil;

/**
 * One chunk's painted faces as a mesh: the blue, orange and white masks go into the red, green and
 * blue channels of an RGBA8 coverage texture, one 10x10 slot per face, and each face is one quad
 * mapped onto its slot.
 * <br><br>
 * Positions are stored relative to the chunk origin to keep float precision.
 */
final class GelPaintMesh implements AutoCloseable {
    final GelPaint.Chunk source;
    final Vec3 origin;
    final int bytes;
    private GpuMesh mesh;
    private GpuTexture texture;
    private GpuTextureView textureView;

    GelPaintMesh(long key, GelPaint.Chunk chunk) {
        this.source = chunk;
        ChunkPos pos = ChunkPos.unpack(key);
        this.origin = new Vec3(pos.getMinBlockX(), 0, pos.getMinBlockZ());

        // Slots are 10x10 texels, so a size of 32 holds 3x3 = 9 faces; with 10 faces the loop
        // doubles to 64, giving 6x6 = 36 slots.
        int size = 32;

        while (size / 10 * (size / 10) < chunk.faces.size()) size *= 2;
        // Estimated memory: 4 bytes per RGBA texel, plus 4 vertices per face at 24 bytes each
        // (position 12, UV 8, colour 4).
        bytes = size * size * 4 + chunk.faces.size() * 4 * 24;

        // Zeroed memory leaves unused slots and the never-written alpha channel at 0.
        ByteBuffer pixels = MemoryUtil.memCalloc(size * size * 4);
        BufferBuilder builder = RenderVersion.beginQuads(DefaultVertexFormat.POSITION_TEX_COLOR);
        try {
            int slot = 0;
            for (GelPaint.Coating coating : chunk.faces.values()) {
                // Slots fill row by row: with size 32, slot 4 starts at sx = 10, sy = 10.
                int sx = (slot % (size / 10)) * 10, sy = (slot / (size / 10)) * 10;
                slot++;

                // The 8x8 mask with a one-texel border repeating its edge cells.
                for (int y = 0; y < 10; y++) for (int x = 0; x < 10; x++) {
                    // Texel 0 and texel 9 clamp to mask columns or rows 0 and 7, so linear
                    // filtering at the slot edge reads the face's own edge rather than a
                    // neighbouring slot.
                    int bit = Mth.clamp(y - 1, 0, 7) * 8 + Mth.clamp(x - 1, 0, 7);
                    int index = ((sy + y) * size + sx + x) * 4;
                    pixels.put(index, (byte) (255 * (coating.blue() >>> bit & 1L)));
                    pixels.put(index + 1, (byte) (255 * (coating.orange() >>> bit & 1L)));
                    pixels.put(index + 2, (byte) (255 * (coating.white() >>> bit & 1L)));
                }

                GelFace face = coating.face();
                Vec3 normal = face.normal();
                // When u x v points against the normal the corners are emitted in reverse, keeping
                // the quad's winding the same for every face.
                boolean forward = face.u().cross(face.v()).dot(normal) > 0;
                for (int k = 0; k < 4; k++) {
                    int i = forward ? k : 3 - k;
                    // i = 0, 1, 2, 3 gives (u, v) = (0,0), (1,0), (1,1), (0,1), a loop around the
                    // face; the UVs map u, v onto the slot's inner 8x8 texels, from sx + 1 to sx +
                    // 9.
                    int u = i == 1 || i == 2 ? 1 : 0, v = i >= 2 ? 1 : 0;

                    // Each corner is lifted 0.0035 along the normal, off the block face beneath
                    // it.
                    Vec3 point = face.point(u, v).add(normal.scale(0.0035)).subtract(origin);


                    // The face normal travels in the vertex colour.
                    RenderVersion.endVertex(builder.addVertex((float) point.x, (float) point.y, (float) point.z)
                            .setUv((sx + 1 + u * 8f) / size, (sy + 1 + v * 8f) / size)
                            .setColor((int) (127.5 * (normal.x + 1)), (int) (127.5 * (normal.y + 1)),
                                    (int) (127.5 * (normal.z + 1)), 255));
                }
            }

            GpuDevice device = RenderSystem.getDevice();
            texture = device.createTexture(() -> "Justify gel coverage", 5, GpuFormat.RGBA8_UNORM, size, size, 1, 1);
            textureView = device.createTextureView(texture);
            device.createCommandEncoder().writeToTexture(texture, pixels, 0, 0, 0, 0, size, size);
            // The vertex data is closed once uploaded, whether or not the upload succeeds.
            try (MeshData data = builder.buildOrThrow()) { mesh = GpuMesh.upload(data); }
        } catch (RuntimeException e) {
            close();
            throw e;
        } finally {
            // The native pixel buffer is freed on every path.
            MemoryUtil.memFree(pixels);
        }
    }

    void draw(EffectProgram program, Vec3 camera, Matrix4f view, GpuBufferSlice projection) {
        program.setSampler("Coverage", this.textureView, RenderSystem.getSamplerCache()
                .getClampToEdge(FilterMode.LINEAR));
        // The chunk-relative vertices are moved into view space by the offset from camera to chunk
        // origin.
        Vec3 p = this.origin.subtract(camera);

        // Eye is the camera in chunk-relative coordinates; y needs no offset because the origin's
        // y is 0.
        program.getUniform("Eye").set((float) (camera.x - this.origin.x), (float) camera.y,
                (float) (camera.z - this.origin.z));
        program.draw(this.mesh, new Matrix4f(view).translate((float) p.x, (float) p.y, (float) p.z),
                projection, null, true);
    }

    @Override
    public void close() {
        // Each resource is nulled after closing, so close can run again or after a partial build.
        if (mesh != null) { mesh.close(); mesh = null; }
        if (textureView != null) { textureView.close(); textureView = null; }
        if (texture != null) { texture.close(); texture = null; }
    }
}
