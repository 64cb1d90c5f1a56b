package net.draviria.justifylasers.client.render;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;

import net.draviria.justifylasers.platform.RenderVersion;

/**
 * Lazily collects position-color quads and submits them as one draw on the beam halo layer when
 * flushed or closed.
 */
final class LateEffectBatch implements AutoCloseable {
  private BufferBuilder buffer;

  /**
   * The builder is created on first use, so a batch that never receives quads issues no draw.
   */
  BufferBuilder buffer() {
    if (buffer == null) {
      buffer = RenderVersion.beginQuads(DefaultVertexFormat.POSITION_COLOR);
    }
    return buffer;
  }

  void flush() {
    if (buffer == null) {
      return;
    }
    MeshData mesh = buffer.build();
    RenderVersion.draw(mesh, LaserRenderLayers.SHADER_BEAM_HALO);
    // Clearing the builder makes a repeated flush or close a no-op and lets later quads start a
    // new builder.
    buffer = null;
  }

  @Override
  public void close() {
    flush();
  }
}
