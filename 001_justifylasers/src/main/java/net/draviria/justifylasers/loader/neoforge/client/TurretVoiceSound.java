/*
 * Plays spoken lines for the 32 nearest turrets within 32 blocks that have a voice line and are
 * not in a chorus. Turrets flagged different qualify only while carried. Each tick rebuilds that
 * list, stops voices for turrets that dropped out, and replaces a voice when its turret's line or
 * start time changed. A new voice is played only if its line began less than 20 game ticks ago, so
 * a line already in progress is recorded without being heard. Each voice follows its turret and
 * stops itself when the same eligibility tests fail.
 */
package net.draviria.justifylasers.loader.neoforge.client;

import java.lang.ref.WeakReference;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import net.draviria.justifylasers.loader.neoforge.entity.TurretEntity;
import net.draviria.justifylasers.loader.neoforge.turret.TurretVoices;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

@SuppressWarnings("null")
public final class TurretVoiceSound {
    private static WeakReference<Object> world = new WeakReference<>(null);
    private static final Map<Integer, Voice> voices = new HashMap<>();

    public static int activeVoices() { return voices.size(); }

    public static void tick(Minecraft client) {
        if (world.get() != client.level) {
            clear(client);
            world = new WeakReference<>(client.level);
        }
        if (client.level == null || client.player == null || client.isPaused()) return;
        var nearby = client.level.getEntitiesOfClass(TurretEntity.class, client.player.getBoundingBox().inflate(32),
                turret -> turret.isAlive() && turret.voice() >= 0 && turret.chorusLeader() < 0
                        && (!turret.different() || turret.carried()));
        nearby.sort(Comparator.comparingDouble(client.player::distanceToSqr));
        // Sorting by squared distance first means this keeps the 32 closest turrets.
        if (nearby.size() > 32) nearby.subList(32, nearby.size()).clear();
        var live = new HashSet<Integer>();
        for (var turret : nearby) live.add(turret.getId());
        voices.entrySet().removeIf(active -> {
            if (live.contains(active.getKey())) return false;
            client.getSoundManager().stop(active.getValue());
            return true;
        });
        for (var turret : nearby) {
            var old = voices.get(turret.getId());
            // A voice is reused only while it belongs to the same entity, line id and start tick.
            if (old != null && old.matches(turret)) continue;
            if (old != null) client.getSoundManager().stop(old);
            if (TurretVoices.event(turret.voice()) == null) continue;
            var voice = new Voice(turret);
            voices.put(turret.getId(), voice);
            // With game time 1000, a line started at 985 plays (15 < 20), while one started at 970
            // is stored but silent, so it is not retried on later ticks.
            if (client.level.getGameTime() - turret.voiceStarted() < 20) client.getSoundManager().play(voice);
        }
    }

    public static void reload() { clear(Minecraft.getInstance()); }

    private static void clear(Minecraft client) {
        voices.values().forEach(client.getSoundManager()::stop);
        voices.clear();
    }

    private static final class Voice extends AbstractTickableSoundInstance {
        private final WeakReference<TurretEntity> owner;
        private final int line;
        private final long started;

        Voice(TurretEntity turret) {
            super(TurretVoices.event(turret.voice()), SoundSource.HOSTILE, RandomSource.create());
            owner = new WeakReference<>(turret);
            line = turret.voice();
            started = turret.voiceStarted();
            volume = .7f;
            pitch = 1;
            looping = false;
            position(turret);
        }

        boolean matches(TurretEntity turret) {
            // Compares the owner by identity, so a different entity instance with the same line
            // does not match.
            return owner.get() == turret && line == turret.voice() && started == turret.voiceStarted();
        }

        private void position(TurretEntity turret) {
            x = turret.getX();
            y = turret.getY() + .65;
            z = turret.getZ();
        }

        @Override
        public void tick() {
            var turret = owner.get();
            // Repeats the eligibility filter from tick every sound tick, so the voice stops as
            // soon as its turret joins a chorus or is set down while different.
            if (turret == null || !turret.isAlive() || !matches(turret) || turret.chorusLeader() >= 0
                    || (turret.different() && !turret.carried())) stop();
            else position(turret);
        }
    }

    private TurretVoiceSound() {}
}
