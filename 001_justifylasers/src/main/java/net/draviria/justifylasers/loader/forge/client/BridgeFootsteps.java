/*
 * Plays light-bridge footstep sounds on the client for every player in the current level. tick
 * runs once per client tick. For each player it compares the current position with the one stored
 * last tick, checks for bridge collision boxes just under the feet, and feeds the horizontal
 * distance to that player's Cadence, which decides when a step fires. Per-UUID state lives in
 * STEPS, which is cleared whenever the level object changes.
 */
package net.draviria.justifylasers.loader.forge.client;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.draviria.justifylasers.loader.forge.bridge.LightBridgeNetwork;
import net.draviria.justifylasers.loader.forge.registry.ModPortals;
import net.draviria.justifylasers.loader.forge.registry.ModSounds;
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
	static final class Cadence {
		private double walked;
		private int cooldown;

		/**
		 * Adds up horizontal travel while supported and fires once a stride is complete (1.35
		 * sprinting, 1.55 walking) and the 4- or 8-tick cooldown has run out. Walking at 0.2 per
		 * tick fires about every 8 ticks. The min clamp stops distance covered during cooldown
		 * from banking extra steps, and losing support resets progress.
		 */
		boolean tick(double step, boolean supported, boolean sprinting) {
			if (cooldown > 0) cooldown--;
			if (!supported) { walked = 0; return false; }
			if (step <= 0.002) return false;
			double length = sprinting ? 1.35 : 1.55;
			walked = Math.min(length, walked + step);
			if (walked < length || cooldown > 0) return false;
			walked -= length;
			cooldown = sprinting ? 4 : 8;
			return true;
		}
	}
	private static final Map<UUID, Step> STEPS = new HashMap<>();
	private static ClientLevel world;

	static void tick(Minecraft client) {
		if (world != client.level) { world = client.level; STEPS.clear(); }
		if (world == null || client.player == null) return; STEPS.keySet().removeIf(id -> world.getPlayerByUUID(id) == null);
		for (Player player : world.players()) {
			Step old = STEPS.get(player.getUUID()); Vec3 now = player.position();
			// A player seen for the first time moves 0, so no step fires on spawn; the horizontal
			// < 1.5 check below keeps teleports from counting.
			double horizontal = old == null ? 0 : now.subtract(old.position).horizontalDistance();
			Cadence cadence = old == null ? new Cadence() : old.cadence;
			AABB feet = player.getBoundingBox().deflate(0.04, 0, 0.04);
			// Thin slab from 0.045 below the feet to 0.005 above, inset 0.04 on each side so a
			// bridge touching only the box edge does not count.
			AABB support = new AABB(feet.minX, feet.minY - 0.045, feet.minZ,
					feet.maxX, feet.minY + 0.005, feet.maxZ);
			boolean locomotion = player.onGround() && !player.isSpectator() && !player.isShiftKeyDown()
					&& !player.isPassenger() && !player.getAbilities().flying && horizontal < 1.5;
			boolean surface = locomotion && !LightBridgeNetwork.collisions(world, support).isEmpty();
			SoundInstance sound = old == null ? null : old.sound;
			// 1024 is 32 squared, so steps are heard only from players within 32 blocks of the
			// local player.
			if (cadence.tick(horizontal, surface, player.isSprinting())
					&& ClientSettings.get().soundVolume > 0
					&& player.distanceToSqr(client.player) < 1024) {
				// The player's previous step sound is stopped so steps never overlap.
				if (sound != null) client.getSoundManager().stop(sound);
				sound = new SimpleSoundInstance(ModSounds.LIGHT_BRIDGE_STEP != null ? ModSounds.LIGHT_BRIDGE_STEP : ModPortals.BRIDGE_STEP,
						SoundSource.PLAYERS, (float) ClientSettings.get().soundVolume * 0.6f, 1f, world.random, now.x, now.y, now.z);
				client.getSoundManager().play(sound);
			}
			STEPS.put(player.getUUID(), new Step(now, cadence, sound));
		}
	}

	private BridgeFootsteps() {}
}
