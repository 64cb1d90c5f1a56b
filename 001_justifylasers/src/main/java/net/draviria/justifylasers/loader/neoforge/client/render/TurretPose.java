/*
 * Computes turret model poses and caches one per turret, reused until the tick, partial tick or
 * model setting changes, so the renderer and fire-socket lookups get the same pose object. The
 * voxel branch drives named articulation channels; the realistic branch blends clips from the item
 * mesh. Both models switch to chorus motion while the turret is different(). socket() turns a pose
 * socket into a world position using the same model offset the renderer applies.
 */
package net.draviria.justifylasers.loader.neoforge.client.render;

import java.util.Map;
import java.util.WeakHashMap;

import net.draviria.justifylasers.loader.neoforge.client.ClientSettings;
import net.draviria.justifylasers.loader.neoforge.client.TurretChorusSound;
import net.draviria.justifylasers.loader.neoforge.entity.TurretEntity;
import net.draviria.justifylasers.loader.neoforge.turret.TurretPerformance;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/** Caches one turret pose per tick and partial tick, shared by rendering and fire sockets. */
public final class TurretPose {
    /**
     * Weak keys let a turret's cached state be collected once nothing else refers to the entity.
     */
    private static final Map<TurretEntity, State> states = new WeakHashMap<>();

    private static final class State {
        /**
         * -1 never matches a real tick count, so the first sample always computes a pose.
         */
        int tick = -1;
        int part;
        float delta;
        boolean realistic;
        ItemMeshRig.Pose pose;
        /**
         * -1 marks that no song frame has been seen yet, which disables the fade-out branch in
         * realistic().
         */
        double lastSong = -1, lastSongTick = -1;
        TurretPerformance.Pose music = TurretPerformance.Pose.REST;
    }

    public static void clear() {
        states.clear();
    }

    public static ItemMeshRig.Pose sample(TurretEntity turret, float delta) {
        // These turrets bypass the cache and get the item's transformed pose with no overrides.
        if (turret.wife()) return ResourceItemMeshes.transformedPose(turret.asItemStack(), Map.of());
        boolean realistic = ClientSettings.get().turretModel == ClientSettings.PortalGunModel.REALISTIC;
        State state = states.computeIfAbsent(turret, ignored -> new State());
        if (state.tick == turret.tickCount && state.delta == delta && state.realistic == realistic) return state.pose;
        state.tick = turret.tickCount;
        state.delta = delta;
        state.realistic = realistic;
        state.pose = realistic ? realistic(turret, delta, state) : voxel(turret, delta);
        return state.pose;
    }

    /** Voxel model: aim with a short recoil kick, or the chorus motion while performing. */
    private static ItemMeshRig.Pose voxel(TurretEntity turret, float delta) {
        if (!turret.different()) {
            float open = turret.opening(delta);
            float age = turret.shotAge(delta);
            // Recoil lasts 3 ticks and peaks mid-way: at age 1.5, sin(π/2) = 1 gives
            // recoilStrength × 0.025. It is subtracted from pitch before scaling by opening, so a
            // closed turret shows none.
            float recoil = turret.disabled() || age < 0 || age >= 3 ? 0
                : (float) Math.sin(Math.PI * age / 3.0) * turret.recoilStrength() * 0.025f;
            return ResourceItemMeshes.articulatedPose(turret.asItemStack(), open, Map.of("yaw", turret.aimYaw(delta) * open, "pitch", (turret.aimPitch(delta) - recoil) * open));
        }
        TurretPerformance.Pose p = TurretChorusSound.motion(turret, delta);
        return ResourceItemMeshes.articulatedPose(turret.asItemStack(), 0,
            Map.of("body_yaw", p.bodyYaw(), "body_pitch", p.bodyPitch(), "body_roll", p.bodyRoll(), "left", p.leftYaw(), "right", p.rightYaw()),
            Map.of("left", p.left(), "right", p.right()));
    }

    private static ItemMeshRig.Pose realistic(TurretEntity turret, float delta, State state) {
        ItemStack stack = turret.asItemStack();
        float open = turret.opening(delta);
        // Deploy progress maps opening 0..1 onto the clip from its start to its end.
        ItemMeshRig.Pose model = ResourceItemMeshes.clipPose(stack, "deploy", ResourceItemMeshes.clipDuration(stack, "deploy") * open);
        if (turret.different()) {
            double tick = turret.tickCount + delta, seconds = TurretChorusSound.seconds(turret, delta);
            float recital = 0;
            // Song frames are only taken inside [0, 98.768662) seconds and with a non-negative
            // chorus part; the latest ones are stored so the fade-out can keep using them.
            if (seconds >= 0 && seconds < 98.768662 && turret.chorusPart() >= 0) {
                state.lastSong = seconds; state.lastSongTick = tick; state.part = turret.chorusPart();
                state.music = TurretChorusSound.motion(turret, delta);
                // Weight ramps over the first and last 0.2 s: at 0.1 s it is 0.5, and in the
                // middle it caps at 1.
                recital = (float) Math.min(1, Math.min(seconds * 5, (98.768662 - seconds) * 5));
            } else if (state.lastSongTick >= 0) {
                // After the song, the last stored pose fades out over 6 ticks: 3 ticks later the
                // weight is 0.5, and after 6 it is 0.
                recital = (float) Math.max(0, 1 - (tick - state.lastSongTick) / 6.0);
            }
            if (recital > 0) model = ResourceItemMeshes.blendPose(stack, model, ResourceItemMeshes.turretPerformance(stack, state.music, state.part, state.lastSong), recital);
            return model;
        }
        float age = turret.shotAge(delta);
        if (!turret.disabled() && age >= 0 && age < 5) {
            // Alternates between the two fire clips by shot parity; age is in ticks, so dividing
            // by 20 gives seconds.
            ItemMeshRig.Pose fire = ResourceItemMeshes.clipPose(stack, turret.shots() % 2 == 0 ? "fire" : "fire2", age / 20.0);
            // Blend weight follows sin(π × age / 5), peaking at 2.5 ticks and scaled by opening
            // and recoil strength.
            model = ResourceItemMeshes.blendPose(stack, model, fire, open * turret.recoilStrength() * (float) Math.sin(Math.PI * age / 5.0));
        }
        // Aim is applied last, scaled by opening so a closed turret faces straight ahead.
        return ResourceItemMeshes.aimPose(stack, model, turret.aimYaw(delta) * open, turret.aimPitch(delta) * open);
    }

    public static Vec3 socket(TurretEntity turret, ItemMeshRig.Pose pose, String name, float delta) {
        // A missing socket falls back to a fixed point in model space.
        Vec3 local = pose.socket(name).orElse(new Vec3(0.5, 0.84375, 0.75));
        // The (0.5, 0.6, 0.5) offset matches the one TurretRenderer translates by, so sockets line
        // up with the drawn mesh.
        return turret.physicalFrame(delta).toWorld(local.subtract(0.5, 0.6, 0.5));
    }

    private TurretPose() {
    }
}
