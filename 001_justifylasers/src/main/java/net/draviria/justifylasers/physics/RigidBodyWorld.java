/*
 * Runs rigid-body physics for the cube entities of each server level by mirroring them into PhysX
 * scenes called islands, then writing the simulated poses back onto the entities. Each tick,
 * advance drops stale bodies and groups nearby bodies so that each group shares one island. It
 * then loads entity state into the bodies, rebuilds each island's terrain, platform and
 * living-entity colliders, and runs four substeps, publishing results after each one. A cube must
 * be passed to track again before every tick, or the next prune discards it. The state exported at
 * the end of a tick lets the next tick push only values that other code changed.
 */
package net.draviria.justifylasers.physics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.draviria.justifylasers.block.entity.MoverBlockEntity;
import net.draviria.justifylasers.entity.EdgelessSafetyCubeEntity;
import net.draviria.justifylasers.entity.PersonalityCoreEntity;
import net.draviria.justifylasers.entity.PhysicalCubeEntity;
import net.draviria.justifylasers.faith.FaithMotion;
import net.draviria.justifylasers.fizzler.FizzlerNetwork;
import net.draviria.justifylasers.funnel.FunnelMotion;
import net.draviria.justifylasers.funnel.FunnelNetwork;
import net.draviria.justifylasers.gel.GelMotion;
import net.draviria.justifylasers.gel.GelServerMotion;
import net.draviria.justifylasers.mover.MovingPlatforms;
import net.draviria.justifylasers.portal.PortalAperture;
import net.draviria.justifylasers.portal.PortalCarry;
import net.draviria.justifylasers.portal.PortalNetwork;
import net.draviria.justifylasers.portal.PortalTraversal;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Quaternionf;

public final class RigidBodyWorld implements AutoCloseable {
	/**
	 * One physics world per level, keyed by identity; entries are created lazily by track and
	 * removed only by close.
	 */
	private static final Map<ServerLevel, RigidBodyWorld> WORLDS = new IdentityHashMap<>();
	/**
	 * Four substeps of 1/80 s add up to 1/20 s, one server tick.
	 */
	private static final int SUBSTEPS = 4;
	private final ServerLevel world;
	/**
	 * Insertion-ordered, so grouping, preparing and publishing visit bodies in the order they were
	 * first tracked.
	 */
	private final Map<PhysicalCubeEntity, Tracked> bodies = new LinkedHashMap<>();
	private final List<Island> islands = new ArrayList<>();
	/**
	 * True while advance runs; it blocks re-entrant ticks and makes forget a no-op, so bodies are
	 * dropped by prune instead.
	 */
	private boolean stepping;
	/**
	 * Incremented at the end of every advance; compared with Tracked.registeredGeneration to
	 * detect cubes that were not re-tracked.
	 */
	private long tickGeneration;

	/**
	 * A PhysX scene anchored at a 128-block grid origin, plus the kinematic platform and proxy
	 * bodies this world added to it.
	 */
	private static final class Island implements AutoCloseable {
		final PhysxScene scene;
		/**
		 * Recomputed each tick by terrainBlocks: true when any body here is near a portal it may
		 * move through, and passed to the scene's step.
		 */
		boolean portalPrecision;
		final Map<MoverBlockEntity, PhysxScene.Body> platforms = new IdentityHashMap<>();
		final Map<LivingEntity, Proxy> proxies = new IdentityHashMap<>();

		Island(Vec3 origin) {
			scene = new PhysxScene(origin);
		}

		@Override
		public void close() {
			proxies.clear();
			platforms.clear();
			scene.close();
		}
	}

	/**
	 * The size is kept so the proxy can be rebuilt when the entity's box changes shape.
	 */
	private record Proxy(PhysxScene.Body body, Vec3 size) {
	}

	private static final class Tracked {
		final PhysicalCubeEntity entity;
		Island island;
		PhysxScene.Body body;
		/**
		 * Entity state captured at the end of the last tick; null forces prepare to push the
		 * entity's state into the body.
		 */
		Vec3 exportedCenter;
		Vec3 exportedVelocity;
		Vec3 exportedAngular;
		Quaternionf exportedRotation;
		boolean held;
		boolean controlled;
		/**
		 * The entity's portalPoseEpoch as seen last tick; a change makes a held body snap to its
		 * new pose instead of being driven there.
		 */
		int portalEpoch;
		long registeredGeneration;

		Tracked(PhysicalCubeEntity e) {
			entity = e;
		}
	}

	private RigidBodyWorld(ServerLevel world) {
		this.world = world;
	}

	/**
	 * Marks the cube as alive for the coming tick by stamping the current generation; calling it
	 * again on a cube already tracked only refreshes that stamp.
	 */
	public static void track(PhysicalCubeEntity cube) {
		if (cube.level() instanceof ServerLevel world && !cube.isRemoved()) {
			var owner = WORLDS.computeIfAbsent(world, RigidBodyWorld::new);
			owner.bodies.computeIfAbsent(cube, Tracked::new).registeredGeneration = owner.tickGeneration;
		}
	}

	/**
	 * Ignored during a step, because removing bodies then would disturb the loops in advance.
	 */
	public static void forget(PhysicalCubeEntity cube) {
		if (cube.level() instanceof ServerLevel world) {
			var owner = WORLDS.get(world);
			if (owner == null || owner.stepping)
				return;
			var tracked = owner.bodies.remove(cube);
			if (tracked != null)
				owner.remove(tracked);
		}
	}

	public static void tick(ServerLevel world) {
		var owner = WORLDS.get(world);
		if (owner != null)
			owner.advance();
	}

	public static void wake(PhysicalCubeEntity entity) {
		if (entity.level() instanceof ServerLevel world) {
			var owner = WORLDS.get(world);
			if (owner == null)
				return;
			var tracked = owner.bodies.get(entity);
			if (tracked != null && tracked.body != null)
				tracked.body.wake();
		}
	}

	/**
	 * Shuts the PhysX runtime down once no level has a physics world left.
	 */
	public static void close(ServerLevel world) {
		var owner = WORLDS.remove(world);
		if (owner != null)
			owner.close();
		if (WORLDS.isEmpty())
			PhysxRuntime.shutdown();
	}

	public static int bodyCount(ServerLevel world) {
		var owner = WORLDS.get(world);
		return owner == null ? 0 : owner.bodies.size();
	}

	public static int terrainCount(ServerLevel world) {
		var owner = WORLDS.get(world);
		return owner == null ? 0 : owner.islands.stream().mapToInt(i -> i.scene.terrainCount()).sum();
	}

	/**
	 * Picks the island whose origin is nearest to the centre, or creates one at that centre's grid
	 * cell.
	 */
	private Island island(Vec3 center) {
		Island closest = null;
		// Islands further than 384 blocks away are not reused.
		double distance = 147456.0;
		for (var candidate : islands) {
			double d = candidate.scene.origin().distanceToSqr(center);
			if (d < distance) {
				closest = candidate;
				distance = d;
			}
		}
		if (closest == null)
			closest = createIsland(center);
		return closest;
	}

	/**
	 * Origins snap down to multiples of 128 on each axis, e.g. (-5, 70, 300) becomes (-128, 0,
	 * 256).
	 */
	private Island createIsland(Vec3 center) {
		var created = new Island(new Vec3(
			Math.floor(center.x / 128.0) * 128.0,
			Math.floor(center.y / 128.0) * 128.0,
			Math.floor(center.z / 128.0) * 128.0
		));
		islands.add(created);
		return created;
	}

	/**
	 * Moves a body into the destination island, rebuilding its PhysX body; does nothing if it is
	 * already there.
	 */
	private void assign(Tracked t, Island destination) {
		if (t.island == destination && t.body != null)
			return;
		remove(t);
		t.island = destination;
		// The boolean argument is true only for edgeless safety cubes and personality cores.
		t.body = destination.scene.add(
			t.entity.getBoundingBox().getCenter(),
			t.entity.orientation(1),
			t.entity instanceof EdgelessSafetyCubeEntity || t.entity instanceof PersonalityCoreEntity,
			t.entity.physicalHalfSize(),
			t.entity.physicalMass()
		);
		t.body.velocity(safe(t.entity.getDeltaMovement()));
		t.body.angularVelocity(t.entity.angularVelocity());
		// Clearing the snapshots makes the next prepare push position, velocity and spin into the
		// new body.
		t.exportedCenter = null;
		t.exportedVelocity = null;
		t.exportedAngular = null;
		t.exportedRotation = null;
	}

	private void remove(Tracked t) {
		if (t.body != null) {
			t.island.scene.remove(t.body);
			t.body = null;
			t.island = null;
		}
	}

	/**
	 * Union-find over swept boxes: bodies whose motion-extended boxes, grown by 0.9, overlap end
	 * up in one component, and each component is put in a single island.
	 */
	private void group() {
		var cells = new HashMap<Cell, List<Tracked>>();
		var parents = new IdentityHashMap<Tracked, Tracked>();
		var bounds = new IdentityHashMap<Tracked, AABB>();
		for (var t : bodies.values()) {
			var sweep = t.entity.getBoundingBox().expandTowards(safe(t.entity.getDeltaMovement())).inflate(.9);
			parents.put(t, t);
			bounds.put(t, sweep);
			var min = Cell.of(new Vec3(sweep.minX, sweep.minY, sweep.minZ));
			var max = Cell.of(new Vec3(sweep.maxX, sweep.maxY, sweep.maxZ));
			for (int x = min.x; x <= max.x; x++)
				for (int y = min.y; y <= max.y; y++)
					for (int z = min.z; z <= max.z; z++) {
						// A sweep is registered in every 128-block cell it touches and tested only
						// against bodies already in those cells, so distant pairs are never
						// compared.
						var nearby = cells.computeIfAbsent(new Cell(x, y, z), key -> new ArrayList<>());
						for (var neighbor : nearby)
							if (sweep.intersects(bounds.get(neighbor))) {
								Tracked a = root(parents, t);
								Tracked b = root(parents, neighbor);
								if (a != b)
									parents.put(a, b);
							}
						nearby.add(t);
					}
		}
		var components = new LinkedHashMap<Tracked, List<Tracked>>();
		for (var t : bodies.values())
			components.computeIfAbsent(root(parents, t), key -> new ArrayList<>()).add(t);
		for (var component : components.values()) {
			var destination = commonIsland(component);
			for (var t : component)
				assign(t, destination);
		}
	}

	/**
	 * Path halving: each visited node is relinked to its grandparent while walking up to the root.
	 */
	private static Tracked root(Map<Tracked, Tracked> parents, Tracked body) {
		while (parents.get(body) != body) {
			parents.put(body, parents.get(parents.get(body)));
			body = parents.get(body);
		}
		return body;
	}

	/**
	 * Keeps the component's current island when every member already shares it and it still covers
	 * them; otherwise takes the nearest covering island within 384 blocks, or creates one.
	 */
	private Island commonIsland(List<Tracked> component) {
		var bounds = component.get(0).entity.getBoundingBox();
		for (int i = 1; i < component.size(); i++)
			bounds = bounds.minmax(component.get(i).entity.getBoundingBox());
		var center = bounds.getCenter();
		double radius = 0;
		for (var t : component)
			radius = Math.max(radius, center.distanceTo(t.entity.getBoundingBox().getCenter()));
		// Every body must lie within this distance of the island origin, at least 512 blocks; e.g.
		// a spread with radius 400 gives 622.
		double limit = Math.max(512.0, radius + 222.0);
		double squaredLimit = limit * limit;
		Island current = component.get(0).island;
		if (current != null && component.stream().allMatch(t -> t.island == current) && covers(current, component, squaredLimit))
			return current;
		Island closest = null;
		double distance = 147456.0;
		for (var candidate : islands) {
			double d = candidate.scene.origin().distanceToSqr(center);
			if (d < distance && covers(candidate, component, squaredLimit)) {
				closest = candidate;
				distance = d;
			}
		}
		return closest == null ? createIsland(center) : closest;
	}

	private static boolean covers(Island island, List<Tracked> bodies, double squaredLimit) {
		for (var t : bodies)
			if (island.scene.origin().distanceToSqr(t.entity.getBoundingBox().getCenter()) > squaredLimit)
				return false;
		return true;
	}

	/**
	 * Loads entity state into the body before stepping: held cubes become kinematic targets, free
	 * ones get position, velocity and spin, but only where these differ from the last export.
	 */
	private void prepare(Tracked t) {
		var e = t.entity;
		PortalAperture.restoreSupport(e);
		boolean wasHeld = t.held;
		t.held = e.isHeld() || PortalCarry.isHeld(e);
		// A cube in a funnel field is lined up with any portal entry within 3 blocks that the flow
		// points into.
		var field = t.held ? null : FunnelNetwork.at(e);
		if (field != null)
			for (var link : PortalNetwork.links(world)) {
				double distance = link.entry().distance(e.getBoundingBox().getCenter());
				if (distance >= 0 && distance < 3 && field.flow().dot(link.entry().normal()) < -.001 && e.getBoundingBox().inflate(2).intersects(link.entry().bounds(.1)))
					e.alignForPortal(link);
			}
		var center = e.getBoundingBox().getCenter();
		var rotation = e.orientation(1);
		t.body.kinematic(t.held);
		if (t.held) {
			// Snaps on the first held tick or after a portal pose change; otherwise the kinematic
			// body is driven toward the hand pose.
			if (!wasHeld || t.portalEpoch != e.portalPoseEpoch())
				t.body.position(center, rotation);
			t.portalEpoch = e.portalPoseEpoch();
			t.body.target(center, rotation);
			t.body.gravity(false);
			return;
		}
		t.portalEpoch = e.portalPoseEpoch();
		e.horizontalCollision = false;
		e.verticalCollision = false;
		// Repositions only if other code moved the entity by more than 1e-6 blocks or turned it
		// since the export.
		if (t.exportedCenter == null || center.distanceToSqr(t.exportedCenter) > 1e-12 || rotation.dot(t.exportedRotation) < .9999999f)
			t.body.position(center, rotation);
		FaithMotion.tick(e);
		var requested = FaithMotion.move(e, MoverType.SELF, e.getDeltaMovement());
		requested = FunnelMotion.move(e, MoverType.SELF, requested);
		t.controlled = FaithMotion.active(e) || FunnelMotion.supported(e);
		requested = safe(requested);
		// When the requested sweep is rejected, the body is frozen in place with zero velocity.
		if (!GelServerMotion.loadedSweep(e, e.getBoundingBox().expandTowards(requested))) {
			requested = Vec3.ZERO;
			t.body.position(center, rotation);
		}
		e.setDeltaMovement(requested);
		if (wasHeld || t.exportedVelocity == null || requested.distanceToSqr(t.exportedVelocity) > 1e-14)
			t.body.velocity(requested);
		if (t.exportedAngular == null || e.angularVelocity().distanceToSqr(t.exportedAngular) > 1e-14)
			t.body.angularVelocity(e.angularVelocity());
		t.body.gravity(!e.isNoGravity() && !t.controlled);
		t.body.controlled(t.controlled);
		t.body.slippery(GelMotion.slippery(e));
		// Contact pressure is applied only to bodies not driven by faith or funnel motion.
		if (!t.controlled)
			t.body.pressure(RigidBodyContact.pressureOn(e));
	}

	/**
	 * Non-finite vectors become zero and lengths above 64 are scaled down to 64, e.g. (0, -100, 0)
	 * becomes (0, -64, 0).
	 */
	private static Vec3 safe(Vec3 v) {
		if (!Double.isFinite(v.x) || !Double.isFinite(v.y) || !Double.isFinite(v.z))
			return Vec3.ZERO;
		return v.lengthSqr() > 4096 ? v.normalize().scale(64) : v;
	}

	/**
	 * Collects terrain inside the MovingPlatforms.withoutPanels scope, which is closed again even
	 * if collection throws.
	 */
	private void terrain() {
		try (var ignored = MovingPlatforms.withoutPanels()) {
			terrainBlocks();
		}
	}

	private void terrainBlocks() {
		var terrain = new IdentityHashMap<Island, Set<AABB>>();
		for (var i : islands) {
			terrain.put(i, new HashSet<>());
			i.portalPrecision = false;
		}
		var cuts = new ArrayList<VoxelShape>();
		// Each portal whose entry is near a body that PortalAperture.movementOpen allows through
		// adds one cut shape, and that body's island switches to portal precision.
		for (var link : PortalNetwork.links(world)) {
			boolean cut = false;
			for (var t : bodies.values())
				if (t.entity.getBoundingBox().expandTowards(safe(t.entity.getDeltaMovement())).inflate(2).intersects(link.entry().bounds(1)) && PortalAperture.movementOpen(t.entity, link)) {
					if (!cut) {
						cuts.add(PortalAperture.cut(link.entry()));
						cut = true;
					}
					t.island.portalPrecision = true;
				}
		}
		for (var t : bodies.values()) {
			var e = t.entity;
			var movement = safe(e.getDeltaMovement());
			// Queries are split into pieces of at most 3 blocks; e.g. a 7-block move gives 3
			// steps, each covering a third of the path.
			int steps = Math.max(1, (int) Math.ceil(movement.length() / 3.0));
			var delta = movement.scale(1d / steps);
			for (int n = 0; n < steps; n++) {
				var query = e.getBoundingBox().move(delta.scale(n)).expandTowards(delta).inflate(.9);
				for (var original : world.getBlockCollisions(null, query)) {
					var shape = original;
					// Portal cuts are subtracted from each block shape, so bodies can pass into
					// the opening.
					for (var cut : cuts) {
						if (shape.isEmpty())
							break;
						if (shape.bounds().intersects(cut.bounds()))
							shape = Shapes.join(shape, cut, BooleanOp.ONLY_FIRST);
					}
					terrain.get(t.island).addAll(shape.toAabbs());
				}
			}
		}
		// The set removes duplicate boxes before they reach the scene.
		terrain.forEach((island, boxes) -> island.scene.terrain(boxes));
	}

	/**
	 * Keeps one kinematic body of mass 1000 per mover near any body, removing those no longer
	 * nearby and driving the rest toward the mover's current pose.
	 */
	private void platforms() {
		var wanted = new IdentityHashMap<Island, Set<MoverBlockEntity>>();
		for (var i : islands)
			wanted.put(i, Collections.newSetFromMap(new IdentityHashMap<>()));
		for (var t : bodies.values())
			wanted.get(t.island).addAll(MovingPlatforms.nearby(world, t.entity.getBoundingBox().expandTowards(safe(t.entity.getDeltaMovement())).inflate(2)));
		wanted.forEach((island, devices) -> {
			var it = island.platforms.entrySet().iterator();
			while (it.hasNext()) {
				var p = it.next();
				if (!devices.contains(p.getKey())) {
					island.scene.remove(p.getValue());
					it.remove();
				}
			}
			for (var device : devices) {
				var body = island.platforms.get(device);
				var pose = device.pose();
				// A new body starts at the mover's previous pose, so targeting the current pose
				// gives it this tick's motion.
				if (body == null) {
					var old = device.before();
					body = island.scene.add(old.center(), old.rotation(), false, old.half(), 1000);
					body.kinematic(true);
					body.gravity(false);
					island.platforms.put(device, body);
				}
				// Idle movers whose previous pose is the same object as the current one get no new
				// target.
				if (!device.moving() && device.before() == pose)
					continue;
				body.target(pose.center(), pose.rotation());
			}
		});
	}

	/**
	 * Keeps a kinematic box proxy for each living entity near a body, leaving out spectators,
	 * no-physics entities, portal-carried entities and the cube's own holder.
	 */
	private void proxies() {
		var wanted = new IdentityHashMap<Island, Set<LivingEntity>>();
		for (var i : islands)
			wanted.put(i, Collections.newSetFromMap(new IdentityHashMap<>()));
		for (var t : bodies.values())
			wanted.get(t.island).addAll(world.getEntitiesOfClass(LivingEntity.class,
				t.entity.getBoundingBox().expandTowards(safe(t.entity.getDeltaMovement())).inflate(2),
				e -> e.isAlive() && !e.isSpectator() && !e.noPhysics && !PortalCarry.isHeld(e) && e != t.entity.holder()
			));
		wanted.forEach((island, entities) -> {
			var it = island.proxies.entrySet().iterator();
			while (it.hasNext()) {
				var p = it.next();
				if (!entities.contains(p.getKey())) {
					island.scene.remove(p.getValue().body);
					it.remove();
				}
			}
			for (var entity : entities) {
				var box = entity.getBoundingBox();
				var size = new Vec3(box.maxX - box.minX, box.maxY - box.minY, box.maxZ - box.minZ);
				var proxy = island.proxies.get(entity);
				// Proxies are rebuilt when the box size changes by more than 1e-4 blocks, since
				// the size is fixed when the proxy is created.
				if (proxy != null && size.distanceToSqr(proxy.size) > 1e-8) {
					island.scene.remove(proxy.body);
					proxy = null;
				}
				if (proxy == null) {
					proxy = new Proxy(island.scene.proxy(box), size);
					island.proxies.put(entity, proxy);
				}
				proxy.body.target(box.getCenter(), new Quaternionf());
			}
		});
	}

	/**
	 * Copies the simulated pose to the entity, through portal traversal or fizzlers, and returns
	 * true when a portal moved it so that advance regroups.
	 */
	private boolean publish(Tracked t) {
		var e = t.entity;
		if (e.isRemoved() || t.held || t.body == null)
			return false;
		var pose = t.body.pose();
		var before = e.getBoundingBox().getCenter();
		var movement = pose.center().subtract(before);
		var incoming = e.getDeltaMovement();
		// The velocity used for impacts includes this tick's gravity step of 0.02.
		if (!e.isNoGravity() && !t.controlled)
			incoming = incoming.add(0, -.02, 0);
		// The pose is set at the old centre first, so the portal move covers the whole simulated
		// displacement.
		e.physicsPose(before, pose.rotation(), pose.velocity(), pose.angularVelocity());
		boolean portal = PortalTraversal.move(e, MoverType.SELF, movement);
		if (!portal) {
			// A fizzler touch ends publishing for this body.
			if (FizzlerNetwork.touch(e, movement))
				return false;
			e.physicsPose(pose.center(), pose.rotation(), pose.velocity(), pose.angularVelocity());
			if (!pose.sleeping()) {
				// Contact normals above 0.55 in y count as ground; below 0.55 in absolute value
				// they count as walls.
				e.setOnGround(t.body.contacts().stream().anyMatch(c -> c.normal().y > .55));
				e.verticalCollision |= t.body.contacts().stream().anyMatch(c -> Math.abs(c.normal().y) > .55);
				e.horizontalCollision |= t.body.contacts().stream().anyMatch(c -> Math.abs(c.normal().y) < .55);
			}
			PhysxScene.Contact strongest = null;
			double strongestImpact = Double.NEGATIVE_INFINITY;
			for (var contact : t.body.contacts()) {
				// Impact is the incoming velocity into the surface; e.g. falling at (0, -0.5, 0)
				// onto a floor gives 0.5 and onto a wall gives 0, so the floor is handled first.
				double impact = -incoming.dot(contact.normal());
				if (impact > strongestImpact) {
					strongest = contact;
					strongestImpact = impact;
				}
			}
			if (strongest != null)
				GelMotion.nativeContact(e, incoming, strongest.point(), strongest.normal());
			for (var contact : t.body.contacts()) {
				if (contact != strongest)
					GelMotion.nativeContact(e, incoming, contact.point(), contact.normal());
			}
		}
		// A body removed during the move skips the remaining hooks.
		if (e.isRemoved())
			return portal;
		GelMotion.finishNative(e);
		// After a transit, the body goes to the island nearest its new position and is placed
		// there exactly.
		if (portal) {
			assign(t, island(e.getBoundingBox().getCenter()));
			t.body.position(e.getBoundingBox().getCenter(), e.orientation(1));
			t.body.angularVelocity(e.angularVelocity());
		}
		// Entity velocity is written back only if the hooks changed it.
		if (portal || e.getDeltaMovement().distanceToSqr(pose.velocity()) > 1e-14)
			t.body.velocity(safe(e.getDeltaMovement()));
		PortalAperture.remember(e);
		return portal;
	}

	/**
	 * Runs one server tick of simulation for every tracked cube in this level.
	 */
	private void advance() {
		if (stepping)
			return;
		stepping = true;
		try {
			prune();
			if (bodies.isEmpty()) {
				clearIslands();
				return;
			}
			group();
			for (var t : bodies.values())
				prepare(t);
			terrain();
			platforms();
			proxies();
			for (int step = 0; step < SUBSTEPS; step++) {
				for (var island : List.copyOf(islands))
					island.scene.step(1 / 80f, island.portalPrecision);
				boolean routed = false;
				for (var t : List.copyOf(bodies.values()))
					routed |= publish(t);
				prune();
				// After any portal transit, bodies are regrouped and terrain, platforms and proxies
				// rebuilt. prepareAfterTransit only resets flags, so the motion hooks in prepare do
				// not run twice.
				if (routed) {
					group();
					for (var t : bodies.values())
						prepareAfterTransit(t);
					terrain();
					platforms();
					proxies();
				}
			}
			// Runs the end-of-tick hooks and records the exported state that the next prepare
			// compares against.
			for (var t : List.copyOf(bodies.values())) {
				var e = t.entity;
				if (e.isRemoved())
					continue;
				var velocityBeforeHooks = e.getDeltaMovement();
				if (!t.held) {
					FaithMotion.moved(e);
					e.physicsTickEnd();
				}
				t.exportedCenter = e.getBoundingBox().getCenter();
				t.exportedRotation = e.orientation(1);
				t.exportedVelocity = e.getDeltaMovement();
				t.exportedAngular = e.angularVelocity();
				// Velocity changed by the end hooks is pushed into the body right away.
				if (!t.held && t.body != null && e.getDeltaMovement().distanceToSqr(velocityBeforeHooks) > 1e-14)
					t.body.velocity(safe(e.getDeltaMovement()));
			}
			prune();
			// Islands that no longer hold any cube are closed.
			var it = islands.iterator();
			while (it.hasNext()) {
				var i = it.next();
				if (bodies.values().stream().noneMatch(t -> t.island == i)) {
					i.close();
					it.remove();
				}
			}
		} finally {
			// Runs even on failure, so the stepping flag never stays set.
			tickGeneration++;
			stepping = false;
		}
	}

	/**
	 * Resets only gravity and kinematic mode; the motion hooks in prepare have already run this
	 * tick.
	 */
	private void prepareAfterTransit(Tracked t) {
		t.body.gravity(!t.entity.isNoGravity() && !t.held && !t.controlled);
		t.body.kinematic(t.held);
	}

	private void prune() {
		var it = bodies.entrySet().iterator();
		while (it.hasNext()) {
			var e = it.next();
			// A body is dropped if it was not re-tracked, was removed, changed level or sits in a
			// chunk that is not loaded.
			if (e.getValue().registeredGeneration != tickGeneration || e.getKey().isRemoved() || e.getKey().level() != world || !world.hasChunkAt(e.getKey().blockPosition())) {
				remove(e.getValue());
				it.remove();
			}
		}
	}

	private void clearIslands() {
		islands.forEach(Island::close);
		islands.clear();
	}

	@Override
	public void close() {
		clearIslands();
		bodies.clear();
	}

	/**
	 * A 128-block broadphase cell; floor keeps negative coordinates correct, e.g. x = -1 maps to
	 * cell -1 and x = 130 to cell 1.
	 */
	private record Cell(int x, int y, int z) {
		static Cell of(Vec3 p) {
			return new Cell(Mth.floor(p.x / 128.0), Mth.floor(p.y / 128.0), Mth.floor(p.z / 128.0));
		}
	}
}
