package net.draviria.justifylasers.loader.neoforge.gel;

import java.util.EnumMap;
import java.util.function.BiConsumer;

import net.draviria.justifylasers.loader.neoforge.portal.PortalTraversal;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** Sound cues for gel and related contraptions. */
public final class GelAudio {
	public enum Cue {
		SPLAT, BOUNCE, SPEED_ENTER, SPEED_EXIT, STEP, FLOW, DROPPER_OPEN, DROPPER_CLOSE,
		DROPPER_RELEASE, FAITH_LAUNCH
	}
	/**
	 * Cues never bound stay silent: event() returns null and play() skips them.
	 */
	private static final EnumMap<Cue, SoundEvent> EVENTS = new EnumMap<>(Cue.class);

	public static void bind(Cue cue, SoundEvent event) { EVENTS.put(cue, event); }

	public static SoundEvent event(Cue cue) { return EVENTS.get(cue); }

	/**
	 * True when the id belongs to any currently bound event.
	 */
	public static boolean owns(Identifier id) {
		return EVENTS.values().stream().anyMatch(event -> event.location().equals(id));
	}

	/** Plays a cue for the locally controlled entity; a no-op until replaced on the client. */
	public static BiConsumer<Entity, Cue> local = (entity, cue) -> {};

	public static void motion(Entity entity, Cue cue) {
		if (entity.level().isClientSide()) {
			// On the client only the locally controlled entity plays its own cue.
			if (PortalTraversal.locallyControlled.test(entity)) local.accept(entity, cue);
			return;
		}
		// The server plays cues for every entity except players.
		if (!(entity instanceof Player)) play(entity.level(), entity.position(), cue, 0.55f);
	}

	public static void play(Level level, Vec3 point, Cue cue, float volume) {
		// Only the server emits sounds here; client-side calls return, and local cues go through
		// local instead.
		SoundEvent event = event(cue); if (event == null || level.isClientSide()) return;
		// A null player excludes no listener. FAITH_LAUNCH pitch ranges 0.8–1.2, all other cues
		// 0.95–1.05.
		level.playSound(null, point.x, point.y, point.z, event, SoundSource.BLOCKS, volume,
				cue == Cue.FAITH_LAUNCH ? 0.8f + level.getRandom().nextFloat() * 0.4f
						: 0.95f + level.getRandom().nextFloat() * 0.1f);
	}

	private GelAudio() {}
}
