// Stand-in for Minecraft's net.minecraft.client.renderer.GlobalSettingsUniform: keeps the last values given; sets the render system's globals buffer.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.systems.RenderSystem;
import net.minecraft.client.DeltaTracker;
import net.minecraft.world.phys.Vec3;

public class GlobalSettingsUniform implements AutoCloseable {
    private final GpuBuffer buffer = RenderSystem.getDevice().createBuffer(() -> "Global Settings UBO", 136, 64L);

    /**
     * All arguments are ignored and nothing is written; Minecraft packs these values into the
     * buffer first.
     */
    public void update(int width, int height, double glintStrength, long gameTime, DeltaTracker ticks,
            int menuBlurRadius, Vec3 cameraPos, boolean textureFiltering) {
        RenderSystem.setGlobalSettingsUniform(buffer);
    }

    @Override
    public void close() {
        buffer.close();
    }
}
