/*
 * Keeps animation time for funnels: a tick clock per level and an accumulated spin per funnel,
 * both in weak maps whose entries lapse once the level or block entity is no longer strongly held.
 * Both advance by elapsed game ticks capped at 20 per call. The level clock stops while the funnel
 * animation setting is off.
 */
package net.draviria.justifylasers.loader.neoforge.client.render;

import java.util.WeakHashMap;

import net.draviria.justifylasers.loader.neoforge.block.entity.FunnelBlockEntity;
import net.draviria.justifylasers.loader.neoforge.client.ClientSettings;
import net.minecraft.world.level.Level;

/** Per-world visual animation clock for funnel spinners. */
public final class FunnelAnimation {
	private static final java.util.WeakHashMap<Level, Clock> CLOCKS = new java.util.WeakHashMap<>();
	private static final java.util.WeakHashMap<FunnelBlockEntity, Rotation> ROTATIONS = new java.util.WeakHashMap<>();

	private static final class Clock {
		long last;
		double ticks;
		Clock(long now) { last = now; ticks = now % 360_000L; }
	}

	private static final class Rotation {
		double last;
		double seconds;
		Rotation(double now) { last = now; }
	}

	public static double time(Level level, float partialTicks) {
		if (level == null) return 0;
		Clock clock = CLOCKS.computeIfAbsent(level, world -> new Clock(world.getGameTime()));
		long now = level.getGameTime();
		// Elapsed ticks are clamped to 0..20, so a backward or large jump in game time moves the
		// clock at most 20 ticks; last 100 and now 150 add 20.
		if (ClientSettings.get().funnelAnimation) clock.ticks += Math.max(0, Math.min(20, now - clock.last));
		clock.last = now;
		return clock.ticks + (ClientSettings.get().funnelAnimation ? partialTicks : 0);
	}

	public static double rotation(FunnelBlockEntity funnel, float partialTicks, int direction) {
		double now = time(funnel.getLevel(), partialTicks);
		Rotation rotation = ROTATIONS.computeIfAbsent(funnel, ignored -> new Rotation(now));
		// Every 20 ticks adds one second in the given direction; direction 0 holds the spinner
		// still.
		rotation.seconds += Math.max(0, Math.min(20, now - rotation.last)) / 20.0 * direction;
		rotation.last = now;
		return rotation.seconds;
	}

	private FunnelAnimation() {}
}
