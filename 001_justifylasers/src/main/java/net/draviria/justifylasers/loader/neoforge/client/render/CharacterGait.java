/*
 * Accumulates a walk-cycle phase and a movement blend from horizontal position samples taken once
 * per tick. update stores the new values and keeps the previous ones, and phase and amount
 * interpolate between the two with the partial-tick delta. stride gives the distance per cycle for
 * a character kind, shortened when crouched.
 */
package net.draviria.justifylasers.loader.neoforge.client.render;

import net.minecraft.world.phys.Vec3;

/**
 * Locomotion phase derived from horizontal movement. Walking, running,
 * crouching and sprinting advance different strides.
 */
public final class CharacterGait {
    private int age = Integer.MIN_VALUE;
    private Vec3 position;
    private double phase;
    private double previousPhase;
    private float amount;
    private float previousAmount;

    public void update(int tick, Vec3 at, boolean grounded, double stride) {
        if (tick == age) {
            return;
        }
        double distance = position == null ? 0.0 : at.subtract(position).horizontalDistance();
        int elapsed = tick - age;
        // Movement counts only when grounded, one to four ticks after the last sample and under
        // two blocks away; otherwise the phase holds still.
        if (position == null || elapsed < 1 || elapsed > 4 || distance > 2.0 || !grounded) {
            distance = 0.0;
        }
        previousPhase = phase;
        previousAmount = amount;
        // Stride is floored at 0.5 and the advance capped at 0.12 cycles per tick, so 0.3 blocks
        // at stride 3.6 adds about 0.083.
        phase += Math.min(distance / Math.max(0.5, stride), 0.12);
        // Eases 45% of the way toward a target that reaches 1 at 0.1 blocks per tick.
        amount += (Math.min(1.0, distance / 0.1) - amount) * 0.45F;
        age = tick;
        position = at;
    }

    public double phase(float delta) {
        double p = previousPhase + (phase - previousPhase) * delta;
        return p - Math.floor(p);
    }

    public float amount(float delta) {
        return previousAmount + (amount - previousAmount) * delta;
    }

    public static double stride(int character, boolean crouched, boolean sprinting) {
        if (crouched) {
            return character == 2 ? 1.6 : 2.1;
        }
        return switch (character) {
            case 2 -> 2.8;
            case 3 -> 4.2;
            case 4 -> sprinting ? 3.2 : 2.5;
            default -> 3.6;
        };
    }
}
