/*
 * Keeps animation clocks per world and rotation totals per funnel, both in weak maps so entries
 * end with their world or block entity. time advances a world clock by game-tick gaps and stops
 * while funnelAnimation is off; rotation turns that clock into seconds for one funnel, signed by
 * direction.
 */
package net.draviria.justifylasers.loader.forge.client.render;

import java.util.WeakHashMap;

import net.draviria.justifylasers.loader.forge.block.entity.FunnelBlockEntity;
import net.draviria.justifylasers.loader.forge.client.ClientSettings;
import net.minecraft.world.level.Level;

public final class FunnelAnimation {
	private static final WeakHashMap<Level, Clock> CLOCKS = new WeakHashMap<>();
	private static final WeakHashMap<FunnelBlockEntity, Rotation> ROTATIONS = new WeakHashMap<>();

	private static final class Clock {
		long last;
		double ticks;

		Clock(long tick) {
			last = tick;
			ticks = tick % 360000L;
		}
	}

	private static final class Rotation {
		double last;
		double seconds;

		Rotation(double time) {
			last = time;
		}
	}

	public static double time(Level world, float delta) {
		if (world == null)
			return 0D;
		var c = CLOCKS.computeIfAbsent(world, w -> new Clock(w.getGameTime()));
		long now = world.getGameTime();
		if (ClientSettings.get().funnelAnimation)
			c.ticks += Math.max(0L, Math.min(20L, now - c.last));
		c.last = now;
		return c.ticks + (ClientSettings.get().funnelAnimation? delta : 0F);
	}

	public static double rotation(FunnelBlockEntity be, float delta, int direction) {
		double now = time(be.getLevel(), delta);
		var r = ROTATIONS.computeIfAbsent(be, b -> new Rotation(now));
		// A direction of 0 freezes the rotation, and -1 runs it backward.
		r.seconds += Math.max(0D, Math.min(20D, now - r.last)) / 20D * direction;
		r.last = now;
		return r.seconds;
	}

	private FunnelAnimation() {
	}
}
