package net.draviria.justifylasers.client.render;

import net.minecraft.world.phys.Vec3;

/**
 * Distance-driven walk cycle for extracted humanoid models.
 *
 * <p>The phase advances by the horizontal distance covered per tick divided by the stride,
 * capped per update, and the swing amount eases toward the current movement speed.</p>
 */
public final class CharacterGait {
	private int age = Integer.MIN_VALUE;
	private Vec3 position;
	private double phase;
	private double previousPhase;
	private float amount;
	private float previousAmount;

	public void update(int tick, Vec3 at, boolean grounded, double stride) {
		// Repeat calls in the same tick return early, so the previous values stay valid for
		// interpolation.
		if (tick == age) return;
		double distance = position == null ? 0D : at.subtract(position).horizontalDistance();

		/* A respawn or long gap between updates cannot become a huge retro-animation. */
		int elapsed = tick - age;
		if (position == null || elapsed < 1 || elapsed > 4 || distance > 2.0 || !grounded) {
			distance = 0D;
		}

		previousPhase = phase;
		previousAmount = amount;
		// Stride is floored at 0.5 and the step is capped at 0.12; 0.3 blocks at stride 3.6 adds
		// about 0.083.
		phase += Math.min(distance / Math.max(0.5, stride), 0.12);
		// Moving 0.1 or more per tick counts as full swing, and the amount closes 45% of the gap
		// each update.
		amount += (Math.min(1.0, distance / 0.1) - amount) * 0.45f;
		age = tick;
		position = at;
	}

	public double phase(float delta) {
		double value = previousPhase + (phase - previousPhase) * delta;
		return value - Math.floor(value);
	}

	public float amount(float delta) {
		return previousAmount + (amount - previousAmount) * delta;
	}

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
