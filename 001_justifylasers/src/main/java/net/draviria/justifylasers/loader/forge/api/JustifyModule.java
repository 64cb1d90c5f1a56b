package net.draviria.justifylasers.loader.forge.api;

/** Provider for a Justify module's registration calls. */
public interface JustifyModule {
    /** @return module id*/
    String id();
    /** Called once for the installed module. */
    void initialize();
}
