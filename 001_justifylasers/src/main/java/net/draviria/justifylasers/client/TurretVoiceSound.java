/*
 * Plays each nearby turret's spoken line as a positioned sound that follows the turret. tick picks
 * the 32 nearest eligible turrets within 32 blocks, stops voices for turrets that dropped out, and
 * makes a new voice whenever a turret's line or start time changes. Each Voice also stops itself
 * once its turret no longer qualifies.
 */
package net.draviria.justifylasers.client;

import java.lang.ref.WeakReference;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import net.draviria.justifylasers.entity.TurretEntity;
import net.draviria.justifylasers.turret.TurretVoices;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

public final class TurretVoiceSound {
    private static WeakReference<Object> world = new WeakReference<>(null);
    private static final Map<Integer, Voice> voices = new HashMap<>();

    public static int activeVoices() {
        return voices.size();
    }

    public static void tick(Minecraft client) {
        if (world.get() != client.level) {
            clear(client);
            world = new WeakReference<>(client.level);
        }
        if (client.level == null || client.player == null || client.isPaused()) {
            return;
        }
        // Turrets in a chorus are excluded, and different turrets only speak while carried;
        // Voice.tick repeats these checks.
        List<TurretEntity> nearby = client.level.getEntitiesOfClass(
            TurretEntity.class,
            client.player.getBoundingBox().inflate(32),
            turret -> turret.isAlive()
                && turret.voice() >= 0
                && turret.chorusLeader() < 0
                && (!turret.different() || turret.carried())
        );
        nearby.sort(Comparator.comparingDouble(client.player::distanceToSqr));
        if (nearby.size() > 32) {
            nearby.subList(32, nearby.size()).clear();
        }
        HashSet<Integer> live = new HashSet<>();
        for (TurretEntity turret : nearby) {
            live.add(turret.getId());
        }
        voices.entrySet().removeIf(entry -> {
            if (live.contains(entry.getKey())) {
                return false;
            }
            client.getSoundManager().stop(entry.getValue());
            return true;
        });
        for (TurretEntity turret : nearby) {
            Voice existing = voices.get(turret.getId());
            // Same entity, line and start time means the line is already handled, whether it
            // played or not.
            if (existing != null && existing.matches(turret)) {
                continue;
            }
            if (existing != null) {
                client.getSoundManager().stop(existing);
            }
            // Lines without a sound event get no voice.
            if (TurretVoices.event(turret.voice()) == null) {
                continue;
            }
            Voice voice = new Voice(turret);
            // Recorded even when not played, so a line that began too long ago is not reconsidered
            // every tick.
            voices.put(turret.getId(), voice);
            // Only start voices whose line began recently.
            if (client.level.getGameTime() - turret.voiceStarted() < 20L) {
                client.getSoundManager().play(voice);
            }
        }
    }

    public static void reload() {
        clear(Minecraft.getInstance());
    }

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
            volume = 0.7F;
            pitch = 1;
            looping = false;
            position(turret);
        }

        boolean matches(TurretEntity turret) {
            // Entity identity plus the exact line and start tick; a repeated line with a new start
            // tick no longer matches.
            return owner.get() == turret && line == turret.voice() && started == turret.voiceStarted();
        }

        private void position(TurretEntity turret) {
            x = turret.getX();
            y = turret.getY() + 0.65;
            z = turret.getZ();
        }

        @Override
        public void tick() {
            TurretEntity turret = owner.get();
            // Stops when the turret is gone, dead, on another line, in a chorus, or a different
            // turret set down; otherwise it follows the turret each tick.
            if (turret == null
                || !turret.isAlive()
                || !matches(turret)
                || turret.chorusLeader() >= 0
                || turret.different() && !turret.carried()) {
                stop();
                return;
            }
            position(turret);
        }
    }

    private TurretVoiceSound() {}
}
