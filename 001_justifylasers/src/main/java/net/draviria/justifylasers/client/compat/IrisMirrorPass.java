package net.draviria.justifylasers.client.compat;

import net.minecraft.core.BlockPos;

/**
 * A world view (portal or mirror) captured through the shader pack's own pipeline. Without Iris
 * (see IrisCompatibility) there is no such pass: begin gives none, which aborts a shader-pack
 * capture, and views are never drawn with the pack's shaders.
 */
public final class IrisMirrorPass {
    /** Opens the pass for the view keyed by pos, with or without the pack's shaders; null when none is available. */
    public static IrisMirrorPass begin(BlockPos key, boolean shaders) {
        return null;
    }

    /** Whether the pass now open draws with the pack's shaders. */
    public static boolean shaders() {
        return false;
    }

    /** Whether the pack can capture a whole view with its shaders. */
    public static boolean fullCaptureAvailable() {
        return false;
    }

    public void close() {
    }

    private IrisMirrorPass() {
    }
}
