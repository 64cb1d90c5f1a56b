/*
 * Runs rigid-body physics for physical cube entities on the server. Each ServerLevel gets one
 * instance holding a tracked record per cube, and cubes whose swept boxes overlap are grouped into
 * a shared PhysxScene island anchored on a 128-block grid. Callers must call track for every live
 * cube each tick before tick, because advance bumps a generation counter and prunes any cube not
 * re-registered in the current generation. Each advance regroups the cubes and copies entity state
 * into their bodies. It then feeds each scene nearby block boxes, moving platforms and
 * living-entity proxies, and runs four substeps that publish poses and contacts back to the
 * entities, regrouping whenever a cube crosses a portal. Afterwards it snapshots what was
 * exported, so the next tick only rewrites bodies the game changed, and closes islands left empty.
 */
package net.draviria.justifylasers.loader.neoforge.physics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.draviria.justifylasers.loader.neoforge.block.entity.MoverBlockEntity;
import net.draviria.justifylasers.loader.neoforge.entity.EdgelessSafetyCubeEntity;
import net.draviria.justifylasers.loader.neoforge.entity.PersonalityCoreEntity;
import net.draviria.justifylasers.loader.neoforge.entity.PhysicalCubeEntity;
import net.draviria.justifylasers.loader.neoforge.faith.FaithMotion;
import net.draviria.justifylasers.loader.neoforge.fizzler.FizzlerNetwork;
import net.draviria.justifylasers.loader.neoforge.funnel.FunnelMotion;
import net.draviria.justifylasers.loader.neoforge.funnel.FunnelNetwork;
import net.draviria.justifylasers.loader.neoforge.funnel.FunnelSpan;
import net.draviria.justifylasers.loader.neoforge.gel.GelMotion;
import net.draviria.justifylasers.loader.neoforge.gel.GelServerMotion;
import net.draviria.justifylasers.loader.neoforge.mover.MovingPlatforms;
import net.draviria.justifylasers.loader.neoforge.mover.PanelPose;
import net.draviria.justifylasers.loader.neoforge.portal.PortalAperture;
import net.draviria.justifylasers.loader.neoforge.portal.PortalCarry;
import net.draviria.justifylasers.loader.neoforge.portal.PortalNetwork;
import net.draviria.justifylasers.loader.neoforge.portal.PortalTraversal;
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

/** Steps server-side physical cubes in native PhysX scenes, grouped into islands. */
public final class RigidBodyWorld implements AutoCloseable {
  /**
   * One physics world per level, keyed by identity; it is created on the first track call for that
   * level and removed by the static close.
   */
  private static final Map<ServerLevel, RigidBodyWorld> WORLDS = new IdentityHashMap<>();
  /**
   * Each 0.05-second tick is split into this many PhysX steps of 0.0125 seconds each.
   */
  private static final int SUBSTEPS = 4;
  /**
   * Upper bound on velocity length, in blocks per tick, that safe enforces before a velocity
   * reaches a body.
   */
  private static final double MAX_SPEED = 64.0D;

  private final ServerLevel world;
  /**
   * Insertion order is kept, so grouping, preparing and publishing visit cubes in a stable order.
   */
  private final Map<PhysicalCubeEntity, Tracked> bodies = new LinkedHashMap<>();
  private final List<Island> islands = new ArrayList<>();
  /**
   * True for the whole of advance. It makes advance non-reentrant and turns forget into a no-op,
   * so bodies is not changed mid-iteration and removed cubes are left to prune.
   */
  private boolean stepping;
  /**
   * Incremented once at the end of every advance; a cube counts as live only while its
   * registeredGeneration equals this value.
   */
  private long tickGeneration;

  /**
   * One PhysX scene plus the kinematic platform bodies and living-entity proxies placed in it; the
   * scene origin is a corner of a 128-block cell.
   */
  private static final class Island implements AutoCloseable {
    final PhysxScene scene;
    /**
     * Reset and recomputed each time terrain is gathered; true when a cube of this island is near
     * an open portal entry, and passed to every step.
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

  private record Proxy(PhysxScene.Body body, Vec3 size) {}

  private static final class Tracked {
    final PhysicalCubeEntity entity;
    Island island;
    PhysxScene.Body body;
    /**
     * Pose and velocities read from the entity at the end of the last advance. assign sets them to
     * null, which forces prepare to reposition the body and rewrite its velocities. exportedCenter
     * and exportedRotation are always set and cleared together.
     */
    Vec3 exportedCenter, exportedVelocity, exportedAngular;
    Quaternionf exportedRotation;
    boolean held, controlled;
    /**
     * Last portalPoseEpoch seen; a change while the cube is held forces a teleport instead of a
     * kinematic target.
     */
    int portalEpoch;
    long registeredGeneration;

    Tracked(PhysicalCubeEntity entity) {
      this.entity = entity;
    }
  }

  /**
   * Broad-phase grid cell 128 blocks on a side. Floor division keeps negative coordinates correct,
   * e.g. (130, -1, 0) maps to (1, -1, 0).
   */
  private record Cell(int x, int y, int z) {
    static Cell of(Vec3 point) {
      return new Cell(
          Mth.floor(point.x / 128.0D), Mth.floor(point.y / 128.0D),
          Mth.floor(point.z / 128.0D));
    }
  }

  private RigidBodyWorld(ServerLevel world) {
    this.world = world;
  }

  /**
   * Registering again only refreshes the generation stamp, so calling this every tick keeps the
   * cube from being pruned.
   */
  public static void track(PhysicalCubeEntity entity) {
    if (entity.level() instanceof ServerLevel world && !entity.isRemoved()) {
      RigidBodyWorld owner = WORLDS.computeIfAbsent(world, RigidBodyWorld::new);
      owner.bodies.computeIfAbsent(entity, Tracked::new).registeredGeneration = owner.tickGeneration;
    }
  }

  /**
   * Ignored while stepping; the cube is then dropped later by prune once it is removed or no
   * longer re-registered.
   */
  public static void forget(PhysicalCubeEntity entity) {
    if (!(entity.level() instanceof ServerLevel world)) return;
    RigidBodyWorld owner = WORLDS.get(world);
    if (owner == null || owner.stepping) return;
    Tracked body = owner.bodies.remove(entity);
    if (body != null) owner.remove(body);
  }

  public static void tick(ServerLevel world) {
    RigidBodyWorld owner = WORLDS.get(world);
    if (owner != null) owner.advance();
  }

  public static void wake(PhysicalCubeEntity entity) {
    if (!(entity.level() instanceof ServerLevel world)) return;
    RigidBodyWorld owner = WORLDS.get(world);
    if (owner == null) return;
    Tracked body = owner.bodies.get(entity);
    if (body != null && body.body != null) body.body.wake();
  }

  /**
   * Once the last level is closed, the shared PhysX runtime is shut down as well.
   */
  public static void close(ServerLevel world) {
    RigidBodyWorld owner = WORLDS.remove(world);
    if (owner != null) owner.close();
    if (WORLDS.isEmpty()) PhysxRuntime.shutdown();
  }

  public static int bodyCount(ServerLevel world) {
    RigidBodyWorld owner = WORLDS.get(world);
    return owner == null ? 0 : owner.bodies.size();
  }

  public static int terrainCount(ServerLevel world) {
    RigidBodyWorld owner = WORLDS.get(world);
    return owner == null ? 0 :
        owner.islands.stream().mapToInt(island -> island.scene.terrainCount()).sum();
  }

  /**
   * Picks the island whose origin is nearest, but only within a squared distance of 147456 (384
   * blocks); otherwise a new island is created at the point's cell.
   */
  private Island island(Vec3 point) {
    Island best = null;
    double distance = 147456.0D;
    for (Island candidate : islands) {
      double candidateDistance = candidate.scene.origin().distanceToSqr(point);
      if (candidateDistance < distance) {
        best = candidate;
        distance = candidateDistance;
      }
    }
    if (best == null) best = createIsland(point);
    return best;
  }

  private Island createIsland(Vec3 point) {
    Island island = new Island(new Vec3(
        Math.floor(point.x / 128.0D) * 128.0D,
        Math.floor(point.y / 128.0D) * 128.0D,
        Math.floor(point.z / 128.0D) * 128.0D));
    islands.add(island);
    return island;
  }

  /**
   * Keeps the body when it already lives in this island. Otherwise the old body is removed and a
   * fresh one is built from the entity's box center, orientation, half size and mass. The third
   * argument is true only for the edgeless safety cube and personality core types.
   */
  private void assign(Tracked body, Island island) {
    if (body.island == island && body.body != null) return;
    remove(body);
    body.island = island;
    body.body = island.scene.add(
        body.entity.getBoundingBox().getCenter(), body.entity.orientation(1.0F),
        body.entity instanceof EdgelessSafetyCubeEntity || body.entity instanceof PersonalityCoreEntity,
        body.entity.physicalHalfSize(), body.entity.physicalMass());
    body.body.velocity(safe(body.entity.getDeltaMovement()));
    body.body.angularVelocity(body.entity.angularVelocity());
    // Clearing the snapshot makes the next prepare treat the pose and velocities as changed.
    body.exportedCenter = null;
    body.exportedVelocity = null;
    body.exportedAngular = null;
    body.exportedRotation = null;
  }

  /**
   * Does nothing for a record that has no body yet. It clears island too, so a later assign always
   * rebuilds the body.
   */
  private void remove(Tracked body) {
    if (body.body == null) return;
    body.island.scene.remove(body.body);
    body.body = null;
    body.island = null;
  }

  /**
   * Groups cubes with union-find. Each cube's box is swept along its clamped velocity, inflated by
   * 0.9 and inserted into every grid cell the sweep touches, where it is united with earlier
   * occupants whose sweeps intersect it. Each resulting component is then placed in one island, so
   * touching cubes always simulate in the same scene.
   */
  private void group() {
    Map<Cell, List<Tracked>> cells = new HashMap<>();
    Map<Tracked, Tracked> parent = new IdentityHashMap<>();
    Map<Tracked, AABB> sweeps = new IdentityHashMap<>();
    for (Tracked body : bodies.values()) {
      AABB sweep = body.entity.getBoundingBox()
          .expandTowards(safe(body.entity.getDeltaMovement())).inflate(0.9D);
      parent.put(body, body);
      sweeps.put(body, sweep);
      Cell min = Cell.of(new Vec3(sweep.minX, sweep.minY, sweep.minZ));
      Cell max = Cell.of(new Vec3(sweep.maxX, sweep.maxY, sweep.maxZ));
      for (int x = min.x; x <= max.x; x++) for (int y = min.y; y <= max.y; y++)
          for (int z = min.z; z <= max.z; z++) {
            List<Tracked> occupant = cells.computeIfAbsent(new Cell(x, y, z), ignored -> new ArrayList<>());
            for (Tracked other : occupant) {
              if (sweep.intersects(sweeps.get(other))) {
                Tracked a = root(parent, body);
                Tracked b = root(parent, other);
                if (a != b) parent.put(a, b);
              }
            }
            // Adding the cube after the comparison means it is never compared with itself. A pair
            // that shares several cells is united more than once, which changes nothing.
            occupant.add(body);
          }
    }
    Map<Tracked, List<Tracked>> components = new LinkedHashMap<>();
    for (Tracked body : bodies.values()) {
      components.computeIfAbsent(root(parent, body), ignored -> new ArrayList<>()).add(body);
    }
    for (List<Tracked> component : components.values()) {
      Island island = commonIsland(component);
      for (Tracked body : component) assign(body, island);
    }
  }

  /**
   * Finds a set's representative by path halving: each visited node is pointed at its grandparent,
   * which shortens later lookups.
   */
  private static Tracked root(Map<Tracked, Tracked> parent, Tracked body) {
    while (parent.get(body) != body) {
      parent.put(body, parent.get(parent.get(body)));
      body = parent.get(body);
    }
    return body;
  }

  /**
   * The component's radius is the largest distance from the center of its joint bounds to any box
   * center. An island is acceptable when every cube lies within max(512, radius + 222) of its
   * origin; with radius 10 the limit stays 512 blocks, squared 262144.
   */
  private Island commonIsland(List<Tracked> component) {
    AABB bounds = component.get(0).entity.getBoundingBox();
    for (int i = 1; i < component.size(); i++) bounds = bounds.minmax(component.get(i).entity.getBoundingBox());
    Vec3 center = bounds.getCenter();
    double radius = 0.0D;
    for (Tracked body : component) radius = Math.max(radius,
        center.distanceTo(body.entity.getBoundingBox().getCenter()));
    double needed = Math.max(512.0D, radius + 222.0D);
    double acceptedDistance = needed * needed;
    Island current = component.get(0).island;
    // Staying in the shared current island means assign keeps every existing body instead of
    // rebuilding it.
    if (current != null && component.stream().allMatch(body -> body.island == current) &&
        covers(current, component, acceptedDistance)) return current;

    // Otherwise the nearest island within 384 blocks of the center that still covers all cubes
    // wins; failing that, a new island is created at the center's cell.
    Island best = null;
    double bestDistance = 147456.0D;
    for (Island candidate : islands) {
      double distance = candidate.scene.origin().distanceToSqr(center);
      if (distance < bestDistance && covers(candidate, component, acceptedDistance)) {
        best = candidate;
        bestDistance = distance;
      }
    }
    return best == null ? createIsland(center) : best;
  }

  private static boolean covers(Island island, List<Tracked> component, double acceptedDistance) {
    for (Tracked body : component) {
      if (island.scene.origin().distanceToSqr(body.entity.getBoundingBox().getCenter())
          > acceptedDistance) {
        return false;
      }
    }
    return true;
  }

  /**
   * Copies entity state into the body before stepping. Held cubes become kinematic and return
   * early. Free cubes get their game-side motion modifiers applied to the velocity, which is
   * clamped and written only when it differs from the last export.
   */
  private void prepare(Tracked tracked) {
    PhysicalCubeEntity entity = tracked.entity;
    PortalAperture.restoreSupport(entity);
    boolean wasHeld = tracked.held;
    tracked.held = entity.isHeld() || PortalCarry.isHeld(entity);
    FunnelSpan funnel = tracked.held ? null : FunnelNetwork.at(entity);
    // Align with a nearby portal when the funnel flows into it.
    if (funnel != null) for (PortalNetwork.Link link : PortalNetwork.links(world)) {
      double distance = link.entry().distance(entity.getBoundingBox().getCenter());
      // Only links whose entry lies 0 to 3 blocks away, faces against the funnel flow and overlaps
      // the box inflated by 2 count.
      if (distance >= 0.0D && distance < 3.0D && funnel.flow().dot(link.entry().normal()) < -0.001D &&
          entity.getBoundingBox().inflate(2.0D).intersects(link.entry().bounds(0.1D))) {
        entity.alignForPortal(link);
      }
    }
    Vec3 center = entity.getBoundingBox().getCenter();
    Quaternionf rotation = entity.orientation(1.0F);
    tracked.body.kinematic(tracked.held);
    if (tracked.held) {
      // Held boxes follow the entity's pose kinematically and are not published back.
      if (!wasHeld || tracked.portalEpoch != entity.portalPoseEpoch()) {
        tracked.body.position(center, rotation);
      }
      tracked.portalEpoch = entity.portalPoseEpoch();
      tracked.body.target(center, rotation);
      tracked.body.gravity(false);
      return;
    }
    tracked.portalEpoch = entity.portalPoseEpoch();
    // Cleared here because publish only ORs contact results into these flags across substeps.
    entity.horizontalCollision = false;
    entity.verticalCollision = false;
    // Only reposition the body when the entity left the last exported pose.
    if (tracked.exportedCenter == null || center.distanceToSqr(tracked.exportedCenter) > 1.0E-12D ||
        rotation.dot(tracked.exportedRotation) < 1.0F - 1.0E-7F) {
      tracked.body.position(center, rotation);
    }
    FaithMotion.tick(entity);
    Vec3 desired = FaithMotion.move(entity, MoverType.SELF, entity.getDeltaMovement());
    desired = FunnelMotion.move(entity, MoverType.SELF, desired);
    tracked.controlled = FaithMotion.active(entity) || FunnelMotion.supported(entity);
    desired = safe(desired);
    // When the swept box is not fully loaded, the cube is held in place: its velocity is zeroed
    // and the body is pinned to the entity pose.
    if (!GelServerMotion.loadedSweep(entity, entity.getBoundingBox().expandTowards(desired))) {
      desired = Vec3.ZERO;
      tracked.body.position(center, rotation);
    }
    entity.setDeltaMovement(desired);
    // Only write velocities that changed since the last export.
    if (wasHeld || tracked.exportedVelocity == null ||
        desired.distanceToSqr(tracked.exportedVelocity) > 1.0E-14D) {
      tracked.body.velocity(desired);
    }
    if (tracked.exportedAngular == null ||
        entity.angularVelocity().distanceToSqr(tracked.exportedAngular) > 1.0E-14D) {
      tracked.body.angularVelocity(entity.angularVelocity());
    }
    tracked.body.gravity(!entity.isNoGravity() && !tracked.controlled);
    tracked.body.controlled(tracked.controlled);
    tracked.body.slippery(GelMotion.slippery(entity));
    if (!tracked.controlled) tracked.body.pressure(RigidBodyContact.pressureOn(entity));
  }

  /**
   * Any non-finite component gives zero. Otherwise the length is capped at MAX_SPEED and the
   * direction kept, e.g. (0, 80, 0) becomes (0, 64, 0).
   */
  private static Vec3 safe(Vec3 velocity) {
    if (!Double.isFinite(velocity.x)) return Vec3.ZERO;
    if (!Double.isFinite(velocity.y) || !Double.isFinite(velocity.z)) return Vec3.ZERO;
    return velocity.lengthSqr() <= MAX_SPEED * MAX_SPEED ? velocity : velocity.normalize().scale(MAX_SPEED);
  }

  private void terrain() {
    // The scope is open only while block collisions are gathered and closes even if gathering
    // throws; mover panels reach the scenes through platforms.
    try (MovingPlatforms.Scope ignored = MovingPlatforms.withoutPanels()) {
      terrainBlocks();
    }
  }

  /**
   * Rebuilds every island's static terrain from scratch. A HashSet per island removes duplicate
   * boxes collected by several cubes or sweep steps. Islands with no cubes still receive their
   * empty set.
   */
  private void terrainBlocks() {
    Map<Island, Set<AABB>> collected = new IdentityHashMap<>();
    for (Island island : islands) {
      collected.put(island, new HashSet<>());
      island.portalPrecision = false;
    }
    ArrayList<VoxelShape> apertures = new ArrayList<>();
    // Adds one aperture cut per link when any cube's swept box, inflated by 2, reaches the entry
    // and movement through it is open. Each such cube's island is flagged for portal precision.
    for (PortalNetwork.Link link : PortalNetwork.links(world)) {
      boolean inside = false;
      for (Tracked tracked : bodies.values()) {
        if (tracked.entity.getBoundingBox().expandTowards(
                safe(tracked.entity.getDeltaMovement())).inflate(2.0D).intersects(link.entry().bounds(1.0D)) &&
            PortalAperture.movementOpen(tracked.entity, link)) {
          if (!inside) apertures.add(PortalAperture.cut(link.entry()));
          inside = true;
          tracked.island.portalPrecision = true;
        }
      }
    }
    for (Tracked tracked : bodies.values()) {
      PhysicalCubeEntity entity = tracked.entity;
      Vec3 desired = safe(entity.getDeltaMovement());
      // Long moves are sampled in segments of at most 3 blocks, so blocks along the whole path are
      // included; a velocity of length 7 gives 3 steps of 7/3 blocks each.
      int steps = Math.max(1, (int) Math.ceil(desired.length() / 3.0D));
      Vec3 increment = desired.scale(1.0D / steps);
      for (int step = 0; step < steps; step++) {
        Vec3 offset = increment.scale(step);
        AABB area = entity.getBoundingBox().move(offset)
            .expandTowards(increment).inflate(0.9D);
        // Apertures are subtracted from each block shape so cubes can pass into an open portal
        // surface; once a shape is cut away entirely, the rest are skipped.
        for (VoxelShape original : world.getBlockCollisions(null, area)) {
          VoxelShape shape = original;
          for (VoxelShape aperture : apertures) {
            if (shape.isEmpty()) break;
            if (shape.bounds().intersects(aperture.bounds())) {
              shape = Shapes.join(shape, aperture, BooleanOp.ONLY_FIRST);
            }
          }
          collected.get(tracked.island).addAll(shape.toAabbs());
        }
      }
    }
    collected.forEach((island, boxes) -> island.scene.terrain(boxes));
  }

  /**
   * Keeps one kinematic body for each mover device near any cube of an island. Bodies for devices
   * no longer nearby are removed, and new devices get a body at their before pose with mass 1000.
   */
  private void platforms() {
    Map<Island, Set<MoverBlockEntity>> wanted = new IdentityHashMap<>();
    for (Island island : islands) wanted.put(island, Collections.newSetFromMap(new IdentityHashMap<>()));
    for (Tracked tracked : bodies.values()) wanted.get(tracked.island).addAll(MovingPlatforms.nearby(world,
        tracked.entity.getBoundingBox().expandTowards(safe(tracked.entity.getDeltaMovement())).inflate(2.0D)));
    wanted.forEach((island, devices) -> {
      Iterator<Map.Entry<MoverBlockEntity, PhysxScene.Body>> iterator =
          island.platforms.entrySet().iterator();
      while (iterator.hasNext()) {
        Map.Entry<MoverBlockEntity, PhysxScene.Body> platform = iterator.next();
        if (!devices.contains(platform.getKey())) {
          island.scene.remove(platform.getValue());
          iterator.remove();
        }
      }
      for (MoverBlockEntity device : devices) {
        PhysxScene.Body body = island.platforms.get(device);
        PanelPose pose = device.pose();
        if (body == null) {
          PanelPose seed = device.before();
          body = island.scene.add(seed.center(), seed.rotation(), false, seed.half(), 1000.0F);
          body.kinematic(true);
          body.gravity(false);
          island.platforms.put(device, body);
        }
        // before() is compared by identity, so any distinct pose object counts as a change; idle
        // devices keep their last target.
        if (device.moving() || device.before() != pose) {
          body.target(pose.center(), pose.rotation());
        }
      }
    });
  }

  /**
   * Mirrors platforms for living entities: each nearby living entity gets a kinematic proxy box.
   * Dead entities, spectators, noPhysics entities, carried entities and the cube's own holder are
   * excluded.
   */
  private void proxies() {
    Map<Island, Set<LivingEntity>> wanted = new IdentityHashMap<>();
    for (Island island : islands) wanted.put(island, Collections.newSetFromMap(new IdentityHashMap<>()));
    for (Tracked tracked : bodies.values()) wanted.get(tracked.island).addAll(world.getEntitiesOfClass(LivingEntity.class,
        tracked.entity.getBoundingBox().expandTowards(safe(tracked.entity.getDeltaMovement())).inflate(2.0D),
        entity -> entity.isAlive() && !entity.isSpectator() && !entity.noPhysics &&
            !PortalCarry.isHeld(entity) && entity != tracked.entity.holder()));
    wanted.forEach((island, entities) -> {
      Iterator<Map.Entry<LivingEntity, Proxy>> iterator =
          island.proxies.entrySet().iterator();
      while (iterator.hasNext()) {
        Map.Entry<LivingEntity, Proxy> proxy = iterator.next();
        if (!entities.contains(proxy.getKey())) {
          island.scene.remove(proxy.getValue().body);
          iterator.remove();
        }
      }
      for (LivingEntity entity : entities) {
        AABB bounds = entity.getBoundingBox();
        Vec3 size = new Vec3(bounds.maxX - bounds.minX, bounds.maxY - bounds.minY,
            bounds.maxZ - bounds.minZ);
        Proxy proxy = island.proxies.get(entity);
        // A proxy is built from a box size, so a size change beyond 1e-4 blocks (squared 1e-8)
        // replaces the proxy instead of moving it.
        if (proxy != null && size.distanceToSqr(proxy.size) > 1.0E-8D) {
          island.scene.remove(proxy.body);
          proxy = null;
        }
        if (proxy == null) {
          proxy = new Proxy(island.scene.proxy(bounds), size);
          island.proxies.put(entity, proxy);
        }
        proxy.body.target(bounds.getCenter(), new Quaternionf());
      }
    });
  }

  /**
   * Moves the entity to the pose PhysX computed and feeds the contacts to gel handling. It returns
   * true only when the move carried the entity through a portal, which makes advance regroup.
   */
  private boolean publish(Tracked tracked) {
    PhysicalCubeEntity entity = tracked.entity;
    if (entity.isRemoved() || tracked.held || tracked.body == null) return false;
    PhysxScene.Pose pose = tracked.body.pose();
    Vec3 before = entity.getBoundingBox().getCenter();
    // The displacement from the entity's current center to the simulated center is what the entity
    // travels this substep.
    Vec3 displacement = pose.center().subtract(before);
    // The velocity used for contacts includes this tick's gravity.
    Vec3 contactVelocity = entity.getDeltaMovement();
    if (!entity.isNoGravity() && !tracked.controlled) {
      contactVelocity = contactVelocity.add(0.0D, -0.02D, 0.0D);
    }
    // Rotation and velocities are applied first at the old center, so the portal move starts from
    // the pre-step position.
    entity.physicsPose(before, pose.rotation(), pose.velocity(), pose.angularVelocity());
    // Movement is the displacement PhysX assigned this substep.
    boolean crossed = PortalTraversal.move(entity, MoverType.SELF, displacement);
    if (!crossed) {
      // A fizzler touch ends processing without writing the simulated center back.
      if (FizzlerNetwork.touch(entity, displacement)) return false;
      entity.physicsPose(pose.center(), pose.rotation(), pose.velocity(), pose.angularVelocity());
      if (!pose.sleeping()) {
        // Contact normals are split at 0.55 on y: above counts as ground and vertical, below as
        // horizontal, and exactly 0.55 counts as neither. Sleeping bodies leave the flags as they
        // were.
        entity.setOnGround(tracked.body.contacts().stream().anyMatch(contact ->
            contact.normal().y > 0.55D));
        entity.verticalCollision |= tracked.body.contacts().stream().anyMatch(contact ->
            Math.abs(contact.normal().y) > 0.55D);
        entity.horizontalCollision |= tracked.body.contacts().stream().anyMatch(contact ->
            Math.abs(contact.normal().y) < 0.55D);
      }
      PhysxScene.Contact stickiest = null;
      double fastestImpact = Double.NEGATIVE_INFINITY;
      for (PhysxScene.Contact contact : tracked.body.contacts()) {
        // Impact is the closing speed along the normal. Falling at (0, -0.5, 0) onto a floor with
        // normal (0, 1, 0) gives 0.5; a wall with normal (1, 0, 0) gives 0.
        double impact = -contactVelocity.dot(contact.normal());
        if (impact > fastestImpact) {
          fastestImpact = impact;
          stickiest = contact;
        }
      }
      // Apply the hardest-hitting contact first, then the remaining ones.
      if (stickiest != null) GelMotion.nativeContact(entity, contactVelocity,
          stickiest.point(), stickiest.normal());
      for (PhysxScene.Contact contact : tracked.body.contacts()) {
        if (contact != stickiest) GelMotion.nativeContact(entity, contactVelocity, contact.point(),
            contact.normal());
      }
    }
    // If a contact handler removed the entity, the remaining body updates are skipped.
    if (entity.isRemoved()) return crossed;
    GelMotion.finishNative(entity);
    if (crossed) {
      // Move the body to the entity's pose after the portal transfer.
      assign(tracked, island(entity.getBoundingBox().getCenter()));
      tracked.body.position(entity.getBoundingBox().getCenter(), entity.orientation(1.0F));
      tracked.body.angularVelocity(entity.angularVelocity());
    }
    // Velocity is written back only after a crossing or when game code changed it away from the
    // simulated value.
    if (crossed || entity.getDeltaMovement().distanceToSqr(pose.velocity()) > 1.0E-14D) {
      tracked.body.velocity(safe(entity.getDeltaMovement()));
    }
    PortalAperture.remember(entity);
    return crossed;
  }

  /**
   * One tick of physics, and the order matters. Grouping must come before prepare so every cube
   * has a body, and terrain, platforms and proxies need each cube's island. The snapshot must be
   * taken after the end-of-tick hooks. The finally block bumps the generation and clears stepping
   * even if a step throws.
   */
  private void advance() {
    if (stepping) return;
    stepping = true;
    try {
      prune();
      if (bodies.isEmpty()) {
        clearIslands();
        return;
      }
      group();
      for (Tracked tracked : bodies.values()) prepare(tracked);
      terrain();
      platforms();
      proxies();
      for (int step = 0; step < SUBSTEPS; step++) {
        // The copies guard against islands or bodies changing during iteration, since publish can
        // create an island through assign.
        for (Island island : List.copyOf(islands)) island.scene.step(0.05F / SUBSTEPS,
            island.portalPrecision);
        boolean routed = false;
        for (Tracked tracked : List.copyOf(bodies.values())) routed |= publish(tracked);
        // Drops cubes removed during publish, such as by a fizzler, before the next substep.
        prune();
        // Regroup after a portal transfer moved bodies.
        if (routed) {
          group();
          // Only gravity and kinematic mode are reapplied here; bodies rebuilt by assign already
          // took their velocity from the entity.
          for (Tracked tracked : bodies.values()) prepareAfterTransit(tracked);
          terrain();
          platforms();
          proxies();
        }
      }
      for (Tracked tracked : List.copyOf(bodies.values())) {
        PhysicalCubeEntity entity = tracked.entity;
        if (entity.isRemoved()) continue;
        Vec3 officialVelocity = entity.getDeltaMovement();
        if (!tracked.held) {
          FaithMotion.moved(entity);
          entity.physicsTickEnd();
        }
        // Snapshot that the next prepare uses to detect game-side changes.
        tracked.exportedCenter = entity.getBoundingBox().getCenter();
        tracked.exportedRotation = entity.orientation(1.0F);
        tracked.exportedVelocity = entity.getDeltaMovement();
        tracked.exportedAngular = entity.angularVelocity();
        // Only push velocities that the end-of-tick hooks changed.
        if (!tracked.held && tracked.body != null && entity.getDeltaMovement().distanceToSqr(officialVelocity) > 1.0E-14D)
          tracked.body.velocity(safe(entity.getDeltaMovement()));
      }
      prune();
      // Islands that no cube uses any more are closed and dropped.
      Iterator<Island> iterator = islands.iterator();
      while (iterator.hasNext()) {
        Island island = iterator.next();
        if (bodies.values().stream().noneMatch(body -> body.island == island)) {
          island.close();
          iterator.remove();
        }
      }
    } finally {
      tickGeneration++;
      stepping = false;
    }
  }

  private void prepareAfterTransit(Tracked tracked) {
    tracked.body.gravity(!tracked.entity.isNoGravity() && !tracked.held && !tracked.controlled);
    tracked.body.kinematic(tracked.held);
  }

  /**
   * Removes cubes that were not re-registered this generation, were removed, moved to another
   * level or stand in an unloaded chunk, and frees their bodies.
   */
  private void prune() {
    Iterator<Map.Entry<PhysicalCubeEntity, Tracked>> iterator =
        bodies.entrySet().iterator();
    while (iterator.hasNext()) {
      Map.Entry<PhysicalCubeEntity, Tracked> entry = iterator.next();
      if (entry.getValue().registeredGeneration != tickGeneration ||
          entry.getKey().isRemoved() || entry.getKey().level() != world ||
          !world.hasChunkAt(entry.getKey().blockPosition())) {
        remove(entry.getValue());
        iterator.remove();
      }
    }
  }

  private void clearIslands() {
    islands.forEach(Island::close);
    islands.clear();
  }

  /**
   * Closes every island and forgets all cubes; the entry in WORLDS is removed by the static close,
   * not here.
   */
  @Override
  public void close() {
    clearIslands();
    bodies.clear();
  }
}
