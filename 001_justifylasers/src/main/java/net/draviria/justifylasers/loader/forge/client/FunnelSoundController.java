/*
 * Drives funnel sounds on the client: one listener-relative voice while the local player is inside
 * a funnel, and positional loop voices at nearby funnel sources. tick runs each client tick. It
 * resets all state on a level change, tracks entry and exit with a short grace period, and plays
 * an entry sound that switches to a loop once it ends. It also picks up to 8 nearest sources
 * within 24 blocks. Voice volumes ease toward a target, and duck eases toward 0.22 while inside.
 * attenuation returns 1 for the player voice and duck for any other sound.
 */
package net.draviria.justifylasers.loader.forge.client;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.draviria.justifylasers.loader.forge.funnel.FunnelNetwork;
import net.draviria.justifylasers.loader.forge.funnel.FunnelSpan;
import net.draviria.justifylasers.loader.forge.registry.ModPortals;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

public final class FunnelSoundController {
	private static final class Voice extends AbstractTickableSoundInstance {
		final boolean listener; final boolean loop; float target; int age;
		Voice(SoundEvent event, boolean loop, boolean listener) {
			super(event, listener ? SoundSource.PLAYERS : SoundSource.BLOCKS, RandomSource.create());
			this.listener = listener; this.loop = loop; this.looping = loop; delay = 0; volume = 0.001f; pitch = 1f;
			relative = listener; attenuation = listener ? Attenuation.NONE : Attenuation.LINEAR;
		}
		/** Sets the volume at once so the sound starts audible, and returns it for use as the ramp target. */
		float volumeForStart(float target) { this.volume = target; return target; }
		void move(Vec3 point) { x = point.x; y = point.y; z = point.z; }
		float loudness() { return volume; }
		@Override public boolean canStartSilent() { return true; }
		/**
		 * Each sound tick closes 18% of the gap to target. A loop voice starting at 0.001 toward
		 * 0.38 reaches about 0.069 after one tick.
		 */
		@Override public void tick() { volume += (target - volume) * 0.18f; }
	}

	private record Source(BlockPos source, Vec3 position, double distance) {}
	private static final Map<BlockPos, Voice> VOICES = new HashMap<>();
	private static WeakReference<Object> world = new WeakReference<>(null);
	private static Voice playerVoice; private static boolean inside; private static boolean entryPlayed;
	private static int outsideTicks; private static int insideTicks; private static float duck = 1f;
	private FunnelSoundController() {}

	public static void tick(Minecraft client) {
		if (world.get() != client.level) {
			VOICES.values().forEach(client.getSoundManager()::stop); VOICES.clear(); stopPlayer(client);
			entryPlayed = false; inside = false; insideTicks = 0; outsideTicks = 0; duck = 1f;
			world = new WeakReference<>(client.level);
		}
		if (client.level == null || client.player == null || ModPortals.FUNNEL_LOOP == null) return;
		// age counts ticks since creation. A voice younger than 5 ticks is not treated as finished
		// just because it is not yet active.
		if (playerVoice != null) playerVoice.age++;
		VOICES.values().forEach(voice -> voice.age++);
		boolean contains = client.player.isAlive() && !client.player.isSpectator()
				&& FunnelNetwork.at(client.player) != null;
		outsideTicks = contains ? 0 : outsideTicks + 1;
		// Leaving a funnel still counts as inside for 2 ticks: outsideTicks 1 and 2 keep inside, 3
		// ends it, so brief gaps do not restart the entry sound.
		boolean player = contains || (inside && outsideTicks <= 2);
		// A fresh entry resets the counters and stops any old voice so the entry sound plays from
		// its start.
		if (player && !inside) { insideTicks = 0; entryPlayed = false; stopPlayer(client); }
		inside = player;
		// duck moves 24% toward its target each tick and snaps once within 0.001, so it settles on
		// the exact value.
		float targetDuck = inside ? 0.22f : 1f; duck += (targetDuck - duck) * 0.24f;
		if (Math.abs(duck - targetDuck) < 0.001f) duck = targetDuck;
		if (inside) {
			insideTicks++; float volume = (float) ClientSettings.get().funnelVolume;
			if (volume <= 0) {
				// With funnel volume at zero, the entry counts as played after 74 ticks inside, so
				// raising the volume later starts the loop rather than the entry.
				stopPlayer(client); if (insideTicks > 74) entryPlayed = true;
			} else {
				// An inactive voice past its 4-tick grace has finished, so the next voice created
				// is the loop.
				if (playerVoice != null && !client.getSoundManager().isActive(playerVoice) && playerVoice.age > 4) {
					stopPlayer(client); entryPlayed = true;
				}
				if (playerVoice == null) {
					playerVoice = new Voice(entryPlayed ? ModPortals.FUNNEL_PLAYER_LOOP : ModPortals.FUNNEL_PLAYER_ENTER, entryPlayed, true);
					playerVoice.target = playerVoice.volumeForStart(volume * 0.8f);
					client.getSoundManager().play(playerVoice);
				}
				playerVoice.target = volume * 0.8f;
			}
		} else stopPlayer(client);

		List<Source> nearest = new ArrayList<>(); Set<BlockPos> unique = new HashSet<>(); Vec3 ear = client.player.getEyePosition();
		if (ClientSettings.get().funnelVolume > 0) for (FunnelSpan field : FunnelNetwork.fields(client.level)) {
			// Skips fields with phase above 1.0E-4, length below 0.01, or a source already seen.
			// The stored distance is squared, which still sorts in the right order.
			if (field.phase() > 1.0E-4 || field.length() < 0.01) continue; if (!unique.add(field.source())) continue;
			Vec3 origin = field.start(); double distanceSq = origin.distanceToSqr(ear); if (distanceSq < 24 * 24) nearest.add(new Source(field.source(), origin, distanceSq));
		}
		nearest.sort(Comparator.comparingDouble(Source::distance));
		Set<BlockPos> active = new HashSet<>();
		// The nearest 8 sources get voices. The map holds at most 16, and the quietest voice not
		// in use this tick is evicted when full, so fading voices give way.
		for (Source source : nearest.subList(0, Math.min(8, nearest.size()))) {
			active.add(source.source); Voice voice = VOICES.get(source.source);
			// A voice is created when missing, or replaced when it stopped playing after its grace
			// period.
			if (voice == null || voice.age > 4 && !client.getSoundManager().isActive(voice)) {
				if (voice != null) client.getSoundManager().stop(voice);
				if (voice == null && VOICES.size() >= 16) {
					// Eviction happens only for a new key when the map already holds 16. At most 8
					// keys are among the nearest, so at least 8 candidates remain and orElseThrow
					// always finds one.
					Map.Entry<BlockPos, Voice> quiet = VOICES.entrySet().stream().filter(e -> nearest.stream().limit(8).noneMatch(s -> s.source.equals(e.getKey()))).min(Comparator.comparingDouble(e -> e.getValue().loudness())).orElseThrow();
					client.getSoundManager().stop(quiet.getValue()); VOICES.remove(quiet.getKey());
				}
				voice = new Voice(ModPortals.FUNNEL_LOOP, true, false); voice.move(source.position); VOICES.put(source.source, voice); client.getSoundManager().play(voice);
			}
			voice.move(source.position); voice.target = (float) ClientSettings.get().funnelVolume * 0.38f;
		}
		// Voices not used this tick get target 0 and fade out. Each is stopped and removed once
		// its volume drops below 0.002.
		VOICES.entrySet().removeIf(entry -> {
			if (active.contains(entry.getKey())) return false;
			entry.getValue().target = 0; if (entry.getValue().loudness() < 0.002f) {
				client.getSoundManager().stop(entry.getValue()); return true;
			}
			return false;
		});
	}

	private static void stopPlayer(Minecraft client) { if (playerVoice != null) client.getSoundManager().stop(playerVoice); playerVoice = null; }
	public static float ducking() { return duck; }
	public static float attenuation(SoundInstance sound) { return sound instanceof Voice voice && voice.listener ? 1f : duck; }
	public static boolean playerLoop() { return playerVoice != null && playerVoice.loop; }
	public static int voices() { return VOICES.size() + (playerVoice == null ? 0 : 1); }
}
