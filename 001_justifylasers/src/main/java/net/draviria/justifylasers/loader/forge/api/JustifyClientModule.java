package net.draviria.justifylasers.loader.forge.api;

/** Client module. Provider is enumerated only when mod is present */
public interface JustifyClientModule {
    /**
     * Must equal a loaded mod id, or ClientModules drops the module.
     */
    String id();
    default void initialize() {}
    /**
     * The event is untyped, so implementations must check its type themselves.
     */
    default void loaderEvent(Object event) {}
}
