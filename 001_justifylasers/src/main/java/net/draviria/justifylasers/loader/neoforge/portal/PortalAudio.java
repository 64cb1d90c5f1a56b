/*
 * Maps portal cues to sound events registered through bind, and plays a cue's sound at a position
 * in the players category with a pitch from pitch. owns answers whether an id belongs to any sound
 * passed to bind. A cue that was never bound plays nothing.
 */
package net.draviria.justifylasers.loader.neoforge.portal;

import java.util.EnumMap;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** Maps portal cues to their bound sound events. */
public final class PortalAudio {
    public enum Cue {
        ENTER,
        EXIT,
        CLOSE,
        INVALID,
        OPEN_BLUE,
        OPEN_ORANGE,
        AMBIENT,
        GUN_INVALID,
        GUN_CLOSE,
        FIRE_BLUE,
        FIRE_ORANGE,
        ACTIVATE,
        GRAB,
        HOLD,
        RELEASE,
        GRAB_FAILED,
        EMANCIPATE,
        POTATOS
    }

    private static final EnumMap<Cue, SoundEvent> BOUND_SOUNDS = new EnumMap<>(Cue.class);
    /**
     * Holds every location passed to bind, so owns can test an id without scanning the map's
     * values.
     */
    private static final Set<Identifier> BOUND_SOUND_IDS = new HashSet<>();

    public static void bind(Cue cue, SoundEvent sound) {
        BOUND_SOUNDS.put(cue, sound);
        BOUND_SOUND_IDS.add(sound.location());
    }

    public static SoundEvent sound(Cue cue) {
        return BOUND_SOUNDS.get(cue);
    }

    public static boolean owns(Identifier id) {
        return BOUND_SOUND_IDS.contains(id);
    }

    /**
     * Looks up the bound sound and, if there is one, plays it at the given volume, with the pitch
     * random taken from the world's generator.
     */
    public static void play(Level world, Vec3 position, Cue cue, float volume) {
        SoundEvent sound = sound(cue);
        if (sound != null) {
            world.playSound(
                    null,
                    position.x,
                    position.y,
                    position.z,
                    sound,
                    SoundSource.PLAYERS,
                    volume,
                    pitch(cue, world.getRandom().nextFloat())
            );
        }
    }

    /** Firing and emancipation cues get a random pitch between 0.9 and 1.1; others play at 1.0. */
    public static float pitch(Cue cue, float randomUnit) {
        // randomUnit is clamped to [0, 1] so the pitch stays within 0.9–1.1 even for out-of-range
        // input; 0.5 gives 1.0.
        return cue == Cue.FIRE_BLUE
                || cue == Cue.FIRE_ORANGE
                || cue == Cue.EMANCIPATE
                ? 0.9f + 0.2f * Math.max(0.0f, Math.min(1.0f, randomUnit))
                : 1.0f;
    }

    private PortalAudio() {}
}
