/*
 * Maps portal and gun cues to sound events bound at runtime and plays them at a position. Unbound
 * cues play nothing. Fire and emancipation sounds get a randomized pitch.
 */
package net.draviria.justifylasers.portal;

import java.util.EnumMap;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class PortalAudio {
    public enum Cue {
        ENTER, EXIT, CLOSE, INVALID, OPEN_BLUE, OPEN_ORANGE, AMBIENT, GUN_INVALID, GUN_CLOSE,
        FIRE_BLUE, FIRE_ORANGE, ACTIVATE, GRAB, HOLD, RELEASE, GRAB_FAILED, EMANCIPATE, POTATOS
    }

    private static final EnumMap<Cue, SoundEvent> SOUNDS = new EnumMap<>(Cue.class);
    /**
     * Ids added by bind; owns answers from this set.
     */
    private static final Set<Identifier> IDS = new HashSet<>();

    public static void bind(Cue cue, SoundEvent sound) {
        SOUNDS.put(cue, sound);
        IDS.add(sound.location());
    }

    public static SoundEvent sound(Cue cue) {
        return SOUNDS.get(cue);
    }

    /** Whether the id belongs to a sound bound to one of the cues. */
    public static boolean owns(Identifier id) {
        return IDS.contains(id);
    }

    public static void play(Level world, Vec3 pos, Cue cue, float volume) {
        SoundEvent sound = sound(cue);
        if (sound != null) {
            // A null player argument excludes no one from hearing the sound.
            world.playSound(null, pos.x, pos.y, pos.z, sound, SoundSource.PLAYERS, volume,
                pitch(cue, world.getRandom().nextFloat()));
        }
    }

    public static float pitch(Cue cue, float random) {
        // Only FIRE_BLUE, FIRE_ORANGE and EMANCIPATE vary, by 0.9 + 0.2 times the random value
        // clamped to 0..1, giving 0.9 to 1.1. For example, 0.5 gives 1.0.
        return (cue == Cue.FIRE_BLUE || cue == Cue.FIRE_ORANGE || cue == Cue.EMANCIPATE)
            ? 0.9F + 0.2F * Math.max(0.0F, Math.min(1.0F, random)) : 1.0F;
    }

    private PortalAudio() { }
}
