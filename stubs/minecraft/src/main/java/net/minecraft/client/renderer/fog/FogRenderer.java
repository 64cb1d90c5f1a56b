// Stand-in for Minecraft's net.minecraft.client.renderer.fog.FogRenderer: computes plain distance fog and keeps it in a uniform buffer.
package net.minecraft.client.renderer.fog;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.buffers.Std140Builder;
import com.mojang.blaze3d.systems.RenderSystem;
import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.world.level.Level;

public class FogRenderer implements AutoCloseable {
    private final GpuBuffer buffer = RenderSystem.getDevice().createBuffer(() -> "Fog UBO", 136, 64L * FogMode.values().length);

    /**
     * Camera, ticks and level are ignored, so the fog is plain distance fog with a fixed tint,
     * where Minecraft picks fog from the camera's fluid, status effects and the biome's sky
     * colour.
     */
    public FogData setupFog(Camera camera, int renderDistance, DeltaTracker ticks, float darkening, Level level) {
        FogData fog = new FogData();
        float distance = renderDistance * 16.0F;
        fog.environmentalStart = Float.MAX_VALUE;
        fog.environmentalEnd = Float.MAX_VALUE;
        fog.renderDistanceStart = distance - Math.min(distance / 10.0F, 4.0F);
        fog.renderDistanceEnd = distance;
        fog.skyEnd = distance;
        fog.cloudEnd = distance * 2.0F;
        float brightness = 1.0F - darkening;
        fog.color.set(0.75F * brightness, 0.85F * brightness, brightness, 1.0F);
        return fog;
    }

    public void updateBuffer(FogData fog) {
        for (FogMode mode : FogMode.values()) {
            try (GpuBufferSlice.MappedView view = getBuffer(mode).map(false, true)) {
                Std140Builder.intoBuffer(view.data()).putVec4(fog.color)
                        .putVec4(fog.environmentalStart, fog.environmentalEnd, fog.renderDistanceStart, fog.renderDistanceEnd)
                        .putVec4(fog.skyEnd, fog.cloudEnd, 0.0F, 0.0F);
            }
        }
    }

    public GpuBufferSlice getBuffer(FogMode mode) {
        return buffer.slice(64L * mode.ordinal(), 64L);
    }

    public void endFrame() {
    }

    @Override
    public void close() {
        buffer.close();
    }

    public enum FogMode {
        NONE,
        WORLD
    }
}
