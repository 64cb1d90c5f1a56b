// Stand-in for Minecraft's net.minecraft.client.renderer.state.level.ChunkLoadingRenderState: the chunk and section sets changed since the last frame.
package net.minecraft.client.renderer.state.level;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

public class ChunkLoadingRenderState {
    public LongOpenHashSet addedEmptySections = new LongOpenHashSet();
    public LongOpenHashSet removedEmptySections = new LongOpenHashSet();
    public LongOpenHashSet addedLoadedChunks = new LongOpenHashSet();
    public LongOpenHashSet removedLoadedChunks = new LongOpenHashSet();
}
