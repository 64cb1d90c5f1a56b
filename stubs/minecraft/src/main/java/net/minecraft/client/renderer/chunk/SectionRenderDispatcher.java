// Stand-in for Minecraft's net.minecraft.client.renderer.chunk.SectionRenderDispatcher: sizes its section buffers; compiles nothing.
package net.minecraft.client.renderer.chunk;

public class SectionRenderDispatcher {
    private final int vertexBufferBytes;
    private final int indexBufferBytes;
    private final int stagingBudgetBytes;

    public SectionRenderDispatcher() {
        this.vertexBufferBytes = 134_217_728;
        this.indexBufferBytes = 33_554_432;
        this.stagingBudgetBytes = 102_760_448;
    }
}
