/*
 * Uploads per-body motion for the dissolve shader into one GPU buffer of 128 slots. Row 0 holds
 * each body's previous offset and row 1 its current offset, each packed as a vec4 with w = 0, and
 * empty slots are zero. The buffer is created on the first upload and overwritten in place after
 * that. close() releases it.
 */
package net.draviria.justifylasers.client.render;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.systems.RenderSystem;

import java.nio.ByteOrder;

import net.draviria.justifylasers.fizzler.DissolveBody;
import net.minecraft.world.phys.Vec3;

import org.lwjgl.system.MemoryUtil;

final class DissolveOffsets implements AutoCloseable {
    static final int COUNT = 128;
    private GpuBuffer buffer;

    GpuBuffer buffer() {
        return buffer;
    }

    void upload(DissolveBody[] bodies) {
        // 128 slots × 2 rows × 4 floats × 4 bytes = 4096 bytes, allocated off-heap in native byte
        // order.
        var data = MemoryUtil.memAlloc(COUNT * 32).order(ByteOrder.nativeOrder());
        try {
            for (int row = 0; row < 2; row++) {
                for (int i = 0; i < COUNT; i++) {
                    var body = i < bodies.length ? bodies[i] : null;
                    var vector = body == null
                            ? Vec3.ZERO
                            : row == 0 ? body.previous() : body.offset();
                    data.putFloat((float) vector.x).putFloat((float) vector.y)
                            .putFloat((float) vector.z).putFloat(0F);
                }
            }
            // Resets position to 0 so the upload reads exactly the bytes written.
            data.flip();
            if (buffer == null) {
                buffer = RenderSystem.getDevice().createBuffer(
                        () -> "Justify fragment motion", 264, data);
            } else {
                RenderSystem.getDevice().createCommandEncoder()
                        .writeToBuffer(buffer.slice(), data);
            }
        } finally {
            // The off-heap memory is freed even when buffer creation or writing throws.
            MemoryUtil.memFree(data);
        }
    }

    @Override
    public void close() {
        // Clearing the field makes a second close harmless and lets a later upload create a new
        // buffer.
        if (buffer != null) {
            buffer.close();
            buffer = null;
        }
    }
}
