package net.draviria.justifylasers.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.LinkedHashSet;
import java.util.Set;

import net.draviria.justifylasers.block.entity.LaserOpticBlockEntity;
import net.minecraft.client.Camera;
import net.minecraft.core.BlockPos;

import org.joml.Matrix4f;

/**
 * Mirror reflections. Mirrors seen while a frame is extracted are queued; the next prepare takes
 * them as the mirrors whose reflections that frame keeps. The reflected views themselves are GPU
 * work, which this client does not do, so composite draws nothing.
 */
public final class MirrorRenderer {
    /** Renders the world from a capture camera with the given view and projection. */
    @FunctionalInterface
    public interface WorldPass {
        void render(Camera camera, PoseStack view, Matrix4f projection);
    }

    private static final Set<BlockPos> QUEUED = new LinkedHashSet<>();
    private static Set<BlockPos> reflected = Set.of();

    static {
        // Nested world views empty the queue for their pass and restore it afterwards.
        ViewEffects.register(QUEUED);
    }

    /** Intentionally empty: calling it loads the class, which registers the queue. */
    public static void initialize() {
    }

    /** A mirror is hidden inside its own reflected view. */
    public static boolean hidden(BlockPos pos) {
        return WorldViewCapture.hidden(pos);
    }

    public static void queue(LaserOpticBlockEntity mirror) {
        QUEUED.add(mirror.getBlockPos().immutable());
    }

    public static void prepare(Camera camera, PoseStack view, Matrix4f projection, float delta, WorldPass pass) {
        // Nested passes leave the outer frame's mirrors alone.
        if (WorldViewCapture.rendering()) return;
        reflected = Set.copyOf(QUEUED);
        QUEUED.clear();
    }

    /** The mirrors this frame reflects, whose render worlds stay retained. */
    public static Set<BlockPos> captureKeys() {
        return reflected;
    }

    public static void composite(Camera camera, PoseStack matrices, Matrix4f projection) {
    }

    private MirrorRenderer() {
    }
}
