// Stand-in for Minecraft's net.minecraft.client.renderer.chunk.ChunkSectionLayer: only the members the program calls.
package net.minecraft.client.renderer.chunk;

public enum ChunkSectionLayer {
    SOLID,
    CUTOUT,
    TRANSLUCENT
}
