/*
 * Casts turret rays through a level and picks what a turret should shoot at. trace walks a ray one
 * leg at a time and stops at the nearest block, light bridge shape or entity. When a linked portal
 * is the nearest obstacle, it carries the ray through that portal into a new leg. acquire collects
 * living targets seen directly or through portal links, ranks them by distance and checks each one
 * with trace, so it returns only a target the ray actually reaches first. candidate applies the
 * range and forward-cone filters that both searches share.
 */
package net.draviria.justifylasers.loader.neoforge.turret;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import net.draviria.justifylasers.loader.neoforge.bridge.LightBridgeNetwork;
import net.draviria.justifylasers.loader.neoforge.entity.PhysicalCubeEntity;
import net.draviria.justifylasers.loader.neoforge.entity.TurretEntity;
import net.draviria.justifylasers.loader.neoforge.laser.CubeOptics;
import net.draviria.justifylasers.loader.neoforge.portal.PortalNetwork;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Turret ray casting and target acquisition, following rays through linked portals. */
public final class TurretRay {
	/**
	 * Maximum target distance for acquire, used both as the half-size of the search box and as the
	 * distance cutoff in candidate.
	 */
	public static final double RANGE = 32.0;
	/**
	 * Upper bound on legs in one trace, so a ray passing back and forth between facing portals
	 * stops after eight hops.
	 */
	private static final int HOPS = 8;
	/**
	 * One straight segment of a traced ray; a new leg starts each time the ray passes through a
	 * portal.
	 */
	public record Leg(Vec3 from, Vec3 to) {
	}

	public record Trace(List<Leg> legs, Entity hit) {
		/**
		 * legs is never empty, because trace adds a zero-length leg when its loop adds none, so
		 * getLast always has an element.
		 */
		public Vec3 end() {
			return legs.getLast().to();
		}
	}

	public record Aim(LivingEntity target, Vec3 direction, double distance) {
	}

	/**
	 * Turrets aim only at living, alive, non-spectator entities, and skip players whose abilities
	 * have instabuild set.
	 */
	public static boolean target(Entity entity) {
		return entity instanceof LivingEntity
				&& entity.isAlive()
				&& !entity.isSpectator()
				&& !(entity instanceof Player player && player.getAbilities().instabuild);
	}

	/**
	 * Returns the legs of the ray and the first entity struck; hit is null when the ray ended on a
	 * block or bridge shape, or ran out of range or hops.
	 */
	public static Trace trace(Entity owner, Vec3 from, Vec3 direction, double range) {
		Level level = owner.level();
		List<Leg> legs = new ArrayList<>(2);
		Entity candidate = null;
		Vec3 ray = direction.normalize();
		Vec3 position = from;
		// Range is capped at 64 whatever the caller passes.
		double remaining = Math.min(64.0, range);
		// each portal hop also costs a small fixed amount of range
		for (int hop = 0; hop < HOPS && remaining > 0.001; remaining -= 0.025, hop++) {
			Vec3 origin = position;
			Vec3 end = origin.add(ray.scale(remaining));
			BlockHitResult block = BlockGetter.traverseBlocks(origin, end, level, (context, cursor) -> {
				// A block in an unloaded chunk counts as a hit at the block centre, so the ray
				// does not run on past loaded terrain.
				if (!level.hasChunkAt(cursor)) {
					return new BlockHitResult(Vec3.atCenterOf(cursor), Direction.UP, cursor, false);
				}
				BlockState state = context.getBlockState(cursor);
				VoxelShape shape = state.getCollisionShape(context, cursor, CollisionContext.empty());
				return context.clipWithInteractionOverride(origin, end, cursor, shape, state);
			}, context -> BlockHitResult.miss(end, Direction.UP, BlockPos.containing(end)));
			Vec3 blockEnd = block.getLocation();
			double obstacleDistance = origin.distanceTo(blockEnd);
			// Light bridge collision shapes are clipped separately and replace the block hit when
			// they are closer.
			for (VoxelShape piece : LightBridgeNetwork.collisions(level, new AABB(origin, end).inflate(1.0E-3))) {
				BlockHitResult hit = piece.clip(origin, end, BlockPos.ZERO);
				if (hit != null && origin.distanceTo(hit.getLocation()) < obstacleDistance) {
					blockEnd = hit.getLocation();
					obstacleDistance = origin.distanceTo(blockEnd);
				}
			}
			// Both the portal search and the acceptance test allow 0.025 beyond the obstacle, so a
			// portal lying flush on a wall still wins over the wall behind it.
			PortalNetwork.Hit portal = PortalNetwork.intersect(level, origin, ray, Math.min(remaining, obstacleDistance + 0.025));
			if (portal != null && portal.distance() <= obstacleDistance + 0.025) {
				blockEnd = portal.point();
				obstacleDistance = portal.distance();
			}
			double best = obstacleDistance;
			// The entity search covers only the box up to the current obstacle and leaves out the
			// owner, non-pickable entities, spectators and dropped items.
			for (Entity entity : level.getEntities(owner, new AABB(origin, blockEnd).inflate(0.1), entity ->
					entity.isPickable()
							&& !entity.isSpectator()
							&& !(entity instanceof ItemEntity))) {
				Optional<Vec3> hit;
				// Physical cubes are tested against their oriented frame instead of the
				// axis-aligned bounding box.
				if (entity instanceof PhysicalCubeEntity cube) {
					CubeOptics.Hit cube_hit = cube.physicalFrame(1.0F).intersect(origin, blockEnd);
					hit = cube_hit == null ? Optional.empty() : Optional.of(cube_hit.position());
				} else {
					hit = entity.getBoundingBox().clip(origin, blockEnd);
				}
				// Only a strictly nearer hit replaces the current one, so among entities at equal
				// distance the first one found is kept.
				if (hit.isPresent() && origin.distanceTo(hit.get()) < best) {
					candidate = entity;
					blockEnd = hit.get();
					best = origin.distanceTo(blockEnd);
				}
			}
			legs.add(new Leg(origin, blockEnd));
			// Example: with 32 remaining and a portal 10 away, the leg ends at the portal and
			// remaining drops to 22 here; the loop update then takes it to 21.975 for the next
			// leg.
			remaining -= best;
			// The ray continues only when no entity was hit and the nearest obstacle is the portal
			// itself; a closer block or bridge shape ends the trace.
			if (candidate != null || portal == null || Math.abs(best - portal.distance()) > 1.0E-3) {
				break;
			}
			PortalNetwork.Link link = portal.link();
			ray = link.entry().transformVector(link.exit(), ray).normalize();
			// The direction and hit point are mapped from the entry frame to the exit frame, and
			// the new start is pushed 0.025 out along the exit normal so the next leg does not hit
			// the exit portal again.
			position = link.entry().transformPoint(link.exit(), blockEnd).add(link.exit().normal().scale(0.025));
		}
		if (legs.isEmpty()) {
			legs.add(new Leg(from, from));
		}
		return new Trace(List.copyOf(legs), candidate);
	}

	/**
	 * Returns the nearest confirmed aim, or null when no checked candidate is reached by its own
	 * trace.
	 */
	public static Aim acquire(TurretEntity owner) {
		Vec3 from = owner.eye();
		Level level = owner.level();
		List<Aim> candidates = new ArrayList<>();
		for (LivingEntity entity : level.getEntitiesOfClass(LivingEntity.class, new AABB(from, from).inflate(RANGE), TurretRay::target)) {
			candidate(owner, entity, entity.getBoundingBox().getCenter(), candidates);
		}
		int views = 0;
		for (PortalNetwork.Link link : PortalNetwork.links(level)) {
			// A link is skipped when its entry reports a distance of zero or less from the eye,
			// when the entry centre lies beyond RANGE, or when PortalNetwork.ready rejects it.
			if (link.entry().distance(from) <= 0.0
					|| from.distanceToSqr(link.entry().center()) > RANGE * RANGE
					|| !PortalNetwork.ready(level, link)) {
				continue;
			}
			// At most 32 portal views are examined per call.
			if (++views > 32) {
				break;
			}
			// The eye is mapped to the exit side to search there, and each entity found is mapped
			// back into a virtual position on the turret's side. It counts only if the straight
			// line to that position crosses the entry within its length.
			Vec3 camera = link.entry().transformPoint(link.exit(), from);
			for (LivingEntity entity : level.getEntitiesOfClass(LivingEntity.class, new AABB(camera, camera).inflate(RANGE), TurretRay::target)) {
				Vec3 virtual = link.exit().transformPoint(link.entry(), entity.getBoundingBox().getCenter());
				Vec3 delta = virtual.subtract(from);
				double distance = delta.length();
				if (distance > 0.001 && Double.isFinite(link.entry().intersect(from, delta.scale(1.0 / distance), distance))) {
					candidate(owner, entity, virtual, candidates);
				}
			}
		}
		// Candidates are sorted nearest first and only the 32 nearest get a checking trace; one is
		// accepted when that trace's first struck entity is its target.
		candidates.sort(Comparator.comparingDouble(Aim::distance));
		for (int index = 0; index < Math.min(32, candidates.size()); index++) {
			Aim candidate = candidates.get(index);
			if (trace(owner, from, candidate.direction, RANGE).hit == candidate.target) {
				return candidate;
			}
		}
		return null;
	}

	/**
	 * Adds an aim toward virtual when it lies between 0.05 and RANGE from the eye and inside the
	 * turret's forward cone; the list stops growing at 256 entries.
	 */
	private static void candidate(TurretEntity owner, LivingEntity entity, Vec3 virtual, List<Aim> out) {
		Vec3 delta = virtual.subtract(owner.eye());
		double distance = delta.length();
		if (distance < 0.05 || distance > RANGE) {
			return;
		}
		Vec3 direction = delta.scale(1.0 / distance);
		// Cone test on unit vectors: a target dead ahead gives a dot product of 1 and passes,
		// while one at right angles gives 0 and is rejected.
		if (direction.dot(owner.physicalFrame(1.0F).forward()) < 0.422618) {
			return;
		}
		if (out.size() < 256) {
			out.add(new Aim(entity, direction, distance));
		}
	}

	private TurretRay() {
	}
}
