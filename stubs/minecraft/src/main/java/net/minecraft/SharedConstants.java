// Stand-in for Minecraft's net.minecraft.SharedConstants: only the members the program calls.
package net.minecraft;

/** Facts about the running game. */
public final class SharedConstants {
    private static final WorldVersion CURRENT_VERSION = () -> "stand-in";

    private SharedConstants() {
    }

    public static WorldVersion getCurrentVersion() {
        return CURRENT_VERSION;
    }
}
