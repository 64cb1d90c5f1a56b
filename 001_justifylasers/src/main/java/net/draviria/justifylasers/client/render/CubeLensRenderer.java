package net.draviria.justifylasers.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.LinkedHashMap;
import java.util.Map;

import net.draviria.justifylasers.laser.CubeOptics;
import net.minecraft.client.Camera;

import org.joml.Matrix4f;

/**
 * Lenses of refocusing and reflection cubes, queued by entity id while the world is drawn and
 * taken in the late pass. A lens refracts the finished frame, which is GPU work; this host does
 * none, so the late pass only takes this frame's queue.
 */
public final class CubeLensRenderer {
    private static final Map<Integer, CubeOptics.Frame> LENSES = new LinkedHashMap<>();
    /** Reflection cubes: their lens shows the portal view through the cube. */
    private static final Map<Integer, CubeOptics.Frame> PORTALS = new LinkedHashMap<>();

    static {
        ViewEffects.register(LENSES);
        ViewEffects.register(PORTALS);
    }

    /** Intentionally empty: calling it loads the class, so the queues register with ViewEffects. */
    public static void initialize() {
    }

    static void queue(int id, CubeOptics.Frame frame) {
        LENSES.put(id, frame);
    }

    static void queuePortal(int id, CubeOptics.Frame frame) {
        PORTALS.put(id, frame);
    }

    public static void render(Camera camera, PoseStack matrices, Matrix4f projection) {
        LENSES.clear();
        PORTALS.clear();
    }

    private CubeLensRenderer() {
    }
}
