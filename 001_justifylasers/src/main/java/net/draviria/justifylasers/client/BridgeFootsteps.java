/*
 * Plays light-bridge footstep sounds on the client for every player in the current client level.
 * Each tick, the step logic measures how far each player moved horizontally and tests a thin slab
 * under their feet for light-bridge collisions. It feeds both to that player's Cadence, which
 * signals a step once per stride. STEPS keeps each player's last position, cadence and step sound.
 * It is cleared when the level changes and pruned of players who have left.
 */
package net.draviria.justifylasers.client;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.draviria.justifylasers.bridge.LightBridgeNetwork;
import net.draviria.justifylasers.registry.ModPortals;
import net.draviria.justifylasers.registry.ModSounds;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

final class BridgeFootsteps {
    private record Step(Vec3 position, Cadence cadence, SoundInstance sound) {}

    /** Distance-based walking accumulator. */
    static final class Cadence {
        private double walked;
        private int cooldown;

        /**
         * walked is capped at one stride, so distance beyond a stride is discarded and long moves
         * give no burst of steps. At 0.3 per tick and stride 1.55, the sums are 0.3, 0.6, 0.9, 1.2
         * and 1.5, then the cap gives 1.55. A step fires, walked returns to 0 and 8 cooldown ticks
         * follow. Leaving support resets walked, while near-zero movement leaves it untouched.
         */
        boolean tick(double distance, boolean supported, boolean sprinting) {
            if (cooldown > 0) cooldown--;
            if (!supported) {
                walked = 0;
                return false;
            }
            if (distance <= 0.002) return false;
            double stride = sprinting ? 1.35 : 1.55;
            walked = Math.min(stride, walked + distance);
            if (walked < stride || cooldown > 0) return false;
            walked -= stride;
            cooldown = sprinting ? 4 : 8;
            return true;
        }
    }

    private final static Map<UUID, Step> STEPS = new HashMap<>();
    private static ClientLevel world;

    static void tick(Minecraft client) {
        if (world != client.level) {
            world = client.level;
            STEPS.clear();
        }
        if (world == null || client.player == null) return;
        // Removes the entries of players the level no longer returns.
        STEPS.keySet().removeIf(id -> world.getPlayerByUUID(id) == null);
        for (Player player : world.players()) {
            Step previous = STEPS.get(player.getUUID());
            Vec3 position = player.position();
            // A player seen for the first time gets distance 0, so no step fires on that tick.
            double distance = previous == null ? 0 : position.subtract(previous.position).horizontalDistance();
            Cadence cadence = previous == null ? new Cadence() : previous.cadence;
            AABB feet = player.getBoundingBox().deflate(0.04, 0, 0.04);
            // The feet box is shrunk 0.04 on each side. The contact slab runs from 0.045 below the
            // feet to 0.005 above, so only a surface directly underfoot counts.
            AABB contact = new AABB(feet.minX, feet.minY - 0.045, feet.minZ, feet.maxX, feet.minY + 0.005, feet.maxZ);
            boolean supported = player.onGround()
                    && !player.isSpectator()
                    && !player.isShiftKeyDown()
                    && !player.isPassenger()
                    && !player.getAbilities().flying
                    && distance < 1.5
                    && !LightBridgeNetwork.collisions(world, contact).isEmpty();
            SoundInstance sound = previous == null ? null : previous.sound;
            // A step plays only when the cadence fires, the volume setting is above zero and the
            // player is within 32 blocks (1024 squared) of the local player.
            if (cadence.tick(distance, supported, player.isSprinting())
                    && ClientSettings.get().soundVolume > 0.0
                    && player.distanceToSqr(client.player) < 1024.0) {
                if (sound != null) {
                    // The player's previous step sound is stopped first, so each player has at
                    // most one step sound playing.
                    client.getSoundManager().stop(sound);
                }
                sound = new SimpleSoundInstance(
                        ModSounds.LIGHT_BRIDGE_STEP != null ? ModSounds.LIGHT_BRIDGE_STEP : ModPortals.BRIDGE_STEP,
                        SoundSource.PLAYERS,
                        (float) ClientSettings.get().soundVolume * 0.6F,
                        1.0F,
                        world.getRandom(),
                        position.x,
                        position.y,
                        position.z);
                client.getSoundManager().play(sound);
            }
            // The entry is refreshed every tick, even without a step, so the next distance is
            // measured from this position.
            STEPS.put(player.getUUID(), new Step(position, cadence, sound));
        }
    }

    private BridgeFootsteps() {}
}
