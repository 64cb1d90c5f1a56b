/*
 * Packs the previous and current offsets of the 128 dissolve bodies into one GPU buffer for the
 * shader. The buffer is created on the first upload and overwritten in place afterwards; close
 * frees it, and a later upload would create a new one.
 */
package net.draviria.justifylasers.loader.neoforge.client.render;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.systems.RenderSystem;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import net.draviria.justifylasers.loader.neoforge.fizzler.DissolveBody;
import net.minecraft.world.phys.Vec3;

import org.lwjgl.system.MemoryUtil;

final class DissolveOffsets implements AutoCloseable {
    static final int COUNT = 128;
    private GpuBuffer buffer;

    GpuBuffer buffer() {
        return buffer;
    }

    void upload(DissolveBody[] bodies) {
        // Two rows of 128 entries, each four 4-byte floats, fill exactly 4096 bytes; the fourth
        // float pads each entry to 16 bytes. Null bodies, or indices past the array's end, write
        // zeros.
        ByteBuffer data = MemoryUtil.memAlloc(4096).order(ByteOrder.nativeOrder());
        try {
            // First row holds the previous offsets, second row the current ones.
            for (int row = 0; row < 2; row++) {
                for (int index = 0; index < COUNT; index++) {
                    DissolveBody body = index < bodies.length ? bodies[index] : null;
                    Vec3 value = body == null ? Vec3.ZERO : row == 0 ? body.previous() : body.offset();
                    data.putFloat((float) value.x).putFloat((float) value.y).putFloat((float) value.z).putFloat(0);
                }
            }
            data.flip();
            if (buffer == null) {
                buffer = RenderSystem.getDevice().createBuffer(() -> "Justify fragment motion", 264, data);
            } else {
                RenderSystem.getDevice().createCommandEncoder().writeToBuffer(buffer.slice(), data);
            }
        } finally {
            MemoryUtil.memFree(data);
        }
    }

    @Override
    public void close() {
        if (buffer != null) {
            buffer.close();
            buffer = null;
        }
    }
}
