/*
 * Collects POSITION_COLOR quads into one buffer, opened on first use, and draws them together with
 * the beam-halo layer on flush or close.
 */
package net.draviria.justifylasers.loader.neoforge.client.render;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;

import net.draviria.justifylasers.loader.neoforge.platform.RenderVersion;

final class LateEffectBatch implements AutoCloseable {
    private BufferBuilder buffer;

    BufferBuilder buffer() {
        if (buffer == null) buffer = RenderVersion.beginQuads(DefaultVertexFormat.POSITION_COLOR);
        return buffer;
    }

    void flush() {
        if (buffer == null) return;
        MeshData built = buffer.build();
        RenderVersion.draw(built, LaserRenderLayers.SHADER_BEAM_HALO);
        // After a flush the next buffer() call opens a new builder, and a repeated flush does
        // nothing.
        buffer = null;
    }

    @Override
    public void close() {
        flush();
    }
}
