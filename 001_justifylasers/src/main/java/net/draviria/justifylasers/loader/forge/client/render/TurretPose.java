/*
 * Picks and caches the mesh pose of each turret entity for the current frame. sample() returns the
 * stored pose when the tick, partial tick and model setting match its last call. Otherwise it
 * rebuilds the pose through voxel() or realistic(). Per-turret State sits in a WeakHashMap keyed
 * by the entity. realistic() also records the last song position there, so a performance can fade
 * out after the song stops. socket() maps a named socket of a pose into world coordinates.
 */
package net.draviria.justifylasers.loader.forge.client.render;

import java.util.Map;
import java.util.WeakHashMap;

import net.draviria.justifylasers.loader.forge.client.ClientSettings;
import net.draviria.justifylasers.loader.forge.client.TurretChorusSound;
import net.draviria.justifylasers.loader.forge.entity.TurretEntity;
import net.draviria.justifylasers.loader.forge.turret.TurretPerformance;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/** Computes turret mesh poses and caches them per tick and partial tick. */
public final class TurretPose {
  /**
   * A tick of -1 never matches a tickCount, so the first sample always rebuilds; lastSongTick -1
   * means no song has been seen yet.
   */
  private static final class State {
    int tick = -1;
    int part;
    float delta;
    boolean realistic;
    ItemMeshRig.Pose pose;
    double lastSong = -1;
    double lastSongTick = -1;
    TurretPerformance.Pose music = TurretPerformance.Pose.REST;
  }

  private static final Map<TurretEntity, State> states = new WeakHashMap<>();

  /**
   * Drops every cached pose and song memory at once.
   */
  public static void clear() {
    states.clear();
  }

  public static ItemMeshRig.Pose sample(final TurretEntity turret, final float delta) {
    // When wife() is true, the pose is built with an empty transform map and nothing is cached.
    if (turret.wife()) return ResourceItemMeshes.transformedPose(turret.asItemStack(), Map.of());
    final boolean realistic =
        ClientSettings.get().turretModel == ClientSettings.PortalGunModel.REALISTIC;
    final State state = states.computeIfAbsent(turret, ignored -> new State());
    // Floats are compared exactly, so a new partial tick within the same tick rebuilds, and so
    // does switching the model setting.
    if (state.tick == turret.tickCount && state.delta == delta && state.realistic == realistic) {
      return state.pose;
    }
    state.tick = turret.tickCount;
    state.delta = delta;
    state.realistic = realistic;
    state.pose = realistic ? realistic(turret, delta, state) : voxel(turret, delta);
    return state.pose;
  }

  private static ItemMeshRig.Pose voxel(final TurretEntity turret, final float delta) {
    if (!turret.different()) {
      final float open = turret.opening(delta);
      final float age = turret.shotAge(delta);
      // Recoil is a sine bump over 3 ticks: at age 1.5, sin(π/2) = 1 gives recoilStrength × 0.025.
      // It is subtracted from pitch and then scaled by open, like the yaw.
      final float recoil =
          !turret.disabled() && age >= 0 && age < 3
              ? (float) Math.sin(Math.PI * age / 3d) * turret.recoilStrength() * .025f
              : 0;
      return ResourceItemMeshes.articulatedPose(
          turret.asItemStack(),
          open,
          Map.of(
              "yaw", turret.aimYaw(delta) * open,
              "pitch", (turret.aimPitch(delta) - recoil) * open));
    }
    // For different() turrets, opening is passed as 0 and the pose comes from chorus motion angles
    // plus left and right amounts.
    final var music = TurretChorusSound.motion(turret, delta);
    return ResourceItemMeshes.articulatedPose(
        turret.asItemStack(),
        0,
        Map.of(
            "body_yaw", music.bodyYaw(),
            "body_pitch", music.bodyPitch(),
            "body_roll", music.bodyRoll(),
            "left", music.leftYaw(),
            "right", music.rightYaw()),
        Map.of("left", music.left(), "right", music.right()));
  }

  private static ItemMeshRig.Pose realistic(
      final TurretEntity turret, final float delta, final State state) {
    final var stack = turret.asItemStack();
    final float open = turret.opening(delta);
    // The deploy clip is sampled at duration × open: open 0 is the first frame, and open 1 the
    // end.
    var pose =
        ResourceItemMeshes.clipPose(
            stack, "deploy",
            ResourceItemMeshes.clipDuration(stack, "deploy") * open);
    if (turret.different()) {
      final double tick = turret.tickCount + delta;
      final double song = TurretChorusSound.seconds(turret, delta);
      final float envelope;
      // 98.768662 is the song length in seconds; fade in and out over 0.2 s.
      if (song >= 0 && song < 98.768662
          && turret.chorusPart() >= 0) {
        state.lastSong = song;
        state.lastSongTick = tick;
        state.part = turret.chorusPart();
        state.music = TurretChorusSound.motion(turret, delta);
        // Example: song 0.1 s gives 0.5, song 50 s gives 1, and song 98.7 s gives about 0.34.
        envelope =
            (float)
                Math.min(
                    1, Math.min(song * 5, (98.768662 - song) * 5));
      } else if (state.lastSongTick >= 0) {
        // After the song ends, the last stored music, part and song time stay frozen and fade out
        // over 6 ticks: 3 ticks later the weight is 0.5.
        envelope = (float) Math.max(0, 1 - (tick - state.lastSongTick) / 6);
      } else {
        // No song seen yet leaves the deploy pose unchanged.
        envelope = 0;
      }
      if (envelope > 0) {
        pose =
            ResourceItemMeshes.blendPose(
                stack,
                pose,
                ResourceItemMeshes.turretPerformance(
                    stack, state.music, state.part, state.lastSong),
                envelope);
      }
      // Performing turrets return here, with no recoil or aim applied.
      return pose;
    }
    final float age = turret.shotAge(delta);
    // Recoil lasts 5 ticks and alternates the "fire" and "fire2" clips by the parity of shots. age
    // / 20 turns ticks into clip seconds. The weight peaks at age 2.5 with open × recoilStrength.
    if (!turret.disabled() && age >= 0 && age < 5) {
      final var recoil =
          ResourceItemMeshes.clipPose(
              stack, turret.shots() % 2 == 0 ? "fire" : "fire2", age / 20d);
      pose =
          ResourceItemMeshes.blendPose(
              stack, pose, recoil,
              open * turret.recoilStrength() * (float)Math.sin(Math.PI * age / 5));
    }
    // Aim is applied last and scaled by open, so a closed turret does not aim.
    return ResourceItemMeshes.aimPose(
        stack, pose, turret.aimYaw(delta) * open, turret.aimPitch(delta) * open);
  }

  /** Physics-body-local socket to turret-entity world coordinates. */
  public static Vec3 socket(
      final TurretEntity t, final ItemMeshRig.Pose pose, final String name, final float delta) {
    // A missing socket falls back to a fixed point. The pivot subtracted next matches the offset
    // TurretRenderer applies before drawing the mesh.
    final var axisAligned = pose.socket(name).orElse(new Vec3(.5d, 27d / 32d, .75d));
    return t.physicalFrame(delta)
        .toWorld(axisAligned.subtract(.5d, 19.2d / 32d, .5d));
  }

  private TurretPose() {}
}
