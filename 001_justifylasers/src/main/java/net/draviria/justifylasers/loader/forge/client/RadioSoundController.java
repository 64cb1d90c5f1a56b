/*
 * Each client tick, finds alive, playing radio entities in a box reaching 24 blocks around the
 * player and keeps the nearest eight. One looping RECORDS voice is held per radio, keyed by entity
 * id. Voices for radios outside that set are stopped. A voice older than ten ticks that the sound
 * manager no longer reports active is replaced. Everything resets when the client level object
 * changes, and nothing runs while the RADIO cue has no event.
 */
package net.draviria.justifylasers.loader.forge.client;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import net.draviria.justifylasers.loader.forge.entity.RadioEntity;
import net.draviria.justifylasers.loader.forge.turret.TurretAudio;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

/** Plays the radio loop at each nearby playing Radio, limited to the nearest eight. */
public final class RadioSoundController {
    private static WeakReference<Object> world = new WeakReference<>(null);
    /**
     * Entity ids belong to one level, which is why the map is cleared on a level change.
     */
    private static final Map<Integer, Voice> voices = new HashMap<>();

    public static void tick(Minecraft client) {
        if (world.get() != client.level) {
            voices.values().forEach(client.getSoundManager()::stop);
            voices.clear();
            world = new WeakReference<>(client.level);
        }
        if (client.level == null || client.player == null || TurretAudio.event(TurretAudio.Cue.RADIO) == null) {
            return;
        }

        // The box grows by 24 in every direction, so corners reach farther than 24 blocks; only
        // the count limit of eight applies after this.
        List<RadioEntity> candidates = client.level.getEntitiesOfClass(
                RadioEntity.class,
                client.player.getBoundingBox().inflate(24.0),
                radio -> radio.playing() && radio.isAlive());
        candidates.sort(java.util.Comparator.comparingDouble(client.player::distanceToSqr));
        if (candidates.size() > 8) {
            candidates.subList(8, candidates.size()).clear();
        }

        HashSet<Integer> live = new HashSet<>();
        for (RadioEntity radio : candidates) live.add(radio.getId());
        voices.entrySet().removeIf(entry -> {
            if (live.contains(entry.getKey())) return false;
            client.getSoundManager().stop(entry.getValue());
            return true;
        });
        for (RadioEntity radio : candidates) {
            Voice voice = voices.get(radio.getId());
            // age counts controller ticks while the radio stays in the set. Waiting past 10 gives
            // a new voice time to start before an inactive report replaces it.
            if (voice != null) voice.age++;
            if (voice != null && (voice.age > 10 && !client.getSoundManager().isActive(voice))) {
                client.getSoundManager().stop(voice);
                voice = null;
            }
            if (voice == null) {
                voice = new Voice(radio);
                voices.put(radio.getId(), voice);
                client.getSoundManager().play(voice);
            }
        }
    }

    private static final class Voice extends AbstractTickableSoundInstance {
        private final WeakReference<RadioEntity> owner;
        int age;

        Voice(RadioEntity radio) {
            super(TurretAudio.event(TurretAudio.Cue.RADIO), SoundSource.RECORDS, RandomSource.create());
            owner = new WeakReference<>(radio);
            looping = true;
            delay = 0;
            volume = 0.65F;
            pitch = 1.0F;
            position(radio);
        }

        private void position(RadioEntity radio) {
            x = radio.getX();
            // The sound is placed 0.2 above the entity's origin.
            y = radio.getY() + 0.2D;
            z = radio.getZ();
        }

        @Override
        public void tick() {
            RadioEntity radio = owner.get();
            // The voice stops itself when the radio is gone, dead or no longer playing. The
            // controller then drops its entry on a later tick, since that radio fails the
            // candidate filter.
            if (radio == null || !radio.isAlive() || !radio.playing()) {
                stop();
                return;
            }
            position(radio);
        }

        @Override
        public boolean canStartSilent() {
            return true;
        }
    }

    private RadioSoundController() {}
}
