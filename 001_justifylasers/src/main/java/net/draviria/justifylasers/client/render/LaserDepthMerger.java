package net.draviria.justifylasers.client.render;

/**
 * Merges the depth of late laser passes into the main target. It holds GPU targets only, and this
 * host makes none, so there is nothing to set up or drop.
 */
public final class LaserDepthMerger {
    /** Intentionally empty: calling it loads the class at a chosen time. */
    public static void initialize() {
    }

    /** Called after a resource reload, when GPU targets would be rebuilt. */
    public static void clear() {
    }

    private LaserDepthMerger() {
    }
}
