/*
 * Applies gel effects to entities as they move: each entity carries a State (reached through
 * Carrier) that holds its coat, its last contact, bounce and boost ticks, and a pending velocity.
 * Within a tick, contact, nativeContact or propulsion scan painted faces near the entity and the
 * entity's own coat, then store a bounce or propulsion vector in pending and stamp contactTick.
 * crossed rotates that vector when the entity passes a portal, and finish writes it to the
 * entity's velocity only if it was produced on the current tick. playerJump instead sets velocity
 * directly and clears pending. read and write keep the coat in the "JustifyGel" tag.
 */
package net.draviria.justifylasers.loader.neoforge.gel;

import java.util.function.Consumer;
import java.util.function.Function;

import net.draviria.justifylasers.loader.neoforge.config.PortalConfig;
import net.draviria.justifylasers.loader.neoforge.entity.CarriedBlockEntity;
import net.draviria.justifylasers.loader.neoforge.entity.GelBlobEntity;
import net.draviria.justifylasers.loader.neoforge.entity.PhysicalCubeEntity;
import net.draviria.justifylasers.loader.neoforge.entity.TurretEntity;
import net.draviria.justifylasers.loader.neoforge.funnel.FunnelMotion;
import net.draviria.justifylasers.loader.neoforge.physics.RigidBodyWorld;
import net.draviria.justifylasers.loader.neoforge.portal.PortalCarry;
import net.draviria.justifylasers.loader.neoforge.portal.PortalFrame;
import net.draviria.justifylasers.loader.neoforge.portal.PortalTraversal;
import net.draviria.justifylasers.loader.neoforge.registry.ModGels;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Gel response to swept movement.
 *
 * <p>Blue gel (repulsion) bounces an entity off the surface it was blocked by. Orange gel
 * (propulsion) accelerates an entity along its input direction while it touches a painted floor.</p>
 */
public final class GelMotion {
	/**
	 * state() casts every entity to this interface, so any entity given to these methods must
	 * implement it or the cast throws ClassCastException.
	 */
	public interface Carrier {
		State justifylasers$gelState();
	}

	public static final class State {
		public int coat;
		/**
		 * Starting at -999 makes tickCount minus these ticks large for a new entity, so no
		 * cooldown or "recent" check passes by accident.
		 */
		int contactTick = -999, bounceTick = -999, appliedTick = -999, boostTick = -999;
		boolean speedSound;
		double speed;
		/**
		 * Velocity waiting to be applied by finish; it only counts while contactTick equals the
		 * entity's current tick.
		 */
		Vec3 pending;
		Vec3 bounceNormal;
		boolean jumpHeld;
		int jumpInputTick = -999;
	}

	/**
	 * Replaceable hook; the default does nothing.
	 */
	public static Consumer<Player> sampleInput = player -> {};

	/**
	 * Stores the jump key together with the tick it was seen, so jumping() can judge how old the
	 * sample is.
	 */
	public static void input(Player player, boolean jumping) {
		State state = state(player);
		state.jumpHeld = jumping;
		state.jumpInputTick = player.tickCount;
	}

	/**
	 * Example: input recorded at tick 100 counts as held through tick 115 and expires at 116.
	 */
	public static boolean jumping(Player player) {
		State state = state(player);
		// The sampled jump key stays valid for a few ticks to tolerate late input packets.
		return state.jumpHeld && player.tickCount - state.jumpInputTick <= 15;
	}

	/**
	 * A held jump key always allows a bounce; otherwise the squared length is compared, avoiding a
	 * square root. Example: incoming (0,-0.4,0) gives 0.16 and passes, while (0.3,0,0) gives 0.09
	 * and fails.
	 */
	public static boolean playerRepulsion(Vec3 incoming, boolean held) {
		return held || incoming.lengthSqr() >= 0.12249999999999998;
	}

	/**
	 * Hook that supplies a player's movement input for propulsion; the default of zero means
	 * players get no propulsion direction until it is replaced.
	 */
	public static Function<Player, Vec3> controls = player -> Vec3.ZERO;

	public static State state(Entity entity) {
		return ((Carrier) entity).justifylasers$gelState();
	}

	public static int coating(Entity entity) {
		return state(entity).coat;
	}

	public static void coat(Entity entity, GelKind kind) {
		if (entity instanceof GelBlobEntity || entity.isRemoved()) return;
		if (entity instanceof CarriedBlockEntity block && !GelSurfacePolicy.allows(block.blockState())) {
			return;
		}
		// Players are only coated when the config allows it.
		if (entity instanceof Player && !PortalConfig.get(entity.level()).gelCoatsPlayers) {
			state(entity).coat = 0;
			return;
		}
		int previous = state(entity).coat;
		// Cleansing clears the coat; every other kind stores ordinal + 1, so 0 always means
		// uncoated. contact treats coat 1 with bounce handling and coat 2 with propulsion
		// handling.
		state(entity).coat = kind == GelKind.CLEANSING ? 0 : kind.ordinal() + 1;
		// Called on every coat, including when the value is unchanged or cleared.
		GelNetwork.trackCoat(entity);
		// Cubes are woken only when the coat actually changed, so repainting with the same kind
		// leaves a resting cube asleep.
		if (previous != state(entity).coat && entity instanceof PhysicalCubeEntity cube) {
			RigidBodyWorld.wake(cube);
		}
		// The turret reacts to repulsion gel even when it already had that coat.
		if (kind == GelKind.REPULSION && entity instanceof TurretEntity turret) {
			turret.repulsionBounce();
		}
	}

	public static void read(Entity entity, CompoundTag tag) {
		// Out-of-range values are clamped. Example: a stored 7 becomes 4, and a missing key
		// becomes 0.
		state(entity).coat = Mth.clamp(tag.getIntOr("JustifyGel", 0), 0, 4);
		if (state(entity).coat == 3 || (!entity.level().isClientSide() && entity instanceof Player && !PortalConfig.get(entity.level()).gelCoatsPlayers)) state(entity).coat = 0;
		if (state(entity).coat != 0) GelNetwork.trackCoat(entity);
	}

	public static void write(Entity entity, CompoundTag tag) {
		// Only a non-zero coat is saved, which read turns back into 0 when the key is absent.
		if (state(entity).coat != 0) tag.putInt("JustifyGel", state(entity).coat);
	}

	/**
	 * Excludes dead, spectating, no-physics, riding and held entities. On the client, a player
	 * qualifies only when it is locally controlled.
	 */
	private static boolean eligible(Entity entity) {
		return ModGels.BLOB != null
				&& entity.isAlive()
				&& !entity.isSpectator()
				&& !entity.noPhysics
				&& !(entity instanceof GelBlobEntity)
				&& !entity.isPassenger()
				&& !PortalCarry.isHeld(entity)
				&& !(entity instanceof PhysicalCubeEntity cube && cube.holder() != null)
				&& (!entity.level().isClientSide() || !(entity instanceof Player) || PortalTraversal.locallyControlled.test(entity));
	}

	/** @param requested movement asked for; @param allowed movement left after collision. */
	public static void contact(Entity entity, Vec3 requested, Vec3 allowed) {
		// Entities a funnel supports get no gel response at all.
		if (!eligible(entity) || FunnelMotion.supported(entity)) return;
		State state = state(entity);
		// Water washes any coat off and skips gel for this move.
		if (entity.isInWater()) {
			state.coat = 0;
			return;
		}
		// The probe is the bounding box at the position left after collision.
		AABB probe = entity.getBoundingBox().move(allowed);
		GelPaint paint = GelNetwork.paint(entity.level());
		boolean blue = false, orange = false;
		Direction bridgeSide = Direction.UP;
		Vec3 paintedNormal = null;
		double bestBlueImpact = 0.0;
		// Very large boxes are skipped so the block scan, 1.1 blocks beyond each side, stays
		// bounded.
		if (probe.getSize() > 8.0) return;
		for (BlockPos position : BlockPos.betweenClosed(
				BlockPos.containing(probe.minX - 1.1, probe.minY - 1.1, probe.minZ - 1.1),
				BlockPos.containing(probe.maxX + 1.1, probe.maxY + 1.1, probe.maxZ + 1.1))) {
			GelPaint.Chunk chunk = paint.chunk(ChunkPos.pack(position));
			if (chunk == null) continue;
			for (GelPaint.Coating coating : chunk.at(position)) {
				GelFace face = coating.face();
				if (!GelBridgeSurface.valid(entity.level(), coating)) continue;
				// Orange counts only on faces whose normal points mostly upward (y > 0.55).
				if (coating.orange() != 0L && face.normal().y > 0.55
						&& face.overlaps(probe, coating.orange(), 0.08)) orange = true;
				// Among overlapping blue faces, the one hit hardest wins, and only if movement
				// along its normal was actually cut. Example: requested (0,-0.5,0) and allowed
				// (0,0,0) against a floor with normal (0,1,0) give impact 0.5 with blocking, so it
				// is chosen. A wall with normal (1,0,0) gives impact 0 and is ignored, because
				// bestBlueImpact starts at 0.
				if (coating.blue() != 0L && face.overlaps(probe, coating.blue(), 0.065)) {
					double impact = -requested.dot(face.normal());
					boolean actuallyBlocked = Math.abs(requested.subtract(allowed).dot(face.normal())) > 1.0e-6;
					if (actuallyBlocked && impact > bestBlueImpact) {
						blue = true;
						bridgeSide = face.side();
						paintedNormal = face.normal();
						bestBlueImpact = impact;
					}
				}
			}
		}
		Vec3 loss = requested.subtract(allowed);
		// A coat-1 entity bounces off any block that stopped it, even an unpainted one; the side
		// comes from the axis that lost the most movement. Example: loss (0,-0.3,0.1) selects UP,
		// and loss (0.2,0,-0.1) selects WEST.
		if (state.coat == 1 && loss.lengthSqr() > 1.0e-9 && !blue) {
			blue = true;
			bridgeSide = Math.abs(loss.y) >= Math.max(Math.abs(loss.x), Math.abs(loss.z))
					? (loss.y < 0.0 ? Direction.UP : Direction.DOWN)
					: Math.abs(loss.x) > Math.abs(loss.z)
					? (loss.x < 0.0 ? Direction.EAST : Direction.WEST)
					: (loss.z < 0.0 ? Direction.SOUTH : Direction.NORTH);
		}
		// A coat-2 entity whose downward motion was stopped acts as if it stood on orange floor.
		if (state.coat == 2 && requested.y < 0.0 && allowed.y > requested.y + 1.0e-6) {
			orange = true;
		}
		Vec3 normal = blue
				? (paintedNormal != null ? paintedNormal : Vec3.atLowerCornerOf(bridgeSide.getUnitVec3i()))
				: Vec3.ZERO;
		// This lets a player bounce again inside the 3-tick cooldown when a wall faces opposite to
		// the last bounce normal, as when bouncing between two facing walls; it never fires on the
		// bounce tick itself.
		boolean playerReverse = entity instanceof Player
				&& entity.tickCount > state.bounceTick
				&& state.bounceNormal != null
				&& Math.abs(normal.y) < 0.1
				&& normal.dot(state.bounceNormal) < -0.5;
		// Use whichever of the requested movement and the current velocity is larger.
		Vec3 incoming = requested.lengthSqr() > entity.getDeltaMovement().lengthSqr()
				? requested : entity.getDeltaMovement();
		// Sneaking players never bounce; other players need the jump key held or enough speed.
		boolean playerReady = !(entity instanceof Player player)
				|| (!player.isShiftKeyDown() && playerRepulsion(incoming, jumping(player)));
		if (blue && (entity.tickCount - state.bounceTick >= 3 || playerReverse) && playerReady) {
			GelAudio.motion(entity, GelAudio.Cue.BOUNCE);
			PortalConfig config = GelNetwork.config(entity.level());
			state.pending = entity instanceof Player player
					? playerBounce(incoming, normal, config, player.fallDistance,
							PlayerGravity.acceleration(player))
					: bounce(incoming, normal, config);
			state.bounceTick = entity.tickCount;
			state.bounceNormal = normal;
			state.contactTick = entity.tickCount;
			// Fall distance is cleared so the bounce does not also cause fall damage.
			entity.fallDistance = 0.0;
			if (entity instanceof TurretEntity turret) turret.repulsionBounce();
		} else if (orange) {
			Vec3 preMove = entity.getDeltaMovement();
			// An axis counts as blocked when requested and allowed differ by more than 1e-6.
			// Example: requested (0.2,-0.1,0) and allowed (0.2,0,0) keep the previous x and z and
			// zero y.
			Vec3 remaining = new Vec3(
					Math.abs(requested.x - allowed.x) > 1.0e-6 ? 0.0 : preMove.x,
					Math.abs(requested.y - allowed.y) > 1.0e-6 ? 0.0 : preMove.y,
					Math.abs(requested.z - allowed.z) > 1.0e-6 ? 0.0 : preMove.z);
			// Non-players keep only the velocity components that were not blocked.
			propulsion(entity, state, entity instanceof Player ? requested : remaining,
					Math.max(requested.horizontalDistance(), preMove.horizontalDistance()));
		}
	}

	/** Gel response to a contact reported with an explicit point and surface normal. */
	public static void nativeContact(Entity entity, Vec3 requested, Vec3 point, Vec3 awayFromSurface) {
		// Uses the same eligibility, funnel and water rules as contact.
		if (!eligible(entity) || FunnelMotion.supported(entity)) return;
		State state = state(entity);
		if (entity.isInWater()) {
			state.coat = 0;
			return;
		}
		double lengthSquared = awayFromSurface.lengthSqr();
		// A non-finite or near-zero normal cannot be normalized, so the contact is ignored.
		if (!Double.isFinite(lengthSquared) || lengthSquared < 1.0e-12) return;
		Vec3 normal = awayFromSurface.scale(1.0 / Math.sqrt(lengthSquared));
		double rawImpact = -requested.dot(normal);
		// The entity's own coat alone enables blue; orange also needs an upward-facing surface.
		boolean blue = state.coat == 1;
		boolean orange = state.coat == 2 && normal.y > 0.55;
		// A painted face near the contact point overrides the reported normal.
		Vec3 healedNormal = null;
		double healedImpact = Double.NEGATIVE_INFINITY;
		GelPaint paint = GelNetwork.paint(entity.level());
		AABB contact = new AABB(point, point);
		for (BlockPos position : BlockPos.betweenClosed(
				BlockPos.containing(point.add(-1.1, -1.1, -1.1)),
				BlockPos.containing(point.add(1.1, 1.1, 1.1)))) {
			GelPaint.Chunk chunk = paint.chunk(ChunkPos.pack(position));
			if (chunk == null) continue;
			for (GelPaint.Coating coating : chunk.at(position)) {
				GelFace face = coating.face();
				if (!GelBridgeSurface.valid(entity.level(), coating)
						|| face.normal().dot(normal) < 0.5) continue;
				// healedImpact starts at negative infinity, so any overlapping blue face replaces
				// the reported normal, even one with negative impact.
				if (coating.blue() != 0L && face.overlaps(contact, coating.blue(), 0.065)) {
					blue = true;
					double impact = -requested.dot(face.normal());
					if (impact > healedImpact) {
						healedImpact = impact;
						healedNormal = face.normal();
					}
				}
				orange |= normal.y > 0.55 && face.normal().y > 0.55
						&& coating.orange() != 0L && face.overlaps(contact, coating.orange(), 0.08);
			}
		}
		if (healedNormal != null) {
			normal = healedNormal;
			rawImpact = healedImpact;
		}
		// The entity must be moving into the surface. This path uses the plain bounce with zero
		// fall distance and gravity 0.08, without the player wall lift.
		if (blue && rawImpact > 1.0e-6 && entity.tickCount - state.bounceTick >= 3
				&& !(entity instanceof Player player && player.isShiftKeyDown())) {
			GelAudio.motion(entity, GelAudio.Cue.BOUNCE);
			state.pending = bounce(requested, normal, GelNetwork.config(entity.level()));
			state.bounceTick = entity.tickCount;
			state.contactTick = entity.tickCount;
			entity.fallDistance = 0.0;
			if (entity instanceof TurretEntity turret) turret.repulsionBounce();
		} else if (orange && rawImpact >= -1.0e-6) {
			propulsion(entity, state, entity.getDeltaMovement(), entity.getDeltaMovement().horizontalDistance());
		}
	}

	private static void propulsion(Entity entity, State state, Vec3 remaining, double previousHorizontal) {
		// Flying players get no propulsion.
		if (entity instanceof Player player && player.getAbilities().flying) return;
		// Propulsion runs at most once per tick and never on a tick that already bounced.
		if (entity.tickCount == state.boostTick || entity.tickCount == state.bounceTick) return;
		// Living non-players turn their strafe and forward input into world space by rotating it
		// with their yaw.
		Vec3 input = entity instanceof Player player ? controls.apply(player)
				: entity instanceof LivingEntity living
				? new Vec3(living.xxa, 0.0, living.zza).yRot((float)Math.toRadians(-entity.getYRot()))
				: Vec3.ZERO;
		// Non-players without input only slide; cubes keep their own motion.
		if (!(entity instanceof Player)
				&& input.horizontalDistanceSqr() < 1.0e-7) {
			// Cubes keep their own velocity; other entities slide with passive deceleration.
			// boostTick is still stamped, so slippery() stays true.
			if (!(entity instanceof PhysicalCubeEntity)) {
				state.pending = passivePropulsion(remaining, GelNetwork.config(entity.level()));
			}
			state.boostTick = entity.tickCount;
			state.contactTick = entity.tickCount;
			return;
		}
		// The enter cue plays once per run; finish plays the exit cue after more than 3 ticks
		// without a boost.
		if (!state.speedSound) {
			state.speedSound = true;
			GelAudio.motion(entity, GelAudio.Cue.SPEED_ENTER);
		}
		if (input.horizontalDistanceSqr() > 1.0e-7) {
			Vec3 direction = new Vec3(input.x, 0.0, input.z).normalize();
			PortalConfig config = GelNetwork.config(entity.level());
			// After a break of more than two ticks, speed restarts from the current horizontal speed.
			state.speed = entity.tickCount - state.boostTick > 2 ? previousHorizontal : state.speed;
			// Speed never drops below the current horizontal motion and rises by the acceleration
			// / 400 each tick, up to the speed / 20. Example: with speed 20 and acceleration 40
			// the cap is 1.0 and the step is 0.1, so 0.3 becomes 0.4, then 0.5.
			state.speed = Math.min(config.gelPropulsionSpeed / 20.0,
					Math.max(previousHorizontal, state.speed)
							+ config.gelPropulsionAcceleration / 400.0);
			// Vertical velocity is left unchanged, so propulsion does not affect jumping or
			// falling.
			state.pending = new Vec3(direction.x * state.speed,
					entity.getDeltaMovement().y, direction.z * state.speed);
			state.contactTick = entity.tickCount;
		} else state.speed = 0.0;
		state.boostTick = entity.tickCount;
	}

	/** Slowly decelerates horizontal motion on orange gel; vertical motion is kept. */
	public static Vec3 passivePropulsion(Vec3 remaining, PortalConfig config) {
		double length = remaining.horizontalDistance();
		// Non-finite motion stops the entity completely.
		if (!Double.isFinite(length)) return Vec3.ZERO;
		// Below 0.005 horizontal speed the slide stops. Above it, each call keeps 98.5%, so 0.2
		// becomes 0.197.
		if (length < 5.0 / 1000.0) return new Vec3(0.0, remaining.y, 0.0);
		return new Vec3(remaining.x * 0.985,
				remaining.y, remaining.z * 0.985);
	}

	public static Vec3 bounce(Vec3 remaining, Vec3 normal) {
		// Uses the config from PortalConfig.get() rather than one looked up for a level.
		return bounce(remaining, normal, PortalConfig.get());
	}

	public static Vec3 bounce(Vec3 remaining, Vec3 normal, PortalConfig config) {
		// Defaults to no fall distance and gravity 0.08.
		return bounce(remaining, normal, config, 0.0, 0.08);
	}

	/** Bounces a jumping player off blue gel beneath them. */
	public static void playerJump(Player player) {
		if (!eligible(player) || player.getAbilities().flying || player.isShiftKeyDown()
				|| FunnelMotion.supported(player)) return;
		State state = state(player);
		// Do not retrigger right after a bounce.
		if (player.tickCount - state.bounceTick < 3) return;
		AABB box = player.getBoundingBox();
		// A coat-1 player standing on any block counts: the box, shrunk by 1e-5 and moved 0.08
		// down, is tested for collisions.
		boolean blue = state.coat == 1
				&& player.level().getBlockCollisions(player,
						box.deflate(1.0e-5).move(0.0, -0.08, 0.0)).iterator().hasNext();
		GelPaint paint = GelNetwork.paint(player.level());
		// The scan runs from 1.1 below the feet to 0.1 above them, looking for upward-facing blue
		// faces under the box.
		for (BlockPos position : BlockPos.betweenClosed(
				BlockPos.containing(box.minX - 1.0, box.minY - 1.1, box.minZ - 1.0),
				BlockPos.containing(box.maxX + 1.0, box.minY + 0.1, box.maxZ + 1.0))) {
			GelPaint.Chunk chunk = paint.chunk(ChunkPos.pack(position));
			if (chunk == null) continue;
			for (GelPaint.Coating coating : chunk.at(position)) {
				if (coating.blue() != 0L && coating.face().normal().y > 0.55
						&& GelBridgeSurface.valid(player.level(), coating)
						&& coating.face().overlaps(box, coating.blue(), 0.08)) blue = true;
			}
		}
		if (!blue) return;
		Vec3 normal = new Vec3(0.0, 1.0, 0.0);
		// The normal points straight up, so playerBounce adds no wall lift. Fall distance 0 means
		// the bounce reaches only the configured jump height.
		Vec3 motion = playerBounce(player.getDeltaMovement(), normal,
				GelNetwork.config(player.level()), 0.0, PlayerGravity.acceleration(player));
		// Drop a queued collision vector so finish() does not overwrite this impulse.
		state.pending = null;
		// Velocity is set at once rather than through pending.
		player.setDeltaMovement(motion);
		state.bounceTick = player.tickCount;
		state.bounceNormal = normal;
		state.contactTick = player.tickCount;
		player.fallDistance = 0.0;
		GelAudio.motion(player, GelAudio.Cue.BOUNCE);
	}

	/** Player repulsion; wall bounces also lift the player by at least the gel jump height. */
	public static Vec3 playerBounce(Vec3 remaining, Vec3 normal, PortalConfig config,
			double fallDistance, double playerGravity) {
		Vec3 motion = bounce(remaining, normal, config, fallDistance, playerGravity);
		// Only near-vertical walls (|normal.y| < 0.1) get the lift.
		if (Math.abs(normal.y) < 0.1) {
			double verticalTarget = GelPhysics.jumpSpeed(config.gelRepulsionJumpHeight, playerGravity);
			motion = new Vec3(motion.x, Math.max(motion.y, verticalTarget), motion.z);
		}
		// The result is capped at length 64 after the lift is added.
		return motion.lengthSqr() > 64.0 * 64.0 ? motion.normalize().scale(64.0) : motion;
	}

	public static Vec3 bounce(Vec3 remaining, Vec3 normal, PortalConfig config, double fallDistance) {
		// Player gravity comes from config.playerGravity / 400.
		return bounce(remaining, normal, config, fallDistance, config.playerGravity / 400.0);
	}

	public static Vec3 bounce(Vec3 remaining, Vec3 normal, PortalConfig config,
			double fallDistance, double playerGravity) {
		// Only the into-surface component is reflected; the tangential part is kept.
		double intoSurface = remaining.dot(normal);
		Vec3 tangent = remaining.subtract(normal.scale(intoSurface));
		double verticalTarget = GelPhysics.jumpSpeed(config.gelRepulsionJumpHeight, playerGravity);
		double limit = 64.0;
		// Only floor-like normals (y > 0.9) use the fall height, and it is capped at 1024.
		if (normal.y > 0.9 && fallDistance > config.gelRepulsionJumpHeight) {
			// Falling from higher than the jump height bounces back up to the fall height.
			double repairedHeight = Math.min(1024.0, fallDistance);
			verticalTarget = Math.max(verticalTarget, GelPhysics.jumpSpeed(repairedHeight, playerGravity));
		}
		Vec3 reversed = tangent.add(normal.scale(Math.max(
				normal.y > 0.0 ? verticalTarget : verticalTarget * 0.722222,
				Math.abs(intoSurface))));
		// Clamped to length 64 so no bounce exceeds that speed.
		return reversed.lengthSqr() > limit * limit ? reversed.normalize().scale(limit) : reversed;
	}

	public static boolean slippery(Entity entity) {
		// Also true for one tick after a boost, so an entity that just left orange gel still
		// slides.
		return coating(entity) == 2 || entity.tickCount - state(entity).boostTick <= 1;
	}

	public static void finish(Entity entity) {
		if (ModGels.BLOB == null) return;
		State state = state(entity);
		// Server-side players lose their coat every tick while the config forbids coating them.
		if (!entity.level().isClientSide() && entity instanceof Player
				&& !PortalConfig.get(entity.level()).gelCoatsPlayers) {
			state.coat = 0;
		}
		if (state.speedSound && entity.tickCount - state.boostTick > 3) {
			state.speedSound = false;
			GelAudio.motion(entity, GelAudio.Cue.SPEED_EXIT);
		}
		// A pending vector from an earlier tick is ignored here but not cleared.
		if (state.pending != null && state.contactTick == entity.tickCount) {
			entity.setDeltaMovement(state.pending);
			entity.fallDistance = 0.0;
			state.appliedTick = entity.tickCount;
			// A flying player who bounced this tick is taken off the ground so the new velocity is
			// not cancelled.
			if (entity instanceof Player player
					&& (player.getAbilities().flying && state.bounceTick == entity.tickCount)) {
				player.setOnGround(false);
			}
		}
		// Water clears the coat at once; rain clears it only on every tenth tick.
		if (entity.isInWater() || (entity.isInWaterOrRain() && entity.tickCount % 10 == 0)) state.coat = 0;
	}

	public static void finishNative(Entity entity) {
		finish(entity);
		// Clearing pending after applying it means a native contact vector is never reused on a
		// later tick.
		state(entity).pending = null;
	}

	/** Whether blue gel currently cushions the entity against fall damage. */
	public static boolean cushions(Entity entity) {
		if (ModGels.BLOB == null || (entity instanceof Player player && player.isShiftKeyDown())) return false;
		State state = state(entity);
		// Fall damage is cushioned on the bounce tick and the tick after it.
		if (state.bounceTick == entity.tickCount || state.bounceTick == entity.tickCount - 1) return true;
		if (state.coat == 1 && entity.onGround()) return true;
		AABB box = entity.getBoundingBox();
		if (box.getSize() > 8.0) return false;
		GelPaint paint = GelNetwork.paint(entity.level());
		// An empty paint store cannot cushion, so the scan is skipped.
		if (paint.size() == 0) return false;
		// The scan covers from 1.1 below the bottom of the box to 1.1 above it.
		for (BlockPos position : BlockPos.betweenClosed(
				BlockPos.containing(box.minX - 1.1, box.minY - 1.1, box.minZ - 1.1),
				BlockPos.containing(box.maxX + 1.1, box.minY + 1.1, box.maxZ + 1.1))) {
			GelPaint.Chunk chunk = paint.chunk(ChunkPos.pack(position));
			if (chunk == null) continue;
			for (GelPaint.Coating coating : chunk.at(position)) {
				if (coating.blue() != 0L && coating.face().normal().y > 0.55
						&& GelBridgeSurface.valid(entity.level(), coating)
						&& coating.face().overlaps(box, coating.blue(), 0.08)) return true;
			}
		}
		return false;
	}

	/** Carries a pending gel vector from this tick through a portal. */
	public static void crossed(Entity entity, PortalFrame entry, PortalFrame exit) {
		if (entity instanceof GelBlobEntity blob) blob.portalCrossed();
		State state = state(entity);
		// Only a vector produced this tick is rotated from the entry frame to the exit frame,
		// matching what finish will apply.
		if (state.pending != null && state.contactTick == entity.tickCount) {
			state.pending = entry.transformVector(exit, state.pending);
		}
	}

	private GelMotion() {
	}
}
