package net.draviria.justifylasers.loader.neoforge.api;

/**
 * A client-only Justify content extension discovered through Java service loading.
 */
public interface JustifyClientModule {
    /** Returns the mod id whose client side this implementation extends. */
    String id();

    /** Performs one-time client startup. */
    default void initialize() {
    }

    /** Receives a loader client event. */
    default void loaderEvent(Object event) {
    }
}
