/*
 * Turns a character's per-tick horizontal movement into a walk-cycle phase and a stepping
 * intensity, then blends them between ticks for smooth rendering. Call update once per tick before
 * reading phase or amount.
 */
package net.draviria.justifylasers.loader.forge.client.render;

import net.minecraft.world.phys.Vec3;

public final class CharacterGait {
    private int age = Integer.MIN_VALUE;
    private Vec3 position;
    private double phase;
    private double previousPhase;
    private float amount;
    private float previousAmount;

    public void update(int tick, Vec3 at, boolean grounded, double stride) {
        if (tick == age) return;
        double distance = position == null ? 0 : at.subtract(position).horizontalDistance();
        int elapsed = tick - age;
        // No movement is counted on the first sample, after a gap of more than four ticks, for
        // jumps over two blocks, or while airborne.
        if (position == null || elapsed < 1 || elapsed > 4 || distance > 2 || !grounded) distance = 0;
        previousPhase = phase;
        previousAmount = amount;
        // Phase advances by distance over stride, capped at 0.12 per tick. For example, 0.3 blocks
        // at stride 3.6 adds about 0.083.
        phase += Math.min(distance / Math.max(0.5, stride), 0.12);
        amount += (Math.min(1.0, distance / 0.1) - amount) * 0.45f;
        age = tick;
        position = at;
    }

    public double phase(float delta) {
        double p = previousPhase + (phase - previousPhase) * delta;
        return p - Math.floor(p);
    }

    public float amount(float delta) { return previousAmount + (amount - previousAmount) * delta; }

    public static double stride(int character, boolean crouched, boolean sprinting) {
        if (crouched) return character == 2 ? 1.6 : 2.1;
        return switch (character) {
            case 2 -> 2.8;
            case 3 -> 4.2;
            case 4 -> sprinting ? 3.2 : 2.5;
            default -> 3.6;
        };
    }
}
