package net.draviria.justifylasers.client.render;

import net.minecraft.world.phys.Vec3;

/**
 * GPU-drawn light effects. This host draws none, so callers keep to their vertex-built fallback.
 */
final class GpuLightEffects {
    static boolean enabled() {
        return false;
    }

    /** Draws one sun shaft; false means it was not drawn and the caller draws its ribbon. */
    static boolean sunlight(Vec3 target, Vec3 sun, Vec3 side, Vec3 camera, double length, float time,
                            int index) {
        return false;
    }

    private GpuLightEffects() {
    }
}
