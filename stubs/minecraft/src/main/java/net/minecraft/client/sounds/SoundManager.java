// Stand-in for Minecraft's net.minecraft.client.sounds.SoundManager: only the members the program calls.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;
import net.minecraft.sounds.SoundSource;

/**
 * Keeps the sounds that play, without audio. A silent sound starts only if it may start silent; a tickable sound
 * plays until it stops itself (or is stopped), a looping one until stopped, and any other ends at the next tick,
 * as there is no audio to time it by.
 */
public class SoundManager {
    private final Set<SoundInstance> playing = Collections.newSetFromMap(new IdentityHashMap<>());
    private boolean paused;

    public void play(SoundInstance sound) {
        if (sound.getVolume() > 0.0F || sound.canStartSilent()) playing.add(sound);
    }

    public void stop(SoundInstance sound) {
        playing.remove(sound);
    }

    public void stop() {
        playing.clear();
    }

    public boolean isActive(SoundInstance sound) {
        return playing.contains(sound);
    }

    /** Pauses the playing sounds: while paused, tickable sounds are not ticked. */
    public void pauseAllExcept(SoundSource... sources) {
        paused = true;
    }

    public void resume() {
        paused = false;
    }

    public void tick(boolean gamePaused) {
        if (paused || gamePaused) return;
        List<SoundInstance> sounds = new ArrayList<>(playing);
        for (SoundInstance sound : sounds) {
            if (sound instanceof TickableSoundInstance tickable) {
                if (!tickable.isStopped()) tickable.tick();
                if (tickable.isStopped()) playing.remove(sound);
            } else if (!sound.isLooping()) {
                playing.remove(sound);
            }
        }
    }
}
