// Stand-in for Minecraft's net.minecraft.client.sounds.MusicManager: only the members the program calls.
package net.minecraft.client.sounds;

/** Chooses and plays background music; the stand-in has no music, so nothing is ever playing. */
public class MusicManager {
    public void tick() {
    }

    public void stopPlaying() {
    }
}
