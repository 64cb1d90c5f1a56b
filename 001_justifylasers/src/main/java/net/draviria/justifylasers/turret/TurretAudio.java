/*
 * Holds the SoundEvent bound to each Cue through bind and plays it at an entity's position.
 */
package net.draviria.justifylasers.turret;

import java.util.EnumMap;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;

public final class TurretAudio {
    public enum Cue {
        DEPLOY,
        SEARCH,
        RETRACT,
        PICKUP,
        TIPPED,
        DISABLED,
        FIRE,
        DRY_FIRE,
        RADIO,
        DIFFERENT,
        CHORUS
    }

    private static final EnumMap<Cue, SoundEvent> EVENTS = new EnumMap<>(Cue.class);

    public static void bind(Cue cue, SoundEvent event) {
        EVENTS.put(cue, event);
    }

    public static SoundEvent event(Cue cue) {
        return EVENTS.get(cue);
    }

    public static void play(Entity origin, Cue cue, float volume) {
        SoundEvent event = event(cue);
        // Does nothing for an unbound cue or on the client. The null player means no listener is
        // left out. Pitch falls between 0.96 and 1.04.
        if (event != null && !origin.level().isClientSide()) {
            origin.level().playSound(null, origin.getX(), origin.getY(), origin.getZ(),
                event, SoundSource.HOSTILE, volume,
                0.96F + origin.level().getRandom().nextFloat() * 0.08F);
        }
    }

    private TurretAudio() {
    }
}
