/*
 * Keeps a running animation clock for each level and a running spin for each funnel block entity,
 * both held in weak maps so that entries go once their key is collected. time advances the level
 * clock by the game-tick delta, capped at 20 per call and frozen while the funnel animation
 * setting is off. rotation builds on time, adding clamped deltas scaled by a direction into
 * seconds of spin.
 */
package net.draviria.justifylasers.client.render;

import java.util.WeakHashMap;

import net.draviria.justifylasers.block.entity.FunnelBlockEntity;
import net.draviria.justifylasers.client.ClientSettings;
import net.minecraft.world.level.Level;

public final class FunnelAnimation {
    private static final WeakHashMap<Level, Clock> CLOCKS = new WeakHashMap<>();
    private static final WeakHashMap<FunnelBlockEntity, Rotation> ROTATIONS = new WeakHashMap<>();

    private static final class Clock {
        long last;
        double ticks;

        Clock(final long tick) {
            last = tick;
            // The clock starts from game time modulo 360000, so its starting value stays bounded.
            ticks = tick % 360_000L;
        }
    }

    private static final class Rotation {
        double last;
        double seconds;

        Rotation(final double time) {
            last = time;
        }
    }

    public static double time(final Level world, final float delta) {
        if (world == null) return 0.0;

        final Clock clock = CLOCKS.computeIfAbsent(world, w -> new Clock(w.getGameTime()));
        final long now = world.getGameTime();

        // Advance by at most 20 ticks per call so pauses and time jumps don't cause a spin
        if (ClientSettings.get().funnelAnimation)
            clock.ticks += Math.max(0L, Math.min(20L, now - clock.last));

        // last moves on even while the animation is disabled, so turning it back on does not add
        // the paused gap.
        clock.last = now;

        return clock.ticks + (ClientSettings.get().funnelAnimation ? delta : 0f);
    }

    public static double rotation(final FunnelBlockEntity be, final float delta, final int direction) {
        final double now = time(be.getLevel(), delta);
        final Rotation rotation = ROTATIONS.computeIfAbsent(be, b -> new Rotation(now));

        // The time delta is clamped to 0 to 20 ticks, converted to seconds and signed by
        // direction. A 4-tick step forward adds 0.2 s, and a direction of 0 holds the current
        // spin.
        rotation.seconds += Math.max(0.0, Math.min(20.0, now - rotation.last)) / 20.0 * direction;
        rotation.last = now;

        return rotation.seconds;
    }

    private FunnelAnimation() {
    }
}
