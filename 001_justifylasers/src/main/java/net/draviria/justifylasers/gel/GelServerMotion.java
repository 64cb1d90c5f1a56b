package net.draviria.justifylasers.gel;

import net.draviria.justifylasers.config.PortalConfig;
import net.draviria.justifylasers.mixin.GelCollisionAccessor;
import net.draviria.justifylasers.mover.MovingPlatforms;
import net.draviria.justifylasers.portal.PortalAperture;
import net.draviria.justifylasers.portal.PortalNetwork;
import net.draviria.justifylasers.registry.ModGels;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Server-side validation of player movement driven by gel contact, Blue launches and custom player
 * gravity. Authorized steps spend from a small credit budget that recovers with elapsed ticks.
 */
public final class GelServerMotion {
	private static final int MAX_QUEUED_STEPS = 10;
	private GelServerMotion() {
	}

	public interface Carrier {
		State justifylasers$gelAllowance();

		void justifylasers$finishPredictedPortal();
	}

	public static final class State {
		private Identifier dimension;
		private Vec3 acceptedPosition;
		private Vec3 velocity = Vec3.ZERO;
		private Vec3 previousVelocity = Vec3.ZERO;
		private Vec3 blueVelocity;
		private Vec3 pendingTarget, pendingBefore, pendingBlue, pendingVelocity;
		/**
		 * A value of -1000 keeps every recency check (<= 2, 3, 40 or 800 ticks) false until a real
		 * tick is stored.
		 */
		private int age = -1, orangeAge = -1000, budgetAge = -1, blueAge = -1000, acceptedAge = -1000;
		private int bluePhase;
		private int pendingPhase = -1;
		private double orangeSpeed;
		private double fallen, gravity = 0.08, credits = MAX_QUEUED_STEPS;
	private boolean pendingAuthorized, blocked;
	}

	/** Limited server-side integration of an Orange run speed. */
	public static double accelerate(double previous, double maximum, double increment, int ticks) {
		// A negative previous speed counts as zero, and negative ticks add nothing. For example,
		// 0.2 + 0.05 * 3 = 0.35, capped at the maximum.
		return Math.min(maximum, Math.max(0.0, previous) + increment * Math.max(0, ticks));
	}

	private record Contact(boolean orange, Vec3 blue) {
	}

	/** Ballistic velocity after the given number of ticks under vanilla gravity. */
	public static Vec3 flightVelocity(Vec3 launch, int ticks) {
		return flightVelocity(launch, ticks, 0.08);
	}

	/** Same ballistic state, using the given per-tick gravity. */
	public static Vec3 flightVelocity(Vec3 launch, int ticks, double gravity) {
		double horizontal = Math.pow(0.91, Math.max(0, ticks));
		double vertical = Math.pow(0.98, Math.max(0, ticks));
		// The y update v' = (v - g) * 0.98 settles at -49g, which is -3.92 at 0.08. This closed
		// form gives the velocity after any tick count; horizontal speed only decays by 0.91 per
		// tick.
		double terminal = gravity * 0.98 / 0.02;
		return new Vec3(launch.x * horizontal, (launch.y + terminal) * vertical - terminal,
				launch.z * horizontal);
	}

	/** Accept only velocity within a small prediction window around the expected arc. */
	public static boolean inFlightEnvelope(Vec3 candidate, Vec3 launch, int elapsed) {
		return inFlightEnvelope(candidate, launch, elapsed, 0.08);
	}

	public static boolean inFlightEnvelope(Vec3 candidate, Vec3 launch, int elapsed, double gravity) {
		if (!finite(candidate) || elapsed < 0 || elapsed > 800) return false;
		// The phase may be up to three ticks early or late. Tolerances are 0.60 on each horizontal
		// axis and 1.20 vertically.
		for (int t = Math.max(0, elapsed - 3); t <= elapsed + 3; t++) {
			Vec3 expected = flightVelocity(launch, t, gravity);
			if (Math.abs(candidate.x - expected.x) <= 0.60 && Math.abs(candidate.z - expected.z) <= 0.60
					&& Math.abs(candidate.y - expected.y) <= 1.20) return true;
		}
		return false;
	}

	private static boolean finite(Vec3 vector) {
		return Double.isFinite(vector.x) && Double.isFinite(vector.y) && Double.isFinite(vector.z);
	}

	/**
	 * Inspect, but do not consume, the credit for the start position. Returns the allowed squared
	 * distance, at least the vanilla limit unless the step is blocked.
	 */
	public static double allowance(State state, ServerPlayer player, Vec3 target, Vec3 tickOrigin, double vanilla) {
		try (MovingPlatforms.Scope scope = MovingPlatforms.validation(player)) {
			return allowance(state, player, target, tickOrigin, vanilla, true);
		}
	}

	private static double allowance(State state, ServerPlayer player, Vec3 target, Vec3 tickOrigin,
			double vanilla, boolean collisionCheck) {
		// Clear every pending field before any early return, so accepted() never installs a stale
		// candidate.
		state.pendingTarget = null;
		state.pendingAuthorized = false;
		state.pendingBlue = null;
		state.pendingVelocity = null;
		state.pendingPhase = -1;
		state.blocked = false;
		if (ModGels.BLOB == null || !finite(target) || !player.isAlive() || player.isSpectator()
				|| player.isPassenger() || player.getAbilities().flying) return vanilla;

		Vec3 current = player.position();
		Identifier dimension = player.level().dimension().identifier();
		// Resynchronise when there is no state yet, the dimension changed, or the player is more
		// than 0.5 blocks (0.25 squared) from the last accepted position.
		if (state.acceptedPosition == null || !dimension.equals(state.dimension)
				|| current.distanceToSqr(state.acceptedPosition) > 0.25) {
			state.dimension = dimension;
			state.acceptedPosition = current;
			state.velocity = player.getDeltaMovement();
			state.previousVelocity = Vec3.ZERO;
			state.fallen = player.fallDistance;
			state.blueVelocity = null;
			state.orangeSpeed = 0.0;
			state.orangeAge = -1000;
			state.budgetAge = -1;
			state.age = player.tickCount;
			state.credits = MAX_QUEUED_STEPS;
		}

		double gravity = PlayerGravity.acceleration(player);
		if (state.blueVelocity != null && Math.abs(gravity - state.gravity) > 1.0e-10) {
			// This prefix was computed with the old acceleration; rebase the arc at its current phase.
			state.blueVelocity = flightVelocity(state.blueVelocity, state.bluePhase, state.gravity);
			state.bluePhase = 0;
			state.blueAge = player.tickCount;
		}
		// Store the gravity only after the rebase above, which still needs the old value.
		state.gravity = gravity;
		// Credit recovers one per elapsed tick, capped at the queue size.
		// It is not per-displacement fuel: orange and blue speeds remain individually bounded below.
		int elapsed = Math.max(0, Math.min(MAX_QUEUED_STEPS, player.tickCount - state.age));
		state.credits = Math.min(MAX_QUEUED_STEPS, state.credits + elapsed);
		state.age = player.tickCount;

		Vec3 step = target.subtract(current);
		Contact contact = contact(player, step);
		PortalConfig cfg = PortalConfig.get(player.level());
		boolean authorized = false;

		// Under custom gravity a falling step is accepted only if it matches the predicted velocity.
		boolean customGravity = PlayerGravity.ordinary(player) && cfg.playerGravity != 32.0;
		if (customGravity && step.y < 0.0 && state.velocity.y <= 0.0) {
			Vec3 expected = flightVelocity(state.velocity, 1, state.gravity);
			// Resolve the prediction against collisions the way movement would.
			if (collisionCheck) expected = ((GelCollisionAccessor) player).justifylasers$resolveGelMovement(expected);
			// Vertical tolerance is 0.18. Horizontal reach is at least 0.7, or the last speed plus
			// 0.1.
			authorized = Math.abs(step.y - expected.y) < 0.18
					&& step.horizontalDistance() <= Math.max(0.7, state.velocity.horizontalDistance() + 0.1);
		}

		if (contact.orange) {
			// After more than two ticks off Orange, restart the run from the current horizontal speed.
			if (player.tickCount - state.orangeAge > 2) {
				// The divisors 20 and 400 (20 squared) scale the configured speed and acceleration
				// to per-tick terms at 20 ticks per second.
				state.orangeSpeed = Math.min(cfg.gelPropulsionSpeed / 20.0, state.velocity.horizontalDistance());
			}
			// The first Orange contact advances one tick. Later ones advance by the ticks elapsed
			// since then, capped at the queue size.
			int advance = state.budgetAge < 0 ? 1 : Math.max(0, Math.min(MAX_QUEUED_STEPS, player.tickCount - state.budgetAge));
			state.orangeSpeed = accelerate(state.orangeSpeed, cfg.gelPropulsionSpeed / 20.0,
					cfg.gelPropulsionAcceleration / 400.0, advance);
			state.budgetAge = player.tickCount;
			state.orangeAge = player.tickCount;
			authorized = step.horizontalDistance() <= state.orangeSpeed + 0.35 && Math.abs(step.y) <= 0.8;
		} else if (player.tickCount - state.orangeAge <= 40) {
			// Off Orange, the allowance decays by 0.91 per tick after a two-tick grace. For
			// example, speed 0.5 five ticks later gives 0.5 * 0.91^3 ≈ 0.377, plus the 0.35
			// margin.
			double horizontal = state.orangeSpeed * Math.pow(0.91, Math.max(0, player.tickCount - state.orangeAge - 2));
			authorized = step.horizontalDistance() <= horizontal + 0.35 && Math.abs(step.y - state.velocity.y) <= 0.30;
		}

		Vec3 incoming = state.velocity;
		// Shortly after an accepted move, use the earlier velocity if it met the Blue face harder,
		// since collision may already have reduced the latest one.
		if (contact.blue != null && player.tickCount - state.acceptedAge <= 2
				&& state.previousVelocity.dot(contact.blue) < incoming.dot(contact.blue)) {
			incoming = state.previousVelocity;
		}
		if (contact.blue != null && !player.isShiftKeyDown() && GelMotion.playerRepulsion(incoming, GelMotion.jumping(player))
				&& step.dot(contact.blue) > 0.10) {
			Vec3 launch = GelMotion.playerBounce(incoming, contact.blue, PortalConfig.get(player.level()),
					Math.max(player.fallDistance, state.fallen), state.gravity);
			if (inFlightEnvelope(step, launch, 0, state.gravity)) {
				authorized = true;
				state.pendingBlue = launch;
			} else if (collisionCheck) {
				// If the step misses the free arc, it may still match a wall-clipped phase 0 to 3
				// of the new launch.
				int phase = clippedFlightPhase(player, step, launch, 0, 3);
				if (phase >= 0) {
					authorized = true;
					state.pendingBlue = launch;
					state.pendingPhase = phase;
					state.pendingVelocity = flightVelocity(launch, phase, PlayerGravity.acceleration(player));
				}
			}
		}

		// A fresh launch takes precedence; otherwise continue an arc younger than 800 ticks.
		if (state.pendingBlue == null && state.blueVelocity != null && player.tickCount - state.blueAge <= 800) {
			int phase = nextFlightPhase(step, state.blueVelocity, state.bluePhase, state.gravity);
			if (phase >= 0) {
				authorized = true;
				state.pendingPhase = phase;
			} else if (collisionCheck) {
				phase = clippedFlightPhase(player, step, state.blueVelocity, state.bluePhase + 1,
						state.bluePhase + 3);
				if (phase >= 0) {
					authorized = true;
					state.pendingPhase = phase;
					state.pendingVelocity = flightVelocity(state.blueVelocity, phase, state.gravity);
				}
			}
		}

		// Record these even for unauthorized steps, so accepted() can still track velocity and
		// fall distance.
		state.pendingTarget = target;
		state.pendingBefore = current;
		boolean gelContext = customGravity || contact.orange || contact.blue != null
				|| player.tickCount - state.orangeAge <= 40
				|| state.blueVelocity != null && player.tickCount - state.blueAge <= 800;
		// Gel never bypasses stone or another collider, and large unauthorized steps are stopped.
		if (collisionCheck && gelContext && (!collisionFree(player, step)
				|| step.lengthSqr() > 64.0 && !authorized)) {
			state.blocked = true;
			return 0.0;
		}
		// Without authorization or credit, fall back to the vanilla limit.
		if (!authorized || state.credits < 1.0) {
			if (collisionCheck && gelContext && step.lengthSqr() > 64.0) {
				state.blocked = true;
				return 0.0;
			}
			return vanilla;
		}
		state.pendingAuthorized = true;
		double total = target.distanceToSqr(tickOrigin);
		// The allowance is the squared distance from the tick origin, never below the vanilla
		// limit.
		return Double.isFinite(total) ? Math.max(vanilla, total) : vanilla;
	}

	/** True when the last validation stopped the step. */
	public static boolean blocked(State state) {
		return state.blocked;
	}

	/** Wall test for a continuation of a ballistic arc. */
	private static int clippedFlightPhase(ServerPlayer player, Vec3 candidate, Vec3 launch,
			int first, int last) {
		for (int phase = first; phase <= Math.min(800, last); phase++) {
			Vec3 expected = flightVelocity(launch, phase, PlayerGravity.acceleration(player));
			// Accept only a phase that collision actually clipped, and clipped to the candidate.
			Vec3 allowed = ((GelCollisionAccessor) player).justifylasers$resolveGelMovement(expected);
			// The collision must move the expected step by more than 0.001 blocks and land within
			// 0.001 of the candidate.
			if (allowed.distanceToSqr(expected) > 1.0e-6 && allowed.distanceToSqr(candidate) < 1.0e-6) {
				return phase;
			}
		}
		return -1;
	}

	/**
	 * Whether the step stays inside loaded chunks, crosses no portal aperture and is not changed by
	 * collision.
	 */
	public static boolean collisionFree(ServerPlayer player, Vec3 step) {
		// 4096 is 64 blocks squared.
		if (!finite(step) || step.lengthSqr() > 4096.0 || !loadedSweep(player, player.getBoundingBox().expandTowards(step))) return false;
		// Gel movement may never pass through a portal aperture.
		for (PortalNetwork.Link link : PortalNetwork.links(player.level())) {
			// A finite fraction means the sweep meets this entry aperture.
			if (Double.isFinite(PortalAperture.fraction(link.entry(), player.getBoundingBox(), step))) return false;
		}
		Vec3 allowed = ((GelCollisionAccessor) player).justifylasers$resolveGelMovement(step);
		// 1e-8 squared is 1e-4 blocks of tolerance.
		return allowed.distanceToSqr(step) < 1.0e-8;
	}

	/**
	 * Whether the box lies within the world border and every chunk it touches is loaded; no chunk is
	 * loaded by this check.
	 */
	public static boolean loadedSweep(Entity entity, AABB box) {
		Level world = entity.level();
		if (!world.getWorldBorder().isWithinBounds(box)) return false;
		// Shifting right by 4 gives the chunk index after flooring, so negatives work: -0.5 floors
		// to -1, which is chunk -1.
		for (int x = Mth.floor(box.minX) >> 4; x <= (Mth.floor(box.maxX) >> 4); x++) {
			for (int z = Mth.floor(box.minZ) >> 4; z <= (Mth.floor(box.maxZ) >> 4); z++) {
				if (!world.hasChunkAt(new BlockPos(x << 4, 0, z << 4))) return false;
			}
		}
		return true;
	}

	/** Install the candidate once the player actually reached the pending target. */
	public static void accepted(State state, ServerPlayer player) {
		if (state.pendingTarget == null) return;
		// Install the candidate only if the player ended within 1e-4 blocks of the target; the
		// pending data is dropped either way.
		if (player.position().distanceToSqr(state.pendingTarget) < 1.0e-8) {
			// Track fall distance; rising or a Blue launch resets it.
			double dy = player.getY() - state.pendingBefore.y;
			// Fall distance is capped at 1024.
			state.fallen = dy < 0.0 ? Math.min(1024.0, state.fallen - dy)
					: dy > 0.0 || state.pendingBlue != null ? 0.0 : state.fallen;
			state.previousVelocity = state.velocity;
			// A clipped phase supplies its predicted velocity instead of the raw displacement.
			state.velocity = state.pendingVelocity != null
					? state.pendingVelocity : player.position().subtract(state.pendingBefore);
			state.acceptedPosition = player.position();
			state.acceptedAge = player.tickCount;
			if (state.pendingAuthorized) {
				// This is the spend point for one authorized step. Credit recovers only with elapsed
				// ticks.
				state.credits--;
				if (state.pendingBlue != null) {
					state.blueVelocity = state.pendingBlue;
					state.blueAge = player.tickCount;
					// A phase-0 launch leaves pendingPhase at -1, so clamp it to 0.
					state.bluePhase = Math.max(0, state.pendingPhase);
				} else if (state.pendingPhase >= 0) {
					state.bluePhase = state.pendingPhase;
				}
			}
		}
		// Cleared whether or not the target was reached.
		state.pendingTarget = null;
		state.pendingBlue = null;
		state.pendingAuthorized = false;
	}

	/** Whether the player recently moved along a validated Blue arc that is not yet falling. */
	public static boolean validatedLift(State state, ServerPlayer player) {
		// Requires an accepted move within 3 ticks, an arc under 800 ticks old, a matching
		// velocity, and a predicted y of at least -0.05, that is, rising or near the apex.
		return state.blueVelocity != null && player.tickCount - state.acceptedAge <= 3
				&& player.tickCount - state.blueAge <= 800
				&& inFlightEnvelope(state.velocity, state.blueVelocity, state.bluePhase, state.gravity)
				&& flightVelocity(state.blueVelocity, state.bluePhase, state.gravity).y >= -0.05;
	}

	/** Start a new ballistic arc from the given launch velocity and refill the credit. */
	public static void ballisticLaunch(ServerPlayer player, Vec3 velocity) {
		// The state is held by the player's connection through Carrier.
		State state = ((Carrier) player.connection).justifylasers$gelAllowance();
		state.dimension = player.level().dimension().identifier();
		state.acceptedPosition = player.position();
		state.velocity = velocity;
		state.previousVelocity = Vec3.ZERO;
		state.gravity = PlayerGravity.acceleration(player);
		state.blueVelocity = velocity;
		state.blueAge = player.tickCount;
		state.bluePhase = 0;
		state.fallen = 0.0;
		state.age = player.tickCount;
		state.acceptedAge = player.tickCount;
		state.credits = MAX_QUEUED_STEPS;
		state.pendingTarget = null;
		state.pendingBlue = null;
		state.pendingAuthorized = false;
	}

	/** Return the best of the next few phases of the accepted arc matching one displacement. */
	public static int nextFlightPhase(Vec3 candidate, Vec3 launch, int previous) {
		return nextFlightPhase(candidate, launch, previous, 0.08);
	}

	public static int nextFlightPhase(Vec3 candidate, Vec3 launch, int previous, double gravity) {
		// previous must lie in [0, 800).
		if (!finite(candidate) || previous < 0 || previous >= 800) return -1;
		int best = -1;
		double error = Double.POSITIVE_INFINITY;
		// Only the next three phases are tried, and the one with the smallest squared error wins.
		for (int phase = previous + 1; phase <= Math.min(800, previous + 3); phase++) {
			Vec3 expected = flightVelocity(launch, phase, gravity);
			double distance = candidate.distanceToSqr(expected);
			if (Math.abs(candidate.x - expected.x) <= 0.60 && Math.abs(candidate.z - expected.z) <= 0.60
					&& Math.abs(candidate.y - expected.y) <= 1.20 && distance < error) {
				best = phase;
				error = distance;
			}
		}
		return best;
	}

	/**
	 * Validate a portal exit movement against the same gel allowance without collision checks or
	 * spending credit.
	 */
	public static boolean authorizePortal(ServerPlayer player, Vec3 start, Vec3 movement, Vec3 velocity) {
		// Both vectors must be finite and at most 64 long, with each other and start to player
		// within 1.5 (2.25 squared).
		if (!finite(movement) || !finite(velocity) || movement.length() > 64.0 || velocity.length() > 64.0
				|| movement.distanceToSqr(velocity) > 2.25 || start.distanceToSqr(player.position()) > 2.25) return false;
		State state = ((Carrier) player.connection).justifylasers$gelAllowance();
		// With no collision checks and a vanilla limit of 0, only pendingAuthorized carries the
		// answer. No credit is spent because accepted() is not called.
		allowance(state, player, player.position().add(movement), player.position(), 0.0, false);
		boolean allowed = state.pendingAuthorized;
		state.pendingTarget = null;
		state.pendingBlue = null;
		state.pendingAuthorized = false;
		return allowed;
	}

	public static void crossedPortal(ServerPlayer player) {
		State state = ((Carrier) player.connection).justifylasers$gelAllowance();
		state.acceptedPosition = player.position();
		state.velocity = player.getDeltaMovement();
		state.previousVelocity = Vec3.ZERO;
		state.age = player.tickCount;
		state.acceptedAge = player.tickCount;
		state.fallen = 0.0;
		state.gravity = PlayerGravity.acceleration(player);
		// The exit velocity starts a new arc at phase 0.
		state.blueVelocity = player.getDeltaMovement();
		state.blueAge = player.tickCount;
		state.bluePhase = 0;
		// Each crossing spends one credit, floored at zero.
		state.credits = Math.max(0.0, state.credits - 1.0);
		state.pendingTarget = null;
		state.pendingBlue = null;
		state.pendingAuthorized = false;
	}

	private static Contact contact(ServerPlayer player, Vec3 step) {
		AABB body = player.getBoundingBox();
		GelPaint paint = GelNetwork.paint(player.level());
		boolean orange = false;
		Vec3 blue = null;
		// Scans blocks within 1.1 of the body in every direction.
		for (BlockPos pos : BlockPos.betweenClosed(BlockPos.containing(body.minX - 1.1, body.minY - 1.1, body.minZ - 1.1),
			BlockPos.containing(body.maxX + 1.1, body.maxY + 1.1, body.maxZ + 1.1))) {
			// Check the painted faces recorded around the player's body.
			GelPaint.Chunk chunk = paint.chunk(ChunkPos.pack(pos));
			if (chunk == null) continue;
			for (GelPaint.Coating coating : chunk.at(pos)) {
				if (!GelBridgeSurface.valid(player.level(), coating)) continue;
				GelFace face = coating.face();
				// Orange counts only on mostly upward faces (normal y > 0.55). For Blue, the face
				// the step moves along most is kept.
				if (face.normal().y > 0.55 && face.overlaps(body, coating.orange(), 0.12)) orange = true;
				if (face.overlaps(body, coating.blue(), 0.12)
						&& (blue == null || step.dot(face.normal()) > step.dot(blue))) blue = face.normal();
			}
		}
		int coat = GelMotion.coating(player);
		// Each side stands for a block face with that normal. The box shifts 0.08 against it, so
		// UP probes for a floor just below.
		if (coat != 0) for (Direction side : Direction.values()) {
			Vec3 normal = Vec3.atLowerCornerOf(side.getUnitVec3i());
			if (player.level().getBlockCollisions(player, body.deflate(1.0e-5).move(normal.scale(-0.08))).iterator().hasNext()) {
				// Per this code, coat 2 acts as Orange and coat 1 as Blue.
				if (coat == 2 && side == Direction.UP) orange = true;
				if (coat == 1 && step.dot(normal) > 0.10 && (blue == null || step.dot(normal) > step.dot(blue)))
					blue = normal;
			}
		}
		return new Contact(orange, blue);
	}
}
