/*
 * Keeps looping radio music for up to 8 playing radio entities nearest the player, searched within
 * the player's box grown by 24 blocks and keyed by entity id. tick drops every voice on level
 * change, stops voices whose radio left the candidate set, and starts voices for new candidates.
 * Each Voice follows its radio 0.2 blocks above its position. A Voice stops itself once its radio
 * is gone, dead or no longer playing.
 */
package net.draviria.justifylasers.client;

import java.lang.ref.WeakReference;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import net.draviria.justifylasers.entity.RadioEntity;
import net.draviria.justifylasers.turret.TurretAudio;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

/** Owns bounded client allocations for radio music. */
public final class RadioSoundController {
    private static final class Voice
            extends AbstractTickableSoundInstance {
        private final WeakReference<RadioEntity> owner;
        /**
         * Counts controller ticks since this voice was created.
         */
        int age;

        Voice(RadioEntity radio) {
            super(TurretAudio.event(TurretAudio.Cue.RADIO),
                    SoundSource.RECORDS,
                    RandomSource.create());
            owner = new WeakReference<>(radio);
            looping = true;
            delay = 0;
            volume = .65F;
            pitch = 1;
            position(radio);
        }

        private void position(RadioEntity radio) {
            x = radio.getX();
            y = radio.getY() + .2D;
            z = radio.getZ();
        }

        @Override
        public void tick() {
            RadioEntity radio = owner.get();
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

    private static WeakReference<Object> world = new WeakReference<>(null);
    private static final Map<Integer, Voice> voices = new HashMap<>();

    public static void tick(Minecraft client) {
        if (world.get() != client.level) {
            voices.values().forEach(client.getSoundManager()::stop);
            voices.clear();
            world = new WeakReference<>(client.level);
        }
        if (client.level == null || client.player == null
                || TurretAudio.event(TurretAudio.Cue.RADIO) == null) return;
        List<RadioEntity> candidates = client.level.getEntitiesOfClass(
                RadioEntity.class,
                client.player.getBoundingBox().inflate(24),
                r -> r.playing() && r.isAlive());
        // Nearest first, so the cut to 8 below keeps the closest radios.
        candidates.sort(Comparator.comparingDouble(client.player::distanceToSqr));
        if (candidates.size() > 8) {
            candidates.subList(8, candidates.size()).clear();
        }
        var live = new HashSet<Integer>();
        for (RadioEntity radio : candidates) live.add(radio.getId());
        // Voices for radios outside the kept set are stopped and removed before any new voices
        // start.
        voices.entrySet().removeIf(e -> {
            if (live.contains(e.getKey())) return false;
            client.getSoundManager().stop(e.getValue());
            return true;
        });
        for (RadioEntity radio : candidates) {
            Voice voice = voices.get(radio.getId());
            if (voice != null) voice.age++;
            // A new voice gets 10 ticks before being inactive counts as finished. After that, an
            // inactive voice is stopped and replaced; for example, age 11 and inactive restarts
            // the loop.
            if (voice == null || voice.age > 10
                    && !client.getSoundManager().isActive(voice)) {
                if (voice != null) client.getSoundManager().stop(voice);
                voice = new Voice(radio);
                voices.put(radio.getId(), voice);
                client.getSoundManager().play(voice);
            }
        }
    }

    private RadioSoundController() {
    }
}
