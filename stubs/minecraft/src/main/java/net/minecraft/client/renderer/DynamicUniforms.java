// Stand-in for Minecraft's net.minecraft.client.renderer.DynamicUniforms: writes per-draw transforms into uniform storage.
package net.minecraft.client.renderer;

import java.nio.ByteBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.buffers.Std140Builder;
import org.joml.Matrix4f;
import org.joml.Matrix4fc;

public final class DynamicUniforms {
    private final DynamicUniformStorage<Transform> transforms = new DynamicUniformStorage<>("Dynamic Transforms UBO", 64, 2);

    public GpuBufferSlice writeTransform(Matrix4fc modelView) {
        return transforms.writeUniform(new Transform(new Matrix4f(modelView)));
    }

    public void endFrame() {
        transforms.endFrame();
    }

    /**
     * Only the model-view matrix here; Minecraft's transform also carries colour, offset, texture
     * matrix and line width.
     */
    private record Transform(Matrix4f modelView) implements DynamicUniformStorage.DynamicUniform {
        @Override
        public void write(ByteBuffer output) {
            Std140Builder.intoBuffer(output).putMat4f(modelView);
        }
    }
}
