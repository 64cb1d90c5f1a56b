/*
 * Keeps looping timer sounds for chamber devices whose timer is running, at most 16, keyed by
 * block position. track starts a voice for a device within 24 blocks. tick, called each client
 * tick, drops every voice when the level changes and removes voices that became invalid or that
 * the sound manager no longer reports active. Each Voice also stops itself from its own tick once
 * invalid. The weak references keep neither a device nor the level reachable.
 */
package net.draviria.justifylasers.loader.forge.client;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import net.draviria.justifylasers.loader.forge.block.entity.ChamberDeviceBlockEntity;
import net.draviria.justifylasers.loader.forge.registry.ModPortals;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

public final class ChamberTimerSound {
	private static final class Voice extends AbstractTickableSoundInstance {
		private final WeakReference<ChamberDeviceBlockEntity> owner;

		Voice(ChamberDeviceBlockEntity device) {
			super(ModPortals.CHAMBER_SOUNDS[7], SoundSource.BLOCKS, RandomSource.create());
			owner = new WeakReference<>(device);
			Vec3 center = device.center(); x = center.x; y = center.y; z = center.z;
			volume = 0.5f; pitch = 1f; looping = true; delay = 0;
		}
		boolean valid(Minecraft client) {
			ChamberDeviceBlockEntity device = owner.get();
			// The device must still be the block entity at its position in the current level, with
			// its timer running, within 28 blocks (784 = 28 squared). Voices start only within 24,
			// so a sound begun at 24 blocks carries on out to 28.
			return client.level != null && client.player != null && device != null && !device.isRemoved() && device.getLevel() == client.level
					&& client.level.getBlockEntity(device.getBlockPos()) == device && device.timerRunning()
					&& client.player.distanceToSqr(device.center()) <= 784;
		}
		@Override public boolean canStartSilent() { return true; }
		@Override public void tick() { if (!valid(Minecraft.getInstance())) stop(); }
	}

	private static final Map<BlockPos, Voice> voices = new HashMap<>();
	private static WeakReference<Object> world = new WeakReference<>(null);
	private ChamberTimerSound() {}
	public static int voices() { return voices.size(); }

	public static void reload() {
		Minecraft client = Minecraft.getInstance();
		voices.values().forEach(client.getSoundManager()::stop);
		voices.clear();
	}

	public static void track(ChamberDeviceBlockEntity device) {
		Minecraft client = Minecraft.getInstance();
		if (client.level == null || client.player == null || device.getLevel() != client.level
				|| !device.timerRunning() || client.player.distanceToSqr(device.center()) > 24 * 24
				|| ModPortals.CHAMBER_SOUNDS[7] == null) return;
		// A level change is processed first, so voices from the old level are purged before the
		// duplicate and 16-voice checks below.
		if (world.get() != client.level) tick(client);
		if (voices.containsKey(device.getBlockPos()) || voices.size() >= 16) return;
		Voice voice = new Voice(device);
		// An immutable copy is used as the key so a mutable position cannot change under the map.
		voices.put(device.getBlockPos().immutable(), voice);
		client.getSoundManager().play(voice);
	}

	public static void tick(Minecraft client) {
		if (world.get() != client.level) {
			voices.values().forEach(client.getSoundManager()::stop); voices.clear(); world = new WeakReference<>(client.level);
		}
		voices.entrySet().removeIf(entry -> {
			// A voice is kept only while it is valid and still active; otherwise it is stopped and
			// removed, so a later track call can start a new one.
			if (entry.getValue().valid(client) && client.getSoundManager().isActive(entry.getValue())) return false;
			client.getSoundManager().stop(entry.getValue()); return true;
		});
	}
}
