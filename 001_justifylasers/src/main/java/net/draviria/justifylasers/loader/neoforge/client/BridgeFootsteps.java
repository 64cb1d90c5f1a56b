/*
 * Plays light-bridge footstep sounds on the client for every player in the current level. Each
 * tick it compares a player's position with the one kept in STEPS from the previous tick. It feeds
 * the horizontal distance to that player's Cadence and plays a sound when a stride completes while
 * the feet touch a bridge collision. STEPS is cleared when the level changes and loses players who
 * have left. Each entry also keeps the last sound, so a new step stops the previous one.
 */
package net.draviria.justifylasers.loader.neoforge.client;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.draviria.justifylasers.loader.neoforge.bridge.LightBridgeNetwork;
import net.draviria.justifylasers.loader.neoforge.registry.ModPortals;
import net.draviria.justifylasers.loader.neoforge.registry.ModSounds;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

final class BridgeFootsteps {
  private static final Map<UUID, Step> STEPS = new HashMap<>();
  private static ClientLevel world;

  private record Step(Vec3 position, Cadence cadence, SoundInstance sound) {}

  /** Distance-driven footfall cadence: one step sound per stride walked. */
  static final class Cadence {
    private double walked;
    private int cooldown;

    /**
     * Returns true when the distance gathered reaches a stride and the cooldown has run out.
     * Example: walking 0.2 per tick with stride 1.55, the eighth tick brings walked to 1.6, which
     * is clamped to 1.55. It then fires, resets walked to 0 and sets the cooldown to 8.
     */
    boolean tick(double horizontalDistance, boolean surfaceContact, boolean sprinting) {
      if (cooldown > 0) cooldown--;
      if (!surfaceContact) {
        // Losing contact resets progress, so after landing a full stride is needed first.
        walked = 0;
        return false;
      }
      if (horizontalDistance <= 0.002) return false;
      double stride = sprinting ? 1.35 : 1.55;
      // Clamping keeps walked at or below one stride, so at most one step fires per tick, even
      // after a long move or while the cooldown waits.
      walked = Math.min(stride, walked + horizontalDistance);
      if (walked < stride || cooldown > 0) return false;
      walked -= stride;
      cooldown = sprinting ? 4 : 8;
      return true;
    }
  }

  static void tick(Minecraft client) {
    if (world != client.level) {
      world = client.level;
      STEPS.clear();
    }
    if (world == null || client.player == null) return;
    // Removing missing players keeps the map from growing as players leave.
    STEPS.keySet().removeIf(id -> world.getPlayerByUUID(id) == null);
    for (Player player : world.players()) {
      Step previous = STEPS.get(player.getUUID());
      Vec3 position = player.position();
      // A player seen for the first time gets distance 0, so no sound plays on that tick.
      double distance = previous == null ? 0.0 : position.subtract(previous.position).horizontalDistance();
      Cadence cadence = previous == null ? new Cadence() : previous.cadence;
      AABB feet = player.getBoundingBox().deflate(0.04, 0.0, 0.04);
      // The contact box is a thin slab from 0.045 below the feet to 0.005 above them, inset 0.04
      // at the sides.
      AABB contact = new AABB(feet.minX, feet.minY - 0.045, feet.minZ, feet.maxX, feet.minY + 0.005, feet.maxZ);
      // distance < 1.5 keeps teleports and other large jumps from counting as walking.
      boolean supported = player.onGround() && !player.isSpectator() && !player.isShiftKeyDown()
          && !player.isPassenger() && !player.getAbilities().flying && distance < 1.5
          && !LightBridgeNetwork.collisions(world, contact).isEmpty();
      SoundInstance sound = previous == null ? null : previous.sound;
      // The cadence ticks even when the sound is muted or the player is farther than 32 blocks, so
      // step timing stays in step.
      if (cadence.tick(distance, supported, player.isSprinting()) && ClientSettings.get().soundVolume > 0.0
          && player.distanceToSqr(client.player) < 32.0 * 32.0) {
        if (sound != null) client.getSoundManager().stop(sound);
        sound = new SimpleSoundInstance(ModSounds.LIGHT_BRIDGE_STEP != null
            ? ModSounds.LIGHT_BRIDGE_STEP : ModPortals.BRIDGE_STEP, SoundSource.PLAYERS,
            (float) ClientSettings.get().soundVolume * 0.60F, 1.0F, world.getRandom(),
            position.x, position.y, position.z);
        client.getSoundManager().play(sound);
      }
      STEPS.put(player.getUUID(), new Step(position, cadence, sound));
    }
  }

  private BridgeFootsteps() {}
}
