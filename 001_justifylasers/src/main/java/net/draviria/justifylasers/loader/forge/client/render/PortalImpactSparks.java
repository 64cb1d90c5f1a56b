/*
 * Simulates spark bodies for portal impact bursts on the client. Each unpaused tick, tick polls
 * the level's bursts and receive turns each new one into an impact of 20 bodies. Then advance
 * catches each impact up to its age by running step, which gathers nearby block and entity
 * collision shapes and moves every body against them. All impacts are dropped whenever the client
 * level changes.
 */
package net.draviria.justifylasers.loader.forge.client.render;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;

import net.draviria.justifylasers.loader.forge.portal.PortalBurst;
import net.draviria.justifylasers.loader.forge.portal.PortalNetwork;
import net.draviria.justifylasers.loader.forge.portal.PortalSparkBody;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Client-local arc-spark physics for portal impact bursts. */
final class PortalImpactSparks {
  static final int LIFETIME = 10, MAX_IMPACTS = 32;
  record Key(UUID owner, InteractionHand hand, long shot, int color) {}
  static final class Impact {
    final PortalBurst burst;
    final List<PortalSparkBody> bodies;
    /**
     * Number of steps already run; advance raises it until it matches the impact's age, capped at
     * LIFETIME.
     */
    int steps;
    Impact(PortalBurst burst, List<PortalSparkBody> bodies) {
      this.burst = burst;
      this.bodies = bodies;
    }
  }

  /**
   * Held weakly so the cached level is not kept alive; a cleared or different level makes reset
   * run.
   */
  private static WeakReference<ClientLevel> world = new WeakReference<>(null);
  /**
   * Insertion order lets receive evict the oldest impact once MAX_IMPACTS (32) are held.
   */
  private static final LinkedHashMap<Key, Impact> impacts = new LinkedHashMap<>();
  /**
   * Running total of body bounces across all impacts; reset does not clear it.
   */
  static long bounces;

  private PortalImpactSparks() {}
  static Collection<Impact> impacts() { return impacts.values(); }

  static void receive(ClientLevel level, PortalBurst burst, double now) {
    if (world.get() != level) reset(level);
    // Bursts from the future, or at least LIFETIME ticks old, are skipped.
    if (now < burst.born() || now - burst.born() >= LIFETIME) return;
    var key = new Key(burst.owner(), burst.hand(), burst.shotBorn(), burst.color());
    if (impacts.containsKey(key)) return;
    // Bursts of the same owner, hand and color that are close in time and position count as one impact.
    if (impacts.values().stream().anyMatch(existing -> existing.burst.owner().equals(burst.owner())
        && existing.burst.hand() == burst.hand() && existing.burst.color() == burst.color()
        && Math.abs(existing.burst.shotBorn() - burst.shotBorn()) <= 3
        && existing.burst.position().distanceToSqr(burst.position()) < 0.25)) return;
    while (impacts.size() >= MAX_IMPACTS) impacts.remove(impacts.keySet().iterator().next());
    var bodies = new ArrayList<PortalSparkBody>(20);
    for (var i = 0; i < 20; i++) {
      // y runs evenly from 0.95 down to -0.95 while the angle grows by 2.399963 radians per body,
      // spiralling the 20 unit directions around the sphere; speeds cycle through 0.22, 0.255,
      // 0.29 and 0.325.
      var y = 1 - 2 * (i + 0.5) / 20;
      var r = Math.sqrt(1 - y * y);
      var a = i * 2.399963;
      bodies.add(new PortalSparkBody(burst.position(),
          new Vec3(r * Math.cos(a), y, r * Math.sin(a)).scale(0.22 + (i % 4) * 0.035)));
    }
    var impact = new Impact(burst, List.copyOf(bodies));
    impacts.put(key, impact);
    // Runs the steps the burst has already aged through, so a burst received late starts in place.
    advance(level, impact, now);
  }

  static void tick(Minecraft minecraft) {
    if (world.get() != minecraft.level) reset(minecraft.level);
    if (minecraft.level == null || minecraft.isPaused()) return;
    double now = minecraft.level.getGameTime();
    for (var burst : PortalNetwork.bursts(minecraft.level)) receive(minecraft.level, burst, now);
    // Impacts are dropped a few ticks after their lifetime ends.
    impacts.values().removeIf(impact -> now - impact.burst.born() > LIFETIME + 4);
    for (var impact : impacts.values()) advance(minecraft.level, impact, now);
  }

  private static void advance(ClientLevel level, Impact impact, double now) {
    // E.g. a burst born at 100 with now at 103.7 wants 3 steps; the cap stops the bodies after 10.
    var wanted = Math.min(LIFETIME, (int) Math.floor(now - impact.burst.born()));
    while (impact.steps < wanted) {
      step(level, impact);
      impact.steps++;
    }
  }

  private static void reset(ClientLevel next) {
    impacts.clear();
    world = new WeakReference<>(next);
  }

  private static void step(ClientLevel level, Impact impact) {
    // One box covers the burst origin and every body's current and next position, plus 0.025 below
    // and a 0.03 margin, so a single collision query serves all bodies.
    var bounds = new AABB(impact.burst.position(), impact.burst.position());
    for (var body : impact.bodies)
      bounds = bounds.minmax(new AABB(body.position(), body.position().add(body.velocity()).add(0, -0.025, 0)));
    bounds = bounds.inflate(0.03);
    var shapes = new ArrayList<VoxelShape>();
    level.getBlockCollisions(null, bounds).forEach(shapes::add);
    for (var entity : level.getEntities(null, bounds,
        other -> other.isAlive() && !other.isSpectator() && !other.noPhysics)) {
      // The check runs before each entity is added, and block shapes count toward the 256 too.
      if (shapes.size() >= 256) break;
      shapes.add(Shapes.create(entity.getBoundingBox()));
    }
    for (var body : impact.bodies) {
      var before = body.bounces();
      body.step(shapes);
      bounces += body.bounces() - before;
    }
  }
}
