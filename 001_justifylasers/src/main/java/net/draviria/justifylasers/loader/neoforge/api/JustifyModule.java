package net.draviria.justifylasers.loader.neoforge.api;

/** A Java-service provider for an optional Justify module. */
public interface JustifyModule {
    /** Returns the mod id that owns this provider. */
    String id();

    /** Registers the module's gameplay content. */
    void initialize();
}
