/*
 * Works out the animated pose for each turret entity and caches it per frame. sample() keeps one
 * State per turret and returns the stored pose when the tick, partial tick and model setting all
 * match. Otherwise it rebuilds the pose through voxel() or realistic(). Both branches handle
 * ordinary aiming with recoil, plus a chorus performance mode when different() is set. In
 * realistic mode, State also remembers the last song frame so the performance can fade out after
 * the song stops. socket() turns a named point on a pose into world space.
 */
package net.draviria.justifylasers.client.render;

import java.util.Map;
import java.util.WeakHashMap;

import net.draviria.justifylasers.client.ClientSettings;
import net.draviria.justifylasers.client.TurretChorusSound;
import net.draviria.justifylasers.entity.TurretEntity;
import net.draviria.justifylasers.turret.TurretPerformance;
import net.minecraft.world.phys.Vec3;

public final class TurretPose {
    /**
     * Weak keys let an entry go once nothing else holds the turret; clear() empties it outright.
     */
    private static final Map<TurretEntity, State> states = new WeakHashMap<>();

    public static void clear() { states.clear(); }

    public static ItemMeshRig.Pose sample(TurretEntity turret, float delta) {
        // When wife() is set, the pose is built with no overrides and skips the per-frame cache.
        if (turret.wife()) return ResourceItemMeshes.transformedPose(turret.asItemStack(), Map.of());
        boolean realistic = ClientSettings.get().turretModel == ClientSettings.PortalGunModel.REALISTIC;
        var state = states.computeIfAbsent(turret, state2 -> new State());
        // Repeated calls in one frame return the cached pose, and changing the model setting
        // forces a rebuild.
        if (state.tick == turret.tickCount && state.delta == delta && state.realistic == realistic) return state.pose;
        state.tick = turret.tickCount;
        state.delta = delta;
        state.realistic = realistic;
        state.pose = realistic ? realistic(turret, delta, state) : voxel(turret, delta);
        return state.pose;
    }

    private static ItemMeshRig.Pose voxel(TurretEntity turret, float delta) {
        if (!turret.different()) {
            float opening = turret.opening(delta);
            float age = turret.shotAge(delta);
            // Recoil is a half-sine over 3 ticks. For example, age 1.5 with strength 2 gives
            // sin(π/2)·2·0.025 = 0.05 subtracted from pitch. Recoil is 0 when the turret is
            // disabled or the age is outside [0, 3).
            float recoil = turret.disabled() || age < 0 || age >= 3 ? 0
                    : (float) Math.sin(Math.PI * age / 3.0) * turret.recoilStrength() * 0.025f;
            // Multiplying by opening pulls the aim back to neutral as the turret closes.
            return ResourceItemMeshes.articulatedPose(turret.asItemStack(), opening, Map.of(
                    "yaw", turret.aimYaw(delta) * opening,
                    "pitch", (turret.aimPitch(delta) - recoil) * opening));
        }
        // Performance mode keeps opening at 0 and takes body angles, wing yaws and open amounts
        // straight from the chorus motion.
        var performance = TurretChorusSound.motion(turret, delta);
        return ResourceItemMeshes.articulatedPose(turret.asItemStack(), 0,
            Map.of(
                "body_yaw", performance.bodyYaw(),
                "body_pitch", performance.bodyPitch(),
                "body_roll", performance.bodyRoll(),
                "left", performance.leftYaw(),
                "right", performance.rightYaw()),
            Map.of(
                "left", performance.left(),
                "right", performance.right()));
    }

    private static ItemMeshRig.Pose realistic(TurretEntity turret, float delta, State state) {
        var stack = turret.asItemStack();
        float opening = turret.opening(delta);
        var duration = ResourceItemMeshes.clipDuration(stack, "deploy");
        // Opening sets how far along the deploy clip to sample; for example, opening 0.5 with a
        // 1.2 s clip samples at 0.6 s.
        var pose = ResourceItemMeshes.clipPose(stack, "deploy", duration * opening);
        if (turret.different()) {
            double tick = turret.tickCount + delta;
            double song = TurretChorusSound.seconds(turret, delta);
            float performance = 0;
            if (song >= 0 && song < 98.768662 && turret.chorusPart() >= 0) {
                state.lastSong = song;
                state.lastSongTick = tick;
                state.part = turret.chorusPart();
                state.music = TurretChorusSound.motion(turret, delta);
                // Fade in over the first and out over the last 0.2 s of the song.
                performance = (float) Math.min(1, Math.min(song * 5, (98.768662 - song) * 5));
            } else if (state.lastSongTick >= 0) {
                // Fade out over 6 ticks after the song stops.
                performance = (float) Math.max(0, 1 - (tick - state.lastSongTick) / 6.0);
            }
            // During fade-out, the stored music pose, part and song time are reused, so the
            // performance freezes at its last frame while its weight drops to zero.
            if (performance > 0) pose = ResourceItemMeshes.blendPose(stack, pose,
                ResourceItemMeshes.turretPerformance(stack, state.music, state.part, state.lastSong), performance);
        } else {
            float age = turret.shotAge(delta);
            if (!turret.disabled() && age >= 0 && age < 5) {
                // Even shot counts use the fire clip and odd counts use fire2. Age in ticks is
                // divided by 20 to give clip seconds, and the blend weight is a half-sine over 5
                // ticks scaled by opening and recoil strength.
                var recoil = ResourceItemMeshes.clipPose(stack, (turret.shots() % 2 == 0 ? "fire" : "fire2"), age / 20.0);
                pose = ResourceItemMeshes.blendPose(stack, pose, recoil, opening * turret.recoilStrength() * (float) Math.sin(Math.PI * age / 5));
            }
            pose = ResourceItemMeshes.aimPose(stack, pose, turret.aimYaw(delta) * opening, turret.aimPitch(delta) * opening);
        }
        return pose;
    }

    public static Vec3 socket(TurretEntity turret, ItemMeshRig.Pose pose, String name, float delta) {
        // If the pose lacks the socket, a fixed fallback point is used. Subtracting (0.5, 0.6,
        // 0.5) matches the model offset TurretRenderer applies before orientation.
        var local = pose.socket(name).orElse(new Vec3(0.5, 0.84375, 0.75));
        return turret.physicalFrame(delta).toWorld(local.subtract(0.5, 0.6, 0.5));
    }

    private static final class State {
        /**
         * Starts at -1 so the first sample() never matches the cache.
         */
        int tick = -1;
        int part;
        float delta;
        boolean realistic;
        ItemMeshRig.Pose pose;
        double lastSong = -1;
        double lastSongTick = -1;
        TurretPerformance.Pose music = TurretPerformance.Pose.REST;
    }

    private TurretPose() {}
}
