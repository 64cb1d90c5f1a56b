/*
 * Keeps one looping RECORDS sound for each of up to eight playing, live radios whose positions
 * fall within 24 blocks of the player's bounding box, nearest first. Sounds are kept in a map
 * keyed by entity id and compared each tick against the current nearest set. Radios that leave the
 * set have their sound stopped and removed. A sound the manager no longer reports active after ten
 * checks is replaced. Each Voice tracks its radio through a weak reference and stops itself when
 * the radio is gone, dead or silent.
 */
package net.draviria.justifylasers.loader.neoforge.client;

import java.lang.ref.WeakReference;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import net.draviria.justifylasers.loader.neoforge.entity.RadioEntity;
import net.draviria.justifylasers.loader.neoforge.turret.TurretAudio;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

/// Drives looping radio sounds for the nearest playing radios.
public final class RadioSoundController {

    /**
     * Held weakly so the previous level can still be collected after it is replaced.
     */
    private static WeakReference<Object> world = new WeakReference<>(null);
    private static final Map<Integer, Voice> voices = new HashMap<>();

    private RadioSoundController() {}

    public static void tick(net.minecraft.client.Minecraft client) {
        if (world.get() != client.level) {
            voices.values().forEach(client.getSoundManager()::stop);
            voices.clear();
            world = new WeakReference<>(client.level);
        }
        // Nothing runs until a level, a player and a registered RADIO event exist.
        if (client.level == null || client.player == null || TurretAudio.event(TurretAudio.Cue.RADIO) == null) return;

        List<RadioEntity> candidates = client.level.getEntitiesOfClass(RadioEntity.class,
                client.player.getBoundingBox().inflate(24), radio -> radio.playing() && radio.isAlive());
        candidates.sort(Comparator.comparingDouble(client.player::distanceToSqr));
        // Sorting by squared distance before trimming keeps the eight nearest radios; with twelve
        // candidates, the four farthest are dropped.
        if (candidates.size() > 8) candidates.subList(8, candidates.size()).clear();
        var live = new HashSet<Integer>();
        for (RadioEntity radio : candidates) live.add(radio.getId());
        voices.entrySet().removeIf(entry -> {
            if (live.contains(entry.getKey())) return false;
            client.getSoundManager().stop(entry.getValue());
            return true;
        });
        for (RadioEntity radio : candidates) {
            Voice voice = voices.get(radio.getId());
            if (voice != null) voice.age++;
            // age counts controller ticks that found this radio in range. Only after the eleventh
            // check is an inactive voice stopped and recreated in the same tick.
            if (voice != null && voice.age > 10 && !client.getSoundManager().isActive(voice)) {
                client.getSoundManager().stop(voice);
                voice = null;
            }
            if (voice != null) continue;
            voice = new Voice(radio);
            voices.put(radio.getId(), voice);
            client.getSoundManager().play(voice);
        }
    }

    private static final class Voice extends AbstractTickableSoundInstance {
        private final WeakReference<RadioEntity> owner;
        int age;

        Voice(RadioEntity radio) {
            super(TurretAudio.event(TurretAudio.Cue.RADIO), SoundSource.RECORDS, RandomSource.create());
            this.owner = new WeakReference<>(radio);
            this.looping = true;
            // A zero delay starts the loop at once rather than after a pause.
            this.delay = 0;
            this.volume = 0.65F;
            this.pitch = 1.0F;
            position(radio);
        }

        private void position(RadioEntity radio) {
            x = radio.getX();
            // Lifts the sound 0.2 blocks above the radio's base.
            y = radio.getY() + 0.2D;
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

        /**
         * Lets the manager start this instance even when its computed volume is zero.
         */
        @Override
        public boolean canStartSilent() {
            return true;
        }
    }
}
