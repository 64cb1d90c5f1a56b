/*
 * Plays one shared chorus sound for each group of four nearby turrets and drives each member's
 * animation pose from a score file. Each client tick, tick groups eligible turrets within 40
 * blocks by their chorusLeader id. It keeps only complete groups in which the leader is present
 * and parts 0 to 3 each appear once. It then starts, restarts or stops Voice instances keyed by
 * leader id. Each voice's clock age is fed to TurretPerformance.pose, and the result is eased into
 * per-turret Motion entries that renderers read back through motion, opening and seconds using a
 * partial-tick delta. All state is static and is reset when the client level changes or reload is
 * called.
 */
package net.draviria.justifylasers.loader.neoforge.client;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.draviria.justifylasers.loader.neoforge.JustifyLasers;
import net.draviria.justifylasers.loader.neoforge.entity.TurretEntity;
import net.draviria.justifylasers.loader.neoforge.platform.GameVersion;
import net.draviria.justifylasers.loader.neoforge.turret.ChorusPlayback;
import net.draviria.justifylasers.loader.neoforge.turret.TurretAudio;
import net.draviria.justifylasers.loader.neoforge.turret.TurretPerformance;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

@SuppressWarnings("null")
public final class TurretChorusSound {
    /**
     * Compared by identity with client.level to detect a level change; held weakly so a discarded
     * level is not kept reachable from here.
     */
    private static WeakReference<Object> world = new WeakReference<>(null);
    /**
     * Live chorus voices keyed by the leader turret's entity id; new entries are refused once four
     * exist.
     */
    private static final Map<Integer, Voice> voices = new HashMap<>();
    /**
     * Stays null when the score resource could not be read, and durationTicks and the pose lookup
     * then work without it.
     */
    private static TurretPerformance.Score score;
    /**
     * Set before the first read attempt, so a failed load is tried and logged only once until
     * reload clears it.
     */
    private static boolean scoreLoaded;
    /**
     * Eased poses keyed by turret entity id; insertion order lets the trimming loop at the end of
     * tick drop the oldest idle entries first.
     */
    private static final LinkedHashMap<Integer, Motion> motions = new LinkedHashMap<>();

    public static int activeVoices() {
        return voices.size();
    }

    public static long playingVoices() {
        // Counts only voices the sound manager reports as active, so it can be lower than
        // activeVoices when a voice has finished or has not started yet.
        return voices.values().stream().filter(Minecraft.getInstance().getSoundManager()::isActive).count();
    }

    public static void tick(Minecraft client) {
        // Entity ids from the old level no longer identify the same turrets, so every voice and
        // motion is discarded. This also runs when the new level is null, which stops the chorus
        // on leaving a world.
        if (world.get() != client.level) {
            voices.values().forEach(client.getSoundManager()::stop);
            voices.clear();
            motions.clear();
            world = new WeakReference<>(client.level);
        }
        // When the chorus cue is unregistered, tick returns before any easing, so existing motions
        // stay frozen until the cue returns or state is cleared.
        if (client.level == null || client.player == null || client.isPaused() || TurretAudio.event(TurretAudio.Cue.CHORUS) == null) return;
        var groups = new TreeMap<Integer, List<TurretEntity>>();
        for (var turret : client.level.getEntitiesOfClass(TurretEntity.class, client.player.getBoundingBox().inflate(40),
                turret -> turret.different() && !turret.disabled() && turret.chorusLeader() >= 0)) {
            groups.computeIfAbsent(turret.chorusLeader(), ignored -> new ArrayList<>(4)).add(turret);
        }
        // Rejects incomplete groups. For example, four turrets with parts 0, 1, 2, 2 fail the
        // distinct count of 3, and a five-turret group fails the size check.
        groups.entrySet().removeIf(group -> group.getValue().size() != 4
                || group.getValue().stream().noneMatch(turret -> turret.getId() == group.getKey())
                || group.getValue().stream().anyMatch(turret -> turret.chorusPart() < 0 || turret.chorusPart() > 3)
                || group.getValue().stream().map(TurretEntity::chorusPart).distinct().count() != 4);
        // Voices whose group dissolved this tick are stopped before the map entry is dropped.
        voices.entrySet().removeIf(active -> {
            if (groups.containsKey(active.getKey())) return false;
            client.getSoundManager().stop(active.getValue());
            return true;
        });
        var performing = new HashSet<Integer>();
        loadScore();
        // Muted when either the record or the master volume is exactly zero.
        boolean muted = client.options.getSoundSourceVolume(SoundSource.RECORDS) == 0 || client.options.getSoundSourceVolume(SoundSource.MASTER) == 0;
        for (var entry : groups.entrySet()) {
            var voice = voices.get(entry.getKey());
            // Restart the voice when it is new, just unmuted, or its playback clock has run out
            if (voice == null || !muted && voice.muted
                    || voice.clock.tick(muted || client.getSoundManager().isActive(voice), durationTicks())) {
                // The four-voice cap only blocks creating voices for new groups; existing groups
                // may still restart past it.
                if (voice == null && voices.size() >= 4) continue;
                if (voice != null) client.getSoundManager().stop(voice);
                // The group filter above guarantees the leader is in the list, so orElseThrow does
                // not fire here.
                var leader = entry.getValue().stream().filter(turret -> turret.getId() == entry.getKey()).findFirst().orElseThrow();
                voice = new Voice(leader);
                voices.put(entry.getKey(), voice);
                client.getSoundManager().play(voice);
            }
            // Remembering the muted state makes a later unmute meet the !muted && voice.muted
            // restart condition.
            voice.muted = muted;
            // Sound position is the mean of the four turrets, raised .65 like the Voice
            // constructor; dividing by 4 holds because every surviving group has exactly four
            // members.
            double x = 0, y = 0, z = 0;
            for (var turret : entry.getValue()) {
                x += turret.getX();
                y += turret.getY() + .65;
                z += turret.getZ();
            }
            voice.position(x / 4, y / 4, z / 4);
            for (var turret : entry.getValue()) {
                performing.add(turret.getId());
                // Each tick moves the current pose 75% of the way to the scored pose; a value
                // going from 0 toward 1 reads .75, then .9375.
                motions.computeIfAbsent(turret.getId(), ignored -> new Motion())
                        .advance(TurretPerformance.pose(score, turret.chorusPart(), voice.clock.age()), .75f);
            }
        }
        // Turrets no longer performing ease toward REST at 35% per tick. They are dropped once
        // their entity is gone from the level or atRest holds.
        motions.entrySet().removeIf(motion -> {
            if (performing.contains(motion.getKey())) return false;
            motion.getValue().advance(TurretPerformance.Pose.REST, .35f);
            return client.level.getEntity(motion.getKey()) == null || motion.getValue().atRest();
        });
        // Caps motions at 128 by evicting the earliest-inserted idle ids; if every remaining entry
        // is performing, the loop stops above the cap.
        while (motions.size() > 128) {
            var candidate = motions.keySet().stream().filter(id -> !performing.contains(id)).findFirst();
            if (candidate.isEmpty()) break;
            motions.remove(candidate.get());
        }
    }

    private static int durationTicks() {
        loadScore();
        // Playback length in ticks comes from the score's frame count, falling back to 1976 when
        // no score loaded.
        return score == null ? 1976 : score.frames();
    }

    private static void loadScore() {
        if (scoreLoaded) return;
        scoreLoaded = true;
        // A missing resource makes orElseThrow throw inside the try, so it lands in the same catch
        // as a read failure.
        try (var stream = Minecraft.getInstance().getResourceManager()
                .getResource(GameVersion.id("justify_portal_gun", "sounds/props/turret_quartet.score")).orElseThrow().open()) {
            score = TurretPerformance.Score.read(stream);
        } catch (Exception failed) {
            score = null;
            JustifyLasers.LOGGER.warn("Could not load turret quartet animation", failed);
        }
    }

    public static float opening(TurretEntity turret, float delta) {
        var pose = motion(turret, delta);
        // Opening amount is the mean of the left and right values of the interpolated pose.
        return (pose.left() + pose.right()) * .5f;
    }

    public static double seconds(TurretEntity turret, float delta) {
        var voice = voices.get(turret.chorusLeader());
        // Converts clock age in ticks plus the clamped partial tick to seconds at 20 ticks per
        // second; age 40 with delta .5 gives 2.025. Returns -1 when the turret's leader has no
        // voice or the age is negative.
        return voice == null || voice.clock.age() < 0 ? -1 : (voice.clock.age() + Math.max(0, Math.min(1, delta))) / 20.0;
    }

    public static TurretPerformance.Pose motion(TurretEntity turret, float delta) {
        var motion = motions.get(turret.getId());
        // Interpolates between the last two eased poses with the clamped delta; turrets without an
        // entry read as REST.
        return motion == null ? TurretPerformance.Pose.REST : mix(motion.previous, motion.current, Math.max(0, Math.min(1, delta)));
    }

    /**
     * Clears every voice and motion and forces the score to be read again on the next tick or
     * duration query.
     */
    public static void reload() {
        var client = Minecraft.getInstance();
        voices.values().forEach(client.getSoundManager()::stop);
        voices.clear();
        motions.clear();
        score = null;
        scoreLoaded = false;
    }

    private static TurretPerformance.Pose mix(TurretPerformance.Pose a, TurretPerformance.Pose b, float t) {
        return new TurretPerformance.Pose(lerp(a.left(), b.left(), t), lerp(a.right(), b.right(), t),
                lerp(a.bodyYaw(), b.bodyYaw(), t), lerp(a.bodyPitch(), b.bodyPitch(), t), lerp(a.bodyRoll(), b.bodyRoll(), t),
                lerp(a.leftYaw(), b.leftYaw(), t), lerp(a.rightYaw(), b.rightYaw(), t));
    }

    private static float lerp(float a, float b, float t) { return a + (b - a) * t; }

    /**
     * Holds the last two eased poses per turret so renderers can interpolate between ticks.
     */
    private static final class Motion {
        TurretPerformance.Pose previous = TurretPerformance.Pose.REST;
        TurretPerformance.Pose current = previous;

        void advance(TurretPerformance.Pose target, float mix) {
            previous = current;
            current = TurretChorusSound.mix(current, target, mix);
        }

        /**
         * Tests the previous pose, with a tolerance of .0001 on both opening and combined absolute
         * rotations.
         */
        boolean atRest() {
            return Math.max(previous.left(), previous.right()) < .0001f
                    && Math.abs(previous.bodyYaw()) + Math.abs(previous.bodyPitch()) + Math.abs(previous.bodyRoll())
                            + Math.abs(previous.leftYaw()) + Math.abs(previous.rightYaw()) < .0001f;
        }
    }

    /**
     * Non-looping chorus sound whose position tick moves to the group centre; it is bound weakly
     * to the leader turret.
     */
    private static final class Voice extends AbstractTickableSoundInstance {
        private final WeakReference<TurretEntity> leader;
        final ChorusPlayback clock = new ChorusPlayback();
        boolean muted;

        Voice(TurretEntity turret) {
            super(TurretAudio.event(TurretAudio.Cue.CHORUS), SoundSource.RECORDS, RandomSource.create());
            leader = new WeakReference<>(turret);
            volume = .8f;
            pitch = 1;
            looping = false;
            position(turret.getX(), turret.getY() + .65, turret.getZ());
        }

        void position(double x, double y, double z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }

        @Override
        public void tick() {
            var turret = leader.get();
            // Stops itself once the leader is unloaded, dead or no longer its own chorus leader,
            // independent of the outer group checks.
            if (turret == null || !turret.isAlive() || turret.chorusLeader() != turret.getId()) stop();
        }

        /**
         * Allows the sound to start even when its volume would be zero, so the clock and voice
         * persist while muted.
         */
        @Override public boolean canStartSilent() { return true; }
    }

    private TurretChorusSound() {}
}
