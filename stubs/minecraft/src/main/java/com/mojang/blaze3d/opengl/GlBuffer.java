// Stand-in for Minecraft's com.mojang.blaze3d.opengl.GlBuffer: a buffer with a made-up handle and no GL object.
package com.mojang.blaze3d.opengl;

import com.mojang.blaze3d.buffers.GpuBuffer;
import java.util.concurrent.atomic.AtomicInteger;

public class GlBuffer extends GpuBuffer {
    private static final AtomicInteger HANDLES = new AtomicInteger();
    private final int handle = HANDLES.incrementAndGet();

    public GlBuffer(int usage, long size) {
        super(usage, size);
    }

    public int handle() {
        return handle;
    }
}
