/*
 * Plays a quartet song for groups of four nearby turrets and drives each member's dance pose from
 * a shared score. tick rebuilds the valid groups every client tick, keeps at most four song voices
 * keyed by leader id, and advances one eased Motion per turret from its voice's playback clock.
 * opening, seconds and motion let rendering read those values between ticks. All state is static
 * and is dropped when the world changes or reload runs; the score file is read lazily, once until
 * then.
 */
package net.draviria.justifylasers.client;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

import net.draviria.justifylasers.JustifyLasers;
import net.draviria.justifylasers.entity.TurretEntity;
import net.draviria.justifylasers.platform.GameVersion;
import net.draviria.justifylasers.turret.ChorusPlayback;
import net.draviria.justifylasers.turret.TurretAudio;
import net.draviria.justifylasers.turret.TurretPerformance;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

public final class TurretChorusSound {
    /**
     * Held weakly so the cached world does not keep an old level reachable; it is only compared by
     * identity.
     */
    private static WeakReference<Object> world = new WeakReference<>(null);
    private static final Map<Integer, Voice> voices = new HashMap<>();

    private static TurretPerformance.Score score;
    private static boolean scoreLoaded;

    /**
     * Insertion-ordered so the cap at the end of tick evicts the earliest added idle entries
     * first.
     */
    private static final LinkedHashMap<Integer, Motion> motions = new LinkedHashMap<>();

    public static int activeVoices() {
        return voices.size();
    }

    public static long playingVoices() {
        // Counts only voices the sound manager reports active, so it can be lower than
        // activeVoices.
        return voices.values().stream().filter(Minecraft.getInstance().getSoundManager()::isActive).count();
    }

    public static void tick(Minecraft client) {
        if (world.get() != client.level) {
            voices.values().forEach(client.getSoundManager()::stop);
            voices.clear();
            motions.clear();
            world = new WeakReference<>(client.level);
        }
        if (client.level == null || client.player == null || client.isPaused() || TurretAudio.event(TurretAudio.Cue.CHORUS) == null) {
            return;
        }
        // A TreeMap iterates leaders in ascending id order, so when more than four groups qualify
        // the lowest ids get the voices.
        TreeMap<Integer, List<TurretEntity>> groups = new TreeMap<>();
        for (TurretEntity entity : client.level.getEntitiesOfClass(
            TurretEntity.class,
            client.player.getBoundingBox().inflate(40),
            candidate -> candidate.different() && !candidate.disabled() && candidate.chorusLeader() >= 0
        )) {
            groups.computeIfAbsent(entity.chorusLeader(), ignored -> new ArrayList<>(4)).add(entity);
        }
        // A group survives only with exactly four members, the leader among them, and parts 0 to 3
        // each used once; the averaging below divides by 4 on that basis.
        groups.entrySet().removeIf(entry -> entry.getValue().size() != 4
            || entry.getValue().stream().noneMatch(entity -> entity.getId() == entry.getKey())
            || entry.getValue().stream().anyMatch(entity -> entity.chorusPart() < 0 || entity.chorusPart() > 3)
            || entry.getValue().stream().map(TurretEntity::chorusPart).distinct().count() != 4L);
        voices.entrySet().removeIf(entry -> {
            if (groups.containsKey(entry.getKey())) {
                return false;
            }
            client.getSoundManager().stop(entry.getValue());
            return true;
        });
        HashSet<Integer> performing = new HashSet<>();
        loadScore();
        // Muted when either the records or the master slider is at zero.
        boolean muted = client.options.getSoundSourceVolume(SoundSource.RECORDS) == 0.0F
            || client.options.getSoundSourceVolume(SoundSource.MASTER) == 0.0F;
        for (Map.Entry<Integer, List<TurretEntity>> entry : groups.entrySet()) {
            Voice voice = voices.get(entry.getKey());
            // An existing voice is kept unless it was started muted and sound is now on, or
            // clock.tick reports true; while muted the clock is told the sound is active so it
            // keeps advancing. clock.tick is not called for a voice already chosen for
            // replacement.
            if (voice != null
                && (muted
                || !voice.muted)
                && !voice.clock.tick(
                    muted || client.getSoundManager().isActive(voice),
                    durationTicks()
                )) {
                // Keep the current voice while its clock is still running.
            } else if (voice != null || voices.size() < 4) {
                // Reached for a replacement, or for a new group while fewer than four voices
                // exist; any other group gets no voice and no poses this tick.
                if (voice != null) {
                    client.getSoundManager().stop(voice);
                }
                TurretEntity leader = entry.getValue().stream()
                    .filter(candidate -> candidate.getId() == entry.getKey())
                    .findFirst()
                    .orElseThrow();
                voice = new Voice(leader);
                voices.put(entry.getKey(), voice);
                client.getSoundManager().play(voice);
            } else {
                continue;
            }
            voice.muted = muted;
            // Places the voice at the mean of the four turrets, each raised 0.65 blocks.
            double x = 0;
            double y = 0;
            double z = 0;
            for (TurretEntity turret : entry.getValue()) {
                x += turret.getX();
                y += turret.getY() + 0.65;
                z += turret.getZ();
            }
            voice.position(x / 4, y / 4, z / 4);
            for (TurretEntity turret : entry.getValue()) {
                performing.add(turret.getId());
                // Each performer eases 75% of the way toward the score pose for its part at the
                // voice's current age.
                motions.computeIfAbsent(turret.getId(), ignored -> new Motion())
                    .advance(TurretPerformance.pose(score, turret.chorusPart(), voice.clock.age()), 0.75F);
            }
        }
        // Turrets no longer performing ease toward REST at 35% per tick and are dropped once at
        // rest or gone from the level.
        motions.entrySet().removeIf(entry -> {
            if (performing.contains(entry.getKey())) {
                return false;
            }
            entry.getValue().advance(TurretPerformance.Pose.REST, 0.35F);
            return client.level.getEntity(entry.getKey()) == null || entry.getValue().atRest();
        });
        // Evicts the oldest idle entries down to 128; performers are never evicted, so the map can
        // stay above 128.
        while (motions.size() > 128) {
            Optional<Integer> oldest = motions.keySet().stream().filter(id -> !performing.contains(id)).findFirst();
            if (oldest.isEmpty()) {
                break;
            }
            motions.remove(oldest.get());
        }
    }

    private static int durationTicks() {
        loadScore();
        // Falls back to 1976 ticks when the score could not be read.
        return score == null ? 1976 : score.frames();
    }

    private static void loadScore() {
        if (scoreLoaded) {
            return;
        }
        // Set before reading so a missing or broken file is tried and logged once, not every tick,
        // until reload clears the flag.
        scoreLoaded = true;
        // An absent resource throws from orElseThrow and lands in the catch with a null score.
        try (InputStream stream = Minecraft.getInstance().getResourceManager()
            .getResource(GameVersion.id("justify_portal_gun", "sounds/props/turret_quartet.score"))
            .orElseThrow()
            .open()) {
            score = TurretPerformance.Score.read(stream);
        } catch (Exception missing) {
            score = null;
            JustifyLasers.LOGGER.warn("Could not load turret quartet animation", missing);
        }
    }

    public static float opening(TurretEntity entity, float delta) {
        TurretPerformance.Pose pose = motion(entity, delta);
        return (pose.left() + pose.right()) * 0.5F;
    }

    public static double seconds(TurretEntity entity, float delta) {
        Voice voice = voices.get(entity.chorusLeader());
        // Tick age plus the clamped partial tick, in seconds: age 40 at delta 0.5 gives 2.025.
        // Returns -1 when the leader has no voice or the clock age is negative.
        return voice == null || voice.clock.age() < 0
            ? -1.0
            : (voice.clock.age() + Math.max(0, Math.min(1, delta))) / 20.0;
    }

    public static TurretPerformance.Pose motion(TurretEntity entity, float delta) {
        Motion motion = motions.get(entity.getId());
        // Blends last tick's pose toward this tick's by the clamped partial tick; turrets without
        // a Motion read as REST.
        return motion == null ? TurretPerformance.Pose.REST : mix(
            motion.previous,
            motion.current,
            Math.max(0, Math.min(1, delta))
        );
    }

    public static void reload() {
        Minecraft client = Minecraft.getInstance();
        voices.values().forEach(client.getSoundManager()::stop);
        voices.clear();
        motions.clear();
        score = null;
        scoreLoaded = false;
    }

    private static TurretPerformance.Pose mix(TurretPerformance.Pose from, TurretPerformance.Pose to, float value) {
        return new TurretPerformance.Pose(
            lerp(from.left(), to.left(), value),
            lerp(from.right(), to.right(), value),
            lerp(from.bodyYaw(), to.bodyYaw(), value),
            lerp(from.bodyPitch(), to.bodyPitch(), value),
            lerp(from.bodyRoll(), to.bodyRoll(), value),
            lerp(from.leftYaw(), to.leftYaw(), value),
            lerp(from.rightYaw(), to.rightYaw(), value)
        );
    }

    private static float lerp(float from, float to, float value) {
        return from + (to - from) * value;
    }

    private TurretChorusSound() {}

    /**
     * Keeps the poses from the previous and current tick so rendering can interpolate between
     * them.
     */
    private static final class Motion {
        TurretPerformance.Pose previous = TurretPerformance.Pose.REST;
        TurretPerformance.Pose current = previous;

        void advance(TurretPerformance.Pose target, float response) {
            previous = current;
            // Moves a fraction of the remaining way: from 0 toward 1 at 0.75 gives 0.75, then
            // 0.9375.
            current = mix(current, target, response);
        }

        boolean atRest() {
            // Judges the older stored pose: both openings and the sum of absolute angles must be
            // under 0.0001.
            return Math.max(previous.left(), previous.right()) < 0.0001F
                && Math.abs(previous.bodyYaw())
                + Math.abs(previous.bodyPitch())
                + Math.abs(previous.bodyRoll())
                + Math.abs(previous.leftYaw())
                + Math.abs(previous.rightYaw()) < 0.0001F;
        }
    }

    private static final class Voice extends AbstractTickableSoundInstance {
        /**
         * Weak so the sound does not keep the leader entity reachable.
         */
        private final WeakReference<TurretEntity> leader;
        final ChorusPlayback clock = new ChorusPlayback();
        boolean muted;

        Voice(TurretEntity entity) {
            super(TurretAudio.event(TurretAudio.Cue.CHORUS), SoundSource.RECORDS, RandomSource.create());
            this.leader = new WeakReference<>(entity);
            volume = 0.8F;
            pitch = 1;
            looping = false;
            position(entity.getX(), entity.getY() + 0.65, entity.getZ());
        }

        void position(double newX, double newY, double newZ) {
            x = newX;
            y = newY;
            z = newZ;
        }

        @Override
        public void tick() {
            TurretEntity entity = leader.get();
            // Stops once the leader is gone, dead, or no longer names itself as chorus leader.
            if (entity == null || !entity.isAlive() || entity.chorusLeader() != entity.getId()) {
                stop();
            }
        }

        @Override
        public boolean canStartSilent() {
            // Lets the sound manager start the voice even at zero volume, which the muted path in
            // tick relies on.
            return true;
        }
    }
}
