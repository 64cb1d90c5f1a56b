/*
 * Checks each server-side player move against gel physics and widens the movement limit only for
 * steps that orange propulsion, a blue bounce, an ongoing blue flight or custom player gravity can
 * explain. Per-player State is reached through the connection's Carrier. allowance must run before
 * a move is applied and records a pending target; accepted must run afterwards and commits
 * velocity, fall distance and flight phase only if the player really reached that target.
 * Authorized steps spend credits that refill with elapsed ticks, which bounds bursts of widened
 * moves. ballisticLaunch and crossedPortal reset the state to a fresh flight, and authorizePortal
 * reuses allowance as a dry run.
 */
package net.draviria.justifylasers.loader.neoforge.gel;

import net.draviria.justifylasers.loader.neoforge.config.PortalConfig;
import net.draviria.justifylasers.loader.neoforge.mixin.GelCollisionAccessor;
import net.draviria.justifylasers.loader.neoforge.mover.MovingPlatforms;
import net.draviria.justifylasers.loader.neoforge.portal.PortalAperture;
import net.draviria.justifylasers.loader.neoforge.portal.PortalNetwork;
import net.draviria.justifylasers.loader.neoforge.registry.ModGels;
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

public final class GelServerMotion {
	private static final int MAX_QUEUED_STEPS = 10;

	/**
	 * Implemented by the player's connection object; the entry points that take only a player cast
	 * p.connection to it to reach that player's State.
	 */
	public interface Carrier {
		State justifylasers$gelAllowance();

		void justifylasers$finishPredictedPortal();
	}

	/**
	 * velocity is the last accepted per-tick displacement, while blueVelocity and bluePhase
	 * describe a ballistic flight that flightVelocity predicts tick by tick. The pending fields
	 * are written by allowance and read by accepted. Tick stamps start at -1000, so no timed
	 * window is open at first.
	 */
	public static final class State {
		private Identifier dimension;
		private Vec3 acceptedPosition;
		private Vec3 velocity = Vec3.ZERO;
		private Vec3 previousVelocity = Vec3.ZERO;
		private Vec3 blueVelocity;
		private Vec3 pendingTarget;
		private Vec3 pendingBefore;
		private Vec3 pendingBlue;
		private Vec3 pendingVelocity;
		private int age = -1;
		private int orangeAge = -1000;
		private int budgetAge = -1;
		private int blueAge = -1000;
		private int acceptedAge = -1000;
		private int bluePhase;
		private int pendingPhase = -1;
		private double orangeSpeed;
		private double fallen;
		private double gravity = 0.08;
		/**
		 * Capped at 10, refilled by one per elapsed tick and spent by one per accepted authorized
		 * step.
		 */
		private double credits = 10.0;
		private boolean pendingAuthorized;
		private boolean blocked;
	}

	private record Contact(boolean orange, Vec3 blue) {
	}

	private GelServerMotion() {
	}

	/**
	 * Negative previous speeds count as 0 and negative ticks add nothing; e.g. previous 0.2,
	 * increment 0.1, 2 ticks and maximum 0.5 give 0.4.
	 */
	public static double accelerate(double previous, double maximum, double increment, int ticks) {
		return Math.min(maximum, Math.max(0, previous) + increment * Math.max(0, ticks));
	}

	public static Vec3 flightVelocity(Vec3 launch, int ticks) {
		return flightVelocity(launch, ticks, 0.08);
	}

	/**
	 * Closed form of a recurrence in which horizontal velocity is multiplied by 0.91 each tick,
	 * while vertical velocity has gravity subtracted and is then multiplied by 0.98, settling at
	 * -49·gravity. With gravity 0.08 the terminal value is 3.92, so a launch with y 0 gives
	 * 3.92·0.98 − 3.92 = −0.0784 after one tick.
	 */
	public static Vec3 flightVelocity(Vec3 launch, int ticks, double gravity) {
		double air = Math.pow(0.91, Math.max(0, ticks));
		double vertical = Math.pow(0.98, Math.max(0, ticks));
		double terminal = gravity * 0.98 / 0.02;
		return new Vec3(launch.x * air, (launch.y + terminal) * vertical - terminal, launch.z * air);
	}

	public static boolean inFlightEnvelope(Vec3 candidate, Vec3 launch, int elapsed) {
		return inFlightEnvelope(candidate, launch, elapsed, 0.08);
	}

	/**
	 * Matches when the candidate is within ±0.6 horizontally and ±1.2 vertically of the prediction
	 * at any tick from three before to three after elapsed; elapsed above 800 or a non-finite
	 * candidate fails.
	 */
	public static boolean inFlightEnvelope(Vec3 candidate, Vec3 launch, int elapsed, double gravity) {
		if (!finite(candidate) || elapsed < 0 || elapsed > 800)
			return false;
		for (int t = Math.max(0, elapsed - 3); t <= elapsed + 3; t++) {
			Vec3 expected = flightVelocity(launch, t, gravity);
			if (Math.abs(candidate.x - expected.x) <= 0.6
					&& Math.abs(candidate.z - expected.z) <= 0.6
					&& Math.abs(candidate.y - expected.y) <= 1.2)
				return true;
		}
		return false;
	}

	private static boolean finite(Vec3 v) {
		return Double.isFinite(v.x) && Double.isFinite(v.y) && Double.isFinite(v.z);
	}

	/**
	 * Returns a squared-distance limit for the move to target, measured from tickOrigin: vanilla
	 * when nothing gel-related explains the move, at least the exact squared distance when it is
	 * authorized, and 0 when it is refused. Try-with-resources closes the MovingPlatforms scope on
	 * return or exception.
	 */
	public static double allowance(State s, ServerPlayer p, Vec3 target, Vec3 tickOrigin, double vanilla) {
		try (var deck = MovingPlatforms.validation(p)) {
			return allowance(s, p, target, tickOrigin, vanilla, true);
		}
	}

	private static double allowance(State s, ServerPlayer p, Vec3 target, Vec3 tickOrigin, double vanilla,
			boolean collisionCheck) {
		// Clears the previous verdict first, so an early return leaves nothing for accepted to
		// commit.
		s.pendingTarget = null;
		s.pendingAuthorized = false;
		s.pendingBlue = null;
		s.pendingVelocity = null;
		s.pendingPhase = -1;
		s.blocked = false;
		if (ModGels.BLOB == null || !finite(target) || !p.isAlive() || p.isSpectator()
				|| p.isPassenger() || p.getAbilities().flying)
			return vanilla;
		Vec3 current = p.position();
		var dimension = p.level().dimension().identifier();
		// Rebuilds tracking from the live player when there is none yet, when the dimension
		// changed, or when the player is more than 0.5 blocks (0.25 squared) from the last
		// accepted spot.
		if (s.acceptedPosition == null || !dimension.equals(s.dimension)
				|| current.distanceToSqr(s.acceptedPosition) > 0.25) {
			s.dimension = dimension;
			s.acceptedPosition = current;
			s.velocity = p.getDeltaMovement();
			s.previousVelocity = Vec3.ZERO;
			s.fallen = p.fallDistance;
			s.blueVelocity = null;
			s.orangeSpeed = 0;
			s.orangeAge = -1000;
			s.budgetAge = -1;
			s.age = p.tickCount;
			s.credits = 10.0;
		}
		double gravity = PlayerGravity.acceleration(p);
		// When gravity changes mid-flight, the velocity at the current phase under the old gravity
		// becomes a new launch at phase 0, so later phases use the new value.
		if (s.blueVelocity != null && Math.abs(gravity - s.gravity) > 1.0e-10) {
			s.blueVelocity = flightVelocity(s.blueVelocity, s.bluePhase, s.gravity);
			s.bluePhase = 0;
			s.blueAge = p.tickCount;
		}
		s.gravity = gravity;
		// Ticks since the last call are clamped to 0..10; e.g. 8.0 credits plus 3 ticks is capped
		// at 10.0.
		int elapsed = Math.max(0, Math.min(10, p.tickCount - s.age));
		s.credits = Math.min(10.0, s.credits + elapsed);
		s.age = p.tickCount;
		Vec3 step = target.subtract(current);
		var contact = contact(p, step);
		PortalConfig cfg = PortalConfig.get(p.level());
		boolean authorized = false;
		// playerGravity 32 is neutral because PlayerGravity.scale divides by 32.
		boolean customGravity = PlayerGravity.ordinary(p) && cfg.playerGravity != 32;
		// While falling under custom gravity, the step must be within 0.18 vertically of one
		// predicted tick (clipped against collisions when checking), and its horizontal length may
		// be at most max(0.7, last horizontal speed + 0.1).
		if (customGravity && step.y < 0 && s.velocity.y <= 0) {
			var expected = flightVelocity(s.velocity, 1, s.gravity);
			if (collisionCheck)
				expected = ((GelCollisionAccessor) p).justifylasers$resolveGelMovement(expected);
			authorized = Math.abs(step.y - expected.y) < 0.18
					&& step.horizontalDistance() <= Math.max(0.7, s.velocity.horizontalDistance() + 0.1);
		}
		if (contact.orange) {
			// After more than 2 ticks off orange gel, the ramp restarts from the current
			// horizontal speed. Config values are per second, so speed is divided by 20 and
			// acceleration by 400.
			if (p.tickCount - s.orangeAge > 2)
				s.orangeSpeed = Math.min(cfg.gelPropulsionSpeed / 20.0, s.velocity.horizontalDistance());
			// Ticks since the last ramp update, clamped to 0..10; the very first update counts as
			// one tick.
			int advance = s.budgetAge < 0 ? 1
					: Math.max(0, Math.min(10, p.tickCount - s.budgetAge));
			s.orangeSpeed = accelerate(s.orangeSpeed, cfg.gelPropulsionSpeed / 20.0,
					cfg.gelPropulsionAcceleration / 400.0, advance);
			s.budgetAge = p.tickCount;
			s.orangeAge = p.tickCount;
			authorized = step.horizontalDistance() <= s.orangeSpeed + 0.35 && Math.abs(step.y) <= 0.8;
		} else if (p.tickCount - s.orangeAge <= 40) {
			// For 40 ticks after leaving orange gel, the carried speed decays by 0.91 per tick
			// after a 2-tick grace; e.g. 0.5 five ticks later allows 0.5·0.91³ ≈ 0.377, plus 0.35.
			// Vertical motion must stay within 0.3 of the last accepted vertical velocity.
			double horizontal = s.orangeSpeed * Math.pow(0.91, Math.max(0, p.tickCount - s.orangeAge - 2));
			authorized = step.horizontalDistance() <= horizontal + 0.35 && Math.abs(step.y - s.velocity.y) <= 0.3;
		}
		var incoming = s.velocity;
		// Within 2 ticks of the last accepted step, the bounce uses whichever of the last two
		// velocities pointed harder into the blue surface, meaning a lower dot product with its
		// outward normal.
		if (contact.blue != null && p.tickCount - s.acceptedAge <= 2
				&& s.previousVelocity.dot(contact.blue) < incoming.dot(contact.blue))
			incoming = s.previousVelocity;
		if (contact.blue != null && !p.isShiftKeyDown()
				&& GelMotion.playerRepulsion(incoming, GelMotion.jumping(p))
				&& step.dot(contact.blue) > 0.1) {
			// Bounce strength uses the larger of the vanilla and tracked fall distances.
			var launch = GelMotion.playerBounce(incoming, contact.blue, PortalConfig.get(p.level()),
					Math.max(p.fallDistance, s.fallen), s.gravity);
			// The first bounce step must match the launch at phase 0. Failing that, a
			// collision-clipped match at phases 0 to 3 counts and stores the clipped velocity.
			if (inFlightEnvelope(step, launch, 0, s.gravity)) {
				authorized = true;
				s.pendingBlue = launch;
			} else if (collisionCheck) {
				int phase = clippedFlightPhase(p, step, launch, 0, 3);
				if (phase >= 0) {
					authorized = true;
					s.pendingBlue = launch;
					s.pendingPhase = phase;
					s.pendingVelocity = flightVelocity(launch, phase, PlayerGravity.acceleration(p));
				}
			}
		}
		// An existing flight of up to 800 ticks continues when the step matches one of the next
		// three phases, or a collision-clipped version of them.
		if (s.pendingBlue == null && s.blueVelocity != null && p.tickCount - s.blueAge <= 800) {
			int phase = nextFlightPhase(step, s.blueVelocity, s.bluePhase, s.gravity);
			if (phase >= 0) {
				authorized = true;
				s.pendingPhase = phase;
			} else if (collisionCheck) {
				phase = clippedFlightPhase(p, step, s.blueVelocity, s.bluePhase + 1, s.bluePhase + 3);
				if (phase >= 0) {
					authorized = true;
					s.pendingPhase = phase;
					s.pendingVelocity = flightVelocity(s.blueVelocity, phase, s.gravity);
				}
			}
		}
		s.pendingTarget = target;
		s.pendingBefore = current;
		boolean gelContext = customGravity || contact.orange || contact.blue != null
				|| p.tickCount - s.orangeAge <= 40
				|| s.blueVelocity != null && p.tickCount - s.blueAge <= 800;
		// In a gel context, refuses a step that collides or meets a portal entry, and any
		// unauthorized step longer than 8 blocks (64 squared).
		if (collisionCheck && gelContext && (!collisionFree(p, step) || step.lengthSqr() > 64 && !authorized)) {
			s.blocked = true;
			return 0;
		}
		// The limit becomes the exact squared distance from tickOrigin, never below vanilla, so
		// the step passes; a non-finite distance falls back to vanilla.
		if (authorized && !(s.credits < 1)) {
			s.pendingAuthorized = true;
			double total = target.distanceToSqr(tickOrigin);
			return Double.isFinite(total) ? Math.max(vanilla, total) : vanilla;
		}
		// Only authorized steps left without credit get here; long ones are still refused.
		if (collisionCheck && gelContext && step.lengthSqr() > 64) {
			s.blocked = true;
			return 0;
		}
		return vanilla;
	}

	/**
	 * Reflects only the latest allowance call, which resets the flag at its start.
	 */
	public static boolean blocked(State s) {
		return s.blocked;
	}

	/**
	 * Returns the first phase in first..last (capped at 800) whose prediction was altered by
	 * collision resolution and whose clipped result equals the candidate within 1e-3 blocks, or -1
	 * if none matches. It uses the player's current gravity.
	 */
	private static int clippedFlightPhase(ServerPlayer p, Vec3 candidate, Vec3 launch, int first, int last) {
		for (int phase = first; phase <= Math.min(800, last); phase++) {
			var expected = flightVelocity(launch, phase, PlayerGravity.acceleration(p));
			var allowed = ((GelCollisionAccessor) p).justifylasers$resolveGelMovement(expected);
			if (allowed.distanceToSqr(expected) > 1.0e-6 && allowed.distanceToSqr(candidate) < 1.0e-6)
				return phase;
		}
		return -1;
	}

	/**
	 * True only if the step is finite and at most 64 blocks (4096 squared), the swept box lies
	 * inside the world border over loaded chunks, the step meets no portal entry, and collision
	 * resolution changes it by less than 1e-4 blocks.
	 */
	public static boolean collisionFree(ServerPlayer p, Vec3 step) {
		if (!finite(step) || step.lengthSqr() > 4096
				|| !loadedSweep(p, p.getBoundingBox().expandTowards(step)))
			return false;
		for (var link : PortalNetwork.links(p.level()))
			if (Double.isFinite(PortalAperture.fraction(link.entry(), p.getBoundingBox(), step)))
				return false;
		var allowed = ((GelCollisionAccessor) p).justifylasers$resolveGelMovement(step);
		return allowed.distanceToSqr(step) < 1.0e-8;
	}

	public static boolean loadedSweep(Entity entity, AABB box) {
		Level world = entity.level();
		if (!world.getWorldBorder().isWithinBounds(box))
			return false;
		// >>4 and <<4 convert between block and chunk coordinates for every column the box
		// touches; flooring first puts x −0.5 in chunk −1.
		for (int x = Mth.floor(box.minX) >> 4; x <= Mth.floor(box.maxX) >> 4; x++)
			for (int z = Mth.floor(box.minZ) >> 4; z <= Mth.floor(box.maxZ) >> 4; z++)
				if (!world.hasChunkAt(new BlockPos(x << 4, 0, z << 4)))
					return false;
		return true;
	}

	/**
	 * Commits only if the player ended within 1e-4 blocks of the pending target; in every case the
	 * pending move is cleared afterwards.
	 */
	public static void accepted(State s, ServerPlayer p) {
		if (s.pendingTarget == null)
			return;
		if (p.position().distanceToSqr(s.pendingTarget) < 1.0e-8) {
			double dy = p.getY() - s.pendingBefore.y;
			// A descent adds to the tracked fall (capped at 1024), a rise or a bounce resets it to
			// 0, and level motion keeps it; e.g. 2.0 plus a 0.5 drop gives 2.5.
			s.fallen = dy < 0 ? Math.min(1024, s.fallen - dy) : dy > 0 || s.pendingBlue != null ? 0 : s.fallen;
			s.previousVelocity = s.velocity;
			// A collision-clipped flight match stores the predicted velocity instead of the raw
			// displacement.
			s.velocity = s.pendingVelocity != null ? s.pendingVelocity : p.position().subtract(s.pendingBefore);
			s.acceptedPosition = p.position();
			s.acceptedAge = p.tickCount;
			// Only authorized steps cost a credit; a bounce starts a new flight at its matched
			// phase, while a continued flight moves to the matched phase.
			if (s.pendingAuthorized) {
				s.credits -= 1;
				if (s.pendingBlue != null) {
					s.blueVelocity = s.pendingBlue;
					s.blueAge = p.tickCount;
					s.bluePhase = Math.max(0, s.pendingPhase);
				} else if (s.pendingPhase >= 0)
					s.bluePhase = s.pendingPhase;
			}
		}
		s.pendingTarget = null;
		s.pendingBlue = null;
		s.pendingAuthorized = false;
	}

	/**
	 * e.g. a launch y of 0.5 at phase 2 predicts (0.5+3.92)·0.9604 − 3.92 ≈ 0.325, which passes
	 * the −0.05 floor.
	 */
	public static boolean validatedLift(State s, ServerPlayer p) {
		return s.blueVelocity != null && p.tickCount - s.acceptedAge <= 3
				&& p.tickCount - s.blueAge <= 800
				&& inFlightEnvelope(s.velocity, s.blueVelocity, s.bluePhase, s.gravity)
				&& flightVelocity(s.blueVelocity, s.bluePhase, s.gravity).y >= -0.05;
	}

	/**
	 * Starts a fresh flight from velocity at phase 0 with full credits and no fall, and drops any
	 * pending move.
	 */
	public static void ballisticLaunch(ServerPlayer p, Vec3 velocity) {
		var s = ((Carrier) p.connection).justifylasers$gelAllowance();
		s.dimension = p.level().dimension().identifier();
		s.acceptedPosition = p.position();
		s.velocity = velocity;
		s.previousVelocity = Vec3.ZERO;
		s.gravity = PlayerGravity.acceleration(p);
		s.blueVelocity = velocity;
		s.blueAge = p.tickCount;
		s.bluePhase = 0;
		s.fallen = 0;
		s.age = p.tickCount;
		s.acceptedAge = p.tickCount;
		s.credits = 10.0;
		s.pendingTarget = null;
		s.pendingBlue = null;
		s.pendingAuthorized = false;
	}

	public static int nextFlightPhase(Vec3 candidate, Vec3 launch, int previous) {
		return nextFlightPhase(candidate, launch, previous, 0.08);
	}

	/**
	 * Among phases previous+1 to previous+3 (capped at 800) that fit the ±0.6 / ±1.2 box, returns
	 * the nearest, or -1 if none fits; a previous outside 0..799 fails at once.
	 */
	public static int nextFlightPhase(Vec3 candidate, Vec3 launch, int previous, double gravity) {
		if (!finite(candidate) || previous < 0 || previous >= 800)
			return -1;
		int best = -1;
		double error = Double.POSITIVE_INFINITY;
		for (int phase = previous + 1; phase <= Math.min(800, previous + 3); phase++) {
			Vec3 expected = flightVelocity(launch, phase, gravity);
			double distance = candidate.distanceToSqr(expected);
			if (Math.abs(candidate.x - expected.x) <= 0.6
					&& Math.abs(candidate.z - expected.z) <= 0.6
					&& Math.abs(candidate.y - expected.y) <= 1.2
					&& distance < error) {
				best = phase;
				error = distance;
			}
		}
		return best;
	}

	/**
	 * Movement may differ from velocity by at most 1.5 blocks (2.25 squared), and start must be
	 * within 1.5 blocks of the player.
	 */
	public static boolean authorizePortal(ServerPlayer p, Vec3 start, Vec3 movement, Vec3 velocity) {
		if (!finite(movement) || !finite(velocity) || movement.length() > 64
				|| velocity.length() > 64 || movement.distanceToSqr(velocity) > 2.25
				|| start.distanceToSqr(p.position()) > 2.25)
			return false;
		var s = ((Carrier) p.connection).justifylasers$gelAllowance();
		// Runs without collision checks, and its limit is ignored; it still refills credits,
		// updates the orange ramp and may rebuild tracking.
		allowance(s, p, p.position().add(movement), p.position(), 0.0, false);
		boolean allowed = s.pendingAuthorized;
		// Clearing the pending move keeps the next accepted call from committing this dry run.
		s.pendingTarget = null;
		s.pendingBlue = null;
		s.pendingAuthorized = false;
		return allowed;
	}

	/**
	 * Restarts the flight from the player's current motion at phase 0 and costs one credit, never
	 * going below 0.
	 */
	public static void crossedPortal(ServerPlayer p) {
		var s = ((Carrier) p.connection).justifylasers$gelAllowance();
		s.acceptedPosition = p.position();
		s.velocity = p.getDeltaMovement();
		s.previousVelocity = Vec3.ZERO;
		s.age = p.tickCount;
		s.acceptedAge = p.tickCount;
		s.fallen = 0;
		s.gravity = PlayerGravity.acceleration(p);
		s.blueVelocity = p.getDeltaMovement();
		s.blueAge = p.tickCount;
		s.bluePhase = 0;
		s.credits = Math.max(0, s.credits - 1);
		s.pendingTarget = null;
		s.pendingBlue = null;
		s.pendingAuthorized = false;
	}

	/**
	 * Checks painted coatings within 1.1 blocks of the body first; then, if GelMotion.coating is
	 * nonzero, it checks the block faces touching the player.
	 */
	private static Contact contact(ServerPlayer p, Vec3 step) {
		AABB body = p.getBoundingBox();
		var paint = GelNetwork.paint(p.level());
		boolean orange = false;
		Vec3 blue = null;
		for (var pos : BlockPos.betweenClosed(
				BlockPos.containing(body.minX - 1.1, body.minY - 1.1, body.minZ - 1.1),
				BlockPos.containing(body.maxX + 1.1, body.maxY + 1.1, body.maxZ + 1.1))) {
			var chunk = paint.chunk(ChunkPos.pack(pos));
			if (chunk == null)
				continue;
			for (var coating : chunk.at(pos)) {
				if (!GelBridgeSurface.valid(p.level(), coating))
					continue;
				var face = coating.face();
				// Orange needs a face whose normal points more than 0.55 upward and overlaps the
				// body within 0.12; among blue faces, the normal that best follows the step wins.
				if (face.normal().y > 0.55 && face.overlaps(body, coating.orange(), 0.12))
					orange = true;
				if (face.overlaps(body, coating.blue(), 0.12)
						&& (blue == null || step.dot(face.normal()) > step.dot(blue)))
					blue = face.normal();
			}
		}
		int coating = GelMotion.coating(p);
		if (coating != 0)
			for (var face : Direction.values()) {
				var normal = Vec3.atLowerCornerOf(face.getUnitVec3i());
				// Shifting the slightly shrunk box 0.08 against a face direction finds a touching
				// surface with that outward normal; e.g. UP probes the floor.
				if (p.level().getBlockCollisions(p, body.deflate(1.0e-5).move(normal.scale(-0.08))).iterator()
						.hasNext()) {
					// A value of 2 makes a touched floor orange; a value of 1 makes blue any
					// touched face that the step leaves by more than 0.1.
					if (coating == 2 && face == Direction.UP)
						orange = true;
					if (coating == 1 && step.dot(normal) > 0.1
							&& (blue == null || step.dot(normal) > step.dot(blue)))
						blue = normal;
				}
			}
		return new Contact(orange, blue);
	}
}
