/*
 * Maps each turret cue to a sound event registered through bind, and plays the bound sound at an
 * entity's position. An unbound cue is silent, and play does nothing on the client side.
 */
package net.draviria.justifylasers.loader.neoforge.turret;

import java.util.EnumMap;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;

/** Binds turret sound cues to sound events and plays them server-side. */
public final class TurretAudio {
    public enum Cue {DEPLOY, SEARCH, RETRACT, PICKUP, TIPPED, DISABLED, FIRE, DRY_FIRE, RADIO, DIFFERENT, CHORUS}

    private static final EnumMap<Cue, SoundEvent> EVENTS = new EnumMap<>(Cue.class);

    public static void bind(Cue cue, SoundEvent event) {
        EVENTS.put(cue, event);
    }

    public static SoundEvent event(Cue cue) {
        return EVENTS.get(cue);
    }

    public static void play(Entity e, Cue cue, float volume) {
        SoundEvent sound = event(cue);
        if (sound != null && !e.level().isClientSide()) {
            // Pitch varies randomly between 0.96 and 1.04.
            e.level().playSound(null, e.getX(), e.getY(), e.getZ(), sound, SoundSource.HOSTILE, volume, 0.96f + e.level().getRandom().nextFloat() * 0.08f);
        }
    }

    private TurretAudio() {
    }
}
