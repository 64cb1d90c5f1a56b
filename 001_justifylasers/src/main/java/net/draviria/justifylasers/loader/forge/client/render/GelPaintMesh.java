/*
 * Bakes one chunk's gel paint into GPU resources: a static vertex buffer with one quad per painted
 * face, and an RGB coverage texture in which each face owns a 10x10 cell. Each cell holds that
 * face's three 8x8 bitmaps, one per colour channel. The constructor builds and uploads both,
 * always frees the native pixel buffer, and releases any GPU objects if a runtime error occurs.
 * draw binds the texture and renders relative to the chunk origin through the given shader. close
 * frees both resources and can safely run more than once.
 */
package net.draviria.justifylasers.loader.forge.client.render;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.util.Mth;

/**
 * One chunk of gel paint baked into a vertex buffer of face quads and a coverage
 * texture holding each face's 8x8 bitmaps, so the chunk renders in one draw call.
 */
final class GelPaintMesh implements AutoCloseable {
    final net.draviria.justifylasers.loader.forge.gel.GelPaint.Chunk source;
    final net.minecraft.world.phys.Vec3 origin;
    /**
     * Approximate GPU size of the texture plus vertex data, fixed once in the constructor.
     */
    final int bytes;

    private com.mojang.blaze3d.vertex.VertexBuffer mesh;
    private int texture;

    GelPaintMesh(long key, net.draviria.justifylasers.loader.forge.gel.GelPaint.Chunk chunk) {
        this.source = chunk;
        net.minecraft.world.level.ChunkPos pos = new net.minecraft.world.level.ChunkPos(key);
        // Vertex positions are stored relative to this corner at y=0, and draw translates them
        // back by origin minus camera.
        this.origin = new net.minecraft.world.phys.Vec3(pos.getMinBlockX(), 0, pos.getMinBlockZ());

        // smallest texture side, doubling from 32, with a 10px cell for every face
        int side = 32;
        while (side / 10 * (side / 10) < chunk.faces.size()) side *= 2;
        // texture bytes plus four 24-byte vertices per face
        this.bytes = side * side * 3 + chunk.faces.size() * 4 * 24;

        // A texture of a given side fits (side/10) cells per row. With 50 faces, side 32 fits 9
        // cells and 64 fits 36, so side becomes 128, which fits 144 cells. The buffer is
        // zero-filled, so unused cells read as no coverage.
        java.nio.ByteBuffer pixels = org.lwjgl.system.MemoryUtil.memCalloc(side * side * 3);
        com.mojang.blaze3d.vertex.BufferBuilder builder =
                net.draviria.justifylasers.loader.forge.platform.RenderVersion.beginQuads(com.mojang.blaze3d.vertex.DefaultVertexFormat.POSITION_TEX_COLOR);

        int slot = 0;
        try {
            for (net.draviria.justifylasers.loader.forge.gel.GelPaint.Coating c : chunk.faces.values()) {
                // Cells fill row by row, side/10 per row. For example, with side 64 there are 6
                // cells per row, so slot 7 lands at sx=10, sy=10.
                int sx = slot % (side / 10) * 10;
                int sy = slot / (side / 10) * 10;
                slot++;
                // the 8x8 bitmap is written inside a one-pixel gutter, the edge
                // columns and rows extended into it, so linear filtering at a
                // face's edge does not sample a neighbouring cell.
                // One channel per gel kind: blue, orange, white.
                for (int y = 0; y < 10; y++) for (int x = 0; x < 10; x++) {
                    // Pixel rows and columns 0 and 9 clamp to bitmap rows and columns 0 and 7,
                    // which fills the gutter. The bit index is row*8+column, so bit 0 lands at
                    // pixel (sx+1, sy+1).
                    int bit = Mth.clamp(y - 1, 0, 7) * 8 + Mth.clamp(x - 1, 0, 7);
                    int i = ((sy + y) * side + sx + x) * 3;
                    // Each channel byte is 0 or 255, depending on whether that bit is set in the
                    // kind's bitmap.
                    pixels.put(i, (byte) (( c.blue()   >>> bit & 1L) * 255));
                    pixels.put(i + 1, (byte) (( c.orange() >>> bit & 1L) * 255));
                    pixels.put(i + 2, (byte) (( c.white()  >>> bit & 1L) * 255));
                }

                net.draviria.justifylasers.loader.forge.gel.GelFace f = c.face();
                net.minecraft.world.phys.Vec3 n = f.normal();
                // wind the quad so that it faces along the normal
                boolean forward = f.u().cross(f.v()).dot(n) > 0;
                for (int k = 0; k < 4; k++) {
                    // For i = 0..3 the corners are (u,v) = (0,0), (1,0), (1,1), (0,1), a loop
                    // around the face.
                    int i = forward ? k : 3 - k;
                    int u = (i == 1 || i == 2) ? 1 : 0;
                    int v = i >= 2 ? 1 : 0;
                    // lifted slightly off the face; the colour encodes the normal
                    net.minecraft.world.phys.Vec3 p = f.point(u, v).add(n.scale(0.0035)).subtract(origin);
                    // The UVs map corners onto the cell's inner 8x8 and skip the gutter, so u=1
                    // gives (sx+9)/side. Each normal component from -1..1 becomes 0..255: +1 gives
                    // 255 and 0 gives 127.
                    net.draviria.justifylasers.loader.forge.platform.RenderVersion.endVertex(builder.addVertex((float) p.x, (float) p.y, (float) p.z)
                            .setUv((sx + 1 + u * 8f) / side, (sy + 1 + v * 8f) / side)
                            .setColor((int) ((n.x + 1) * 127.5), (int) ((n.y + 1) * 127.5),
                                    (int) ((n.z + 1) * 127.5), 255));
                }
            }

            // The active unit, texture binding, unpack state and unpack buffer are
            // saved and restored around the upload.
            int unit = org.lwjgl.opengl.GL11.glGetInteger(org.lwjgl.opengl.GL13.GL_ACTIVE_TEXTURE);
            // Unit 0 is made active so the binding read next and the texture created below both
            // belong to it.
            RenderSystem.activeTexture(org.lwjgl.opengl.GL13.GL_TEXTURE0);
            int bound = org.lwjgl.opengl.GL11.glGetInteger(org.lwjgl.opengl.GL11.GL_TEXTURE_BINDING_2D);
            int alignment = org.lwjgl.opengl.GL11.glGetInteger(org.lwjgl.opengl.GL11.GL_UNPACK_ALIGNMENT);
            int rowLength = org.lwjgl.opengl.GL11.glGetInteger(org.lwjgl.opengl.GL11.GL_UNPACK_ROW_LENGTH);
            int skipRows  = org.lwjgl.opengl.GL11.glGetInteger(org.lwjgl.opengl.GL11.GL_UNPACK_SKIP_ROWS);
            int skipPixels = org.lwjgl.opengl.GL11.glGetInteger(org.lwjgl.opengl.GL11.GL_UNPACK_SKIP_PIXELS);
            int pbo       = org.lwjgl.opengl.GL11.glGetInteger(org.lwjgl.opengl.GL21.GL_PIXEL_UNPACK_BUFFER_BINDING);
            try {
                // With no pixel unpack buffer bound, glTexImage2D reads from the client-side
                // pixels rather than treating the argument as a buffer offset.
                org.lwjgl.opengl.GL15.glBindBuffer(org.lwjgl.opengl.GL21.GL_PIXEL_UNPACK_BUFFER, 0);
                // The rows are read tightly packed with no skipping, matching the buffer's side*3
                // bytes per row.
                org.lwjgl.opengl.GL11.glPixelStorei(org.lwjgl.opengl.GL11.GL_UNPACK_ALIGNMENT, 1);
                org.lwjgl.opengl.GL11.glPixelStorei(org.lwjgl.opengl.GL11.GL_UNPACK_ROW_LENGTH, 0);
                org.lwjgl.opengl.GL11.glPixelStorei(org.lwjgl.opengl.GL11.GL_UNPACK_SKIP_ROWS, 0);
                org.lwjgl.opengl.GL11.glPixelStorei(org.lwjgl.opengl.GL11.GL_UNPACK_SKIP_PIXELS, 0);
                this.texture = org.lwjgl.opengl.GL11.glGenTextures();
                RenderSystem.bindTexture(texture);
                // Linear filtering blends neighbouring texels, which is why each cell has a
                // gutter. Clamp-to-edge stops cells on the border from sampling the opposite side.
                org.lwjgl.opengl.GL11.glTexParameteri(org.lwjgl.opengl.GL11.GL_TEXTURE_2D, org.lwjgl.opengl.GL11.GL_TEXTURE_MIN_FILTER, org.lwjgl.opengl.GL11.GL_LINEAR);
                org.lwjgl.opengl.GL11.glTexParameteri(org.lwjgl.opengl.GL11.GL_TEXTURE_2D, org.lwjgl.opengl.GL11.GL_TEXTURE_MAG_FILTER, org.lwjgl.opengl.GL11.GL_LINEAR);
                org.lwjgl.opengl.GL11.glTexParameteri(org.lwjgl.opengl.GL11.GL_TEXTURE_2D, org.lwjgl.opengl.GL11.GL_TEXTURE_WRAP_S, org.lwjgl.opengl.GL12.GL_CLAMP_TO_EDGE);
                org.lwjgl.opengl.GL11.glTexParameteri(org.lwjgl.opengl.GL11.GL_TEXTURE_2D, org.lwjgl.opengl.GL11.GL_TEXTURE_WRAP_T, org.lwjgl.opengl.GL12.GL_CLAMP_TO_EDGE);
                org.lwjgl.opengl.GL11.glTexImage2D(org.lwjgl.opengl.GL11.GL_TEXTURE_2D, 0, org.lwjgl.opengl.GL11.GL_RGB8, side, side, 0,
                        org.lwjgl.opengl.GL11.GL_RGB, org.lwjgl.opengl.GL11.GL_UNSIGNED_BYTE, pixels);
            } finally {
                // Restoring in finally leaves the unpack state, buffer, binding and active unit as
                // they were found, even if the upload throws.
                org.lwjgl.opengl.GL11.glPixelStorei(org.lwjgl.opengl.GL11.GL_UNPACK_ALIGNMENT, alignment);
                org.lwjgl.opengl.GL11.glPixelStorei(org.lwjgl.opengl.GL11.GL_UNPACK_ROW_LENGTH, rowLength);
                org.lwjgl.opengl.GL11.glPixelStorei(org.lwjgl.opengl.GL11.GL_UNPACK_SKIP_ROWS, skipRows);
                org.lwjgl.opengl.GL11.glPixelStorei(org.lwjgl.opengl.GL11.GL_UNPACK_SKIP_PIXELS, skipPixels);
                org.lwjgl.opengl.GL15.glBindBuffer(org.lwjgl.opengl.GL21.GL_PIXEL_UNPACK_BUFFER, pbo);
                RenderSystem.bindTexture(bound);
                RenderSystem.activeTexture(unit);
            }

            // If creating or uploading the vertex buffer throws, the catch below also frees the
            // texture that has already been made.
            this.mesh = new com.mojang.blaze3d.vertex.VertexBuffer(com.mojang.blaze3d.vertex.VertexBuffer.Usage.STATIC);
            mesh.bind();
            mesh.upload(builder.buildOrThrow());
        } catch (RuntimeException e) {
            // close frees whichever of the texture and buffer exist, and then the exception
            // propagates.
            close();
            throw e;
        } finally {
            // This runs on success and failure alike. The native pixel memory is freed here, since
            // glTexImage2D has already copied it.
            com.mojang.blaze3d.vertex.VertexBuffer.unbind();
            org.lwjgl.system.MemoryUtil.memFree(pixels);
        }
    }

    void draw(net.minecraft.client.renderer.ShaderInstance program, net.minecraft.world.phys.Vec3 camera,
              org.joml.Matrix4f view, org.joml.Matrix4f projection) {
        program.setSampler("Coverage", texture);
        net.minecraft.world.phys.Vec3 p = origin.subtract(camera);
        // Eye is the camera position in mesh space. Its y is not offset because origin.y is always
        // 0.
        program.getUniform("Eye").set((float) (camera.x - origin.x), (float) camera.y, (float) (camera.z - origin.z));
        mesh.bind();
        try {
            // The view matrix is copied before translating, so the caller's matrix stays
            // unchanged.
            mesh.drawWithShader(new org.joml.Matrix4f(view).translate((float) p.x, (float) p.y, (float) p.z), projection, program);
        } finally {
            com.mojang.blaze3d.vertex.VertexBuffer.unbind();
        }
    }

    @Override
    public void close() {
        // Each field is reset after it is freed, so a second close, such as one after a failed
        // constructor, does nothing.
        if (mesh != null) { mesh.close(); mesh = null; }
        if (texture != 0) { RenderSystem.deleteTexture(texture); texture = 0; }
    }
}
