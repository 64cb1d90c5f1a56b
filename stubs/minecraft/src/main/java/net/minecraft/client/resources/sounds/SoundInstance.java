// Stand-in for Minecraft's net.minecraft.client.resources.sounds.SoundInstance: only the members the program calls.
package net.minecraft.client.resources.sounds;

/** A sound being played: its volume, and whether it may start while silent. */
public interface SoundInstance {
    float getVolume();

    boolean isLooping();

    default boolean canStartSilent() {
        return false;
    }

    enum Attenuation {
        NONE,
        LINEAR
    }
}
