// Stand-in for Minecraft's net.minecraft.client.resources.sounds.TickableSoundInstance: only the members the program calls.
package net.minecraft.client.resources.sounds;

/** A sound the sound manager ticks while it plays, until it reports itself stopped. */
public interface TickableSoundInstance extends SoundInstance {
    boolean isStopped();

    void tick();
}
