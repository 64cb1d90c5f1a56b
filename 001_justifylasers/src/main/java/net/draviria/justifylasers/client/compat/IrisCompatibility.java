package net.draviria.justifylasers.client.compat;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import net.draviria.justifylasers.JustifyLasers;
import net.draviria.justifylasers.platform.Platform;

/**
 * The Iris shader mod's state, as the renderers ask for it. This build carries no bridge to Iris,
 * so every answer is the one for a game without it: no shader pack selected or in use, never a
 * shadow pass, and nothing to prepare for Iris's passes.
 */
public final class IrisCompatibility {
    public static void initialize() {
        if (Platform.isModLoaded("iris"))
            JustifyLasers.LOGGER.warn("Iris is installed, but this build has no Iris bridge; shader packs are treated as off");
    }

    public static boolean isShaderPackSelected() {
        return false;
    }

    public static boolean isShaderPackInUse() {
        return false;
    }

    public static boolean isRenderingShadowPass() {
        return false;
    }

    /** With a pack, whether Iris is drawing the opaque hand pass (else the translucent one). */
    public static boolean renderSolidHand() {
        return false;
    }

    /** Lets a copied pipeline be handled by Iris as its source is; nothing to do without Iris. */
    public static void inheritPipeline(RenderPipeline source, RenderPipeline copy) {
    }

    /** Makes the pack's final depth readable for compositing; true when it can be read. */
    public static boolean prepareFinalDepthMask() {
        return true;
    }

    /** Pixels of the final depth per screen pixel; 1 without a pack's render scale. */
    public static float finalDepthPixelScale() {
        return 1F;
    }

    private IrisCompatibility() {
    }
}
