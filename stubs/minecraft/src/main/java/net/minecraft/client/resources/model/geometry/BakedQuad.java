// Stand-in for Minecraft's net.minecraft.client.resources.model.geometry.BakedQuad: four positioned, textured corners facing a direction.
package net.minecraft.client.resources.model.geometry;

import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.core.Direction;
import org.joml.Vector3fc;

public record BakedQuad(Vector3fc[] positions, float[] uvs, Direction direction, MaterialInfo materialInfo) {
    public Vector3fc position(int corner) {
        return positions[corner];
    }

    public float u(int corner) {
        return uvs[corner * 2];
    }

    public float v(int corner) {
        return uvs[corner * 2 + 1];
    }

    public record MaterialInfo(int tintIndex, ChunkSectionLayer layer, RenderType itemRenderType) {
    }
}
