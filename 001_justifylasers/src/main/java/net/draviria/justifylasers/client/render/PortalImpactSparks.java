/*
 * Keeps client-side spark showers for portal burst impacts and simulates them a tick at a time.
 * Each client tick, tick pulls the level's bursts from PortalNetwork and passes them to receive.
 * receive drops stale bursts and duplicates, evicts the oldest impacts once 32 are held, and seeds
 * 20 spark bodies. advance then catches each impact up to its age, one step per tick. step
 * collects block and entity collision shapes for all bodies at once and adds their new bounces to
 * a shared counter. A change of level clears every impact.
 */
package net.draviria.justifylasers.client.render;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;

import net.draviria.justifylasers.portal.PortalBurst;
import net.draviria.justifylasers.portal.PortalNetwork;
import net.draviria.justifylasers.portal.PortalSparkBody;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

final class PortalImpactSparks {
    static final int LIFETIME = 10;
    static final int MAX_IMPACTS = 32;

    record Key(UUID owner, InteractionHand hand, long shot, int color) {}

    static final class Impact {
        final PortalBurst burst;
        final List<PortalSparkBody> bodies;
        int steps;

        Impact(PortalBurst burst, List<PortalSparkBody> bodies) {
            this.burst = burst;
            this.bodies = bodies;
        }
    }

    /**
     * Only compared by identity to notice a level change; being weak, it does not keep an unloaded
     * level alive.
     */
    private static WeakReference<ClientLevel> world = new WeakReference<>(null);
    private static final LinkedHashMap<Key, Impact> impacts = new LinkedHashMap<>();
    /**
     * Running total of bounces across all impacts; it is not cleared when the level changes.
     */
    static long bounces;

    private PortalImpactSparks() {}

    static Collection<Impact> impacts() {
        return impacts.values();
    }

    static void receive(ClientLevel level, PortalBurst burst, double now) {
        if (world.get() != level) reset(level);
        // Accepts only bursts no older than 10 ticks and not dated in the future.
        if (now < burst.born() || now - burst.born() >= LIFETIME) return;
        var key = new Key(burst.owner(), burst.hand(), burst.shotBorn(), burst.color());
        if (impacts.containsKey(key)) return;
        // Treat a burst of the same owner, hand and colour, fired within a few ticks and landing
        // within half a block of a known impact, as that same impact.
        if (impacts.values().stream().anyMatch(i -> i.burst.owner().equals(burst.owner())
                && i.burst.hand() == burst.hand() && i.burst.color() == burst.color()
                && Math.abs(i.burst.shotBorn() - burst.shotBorn()) <= 3
                && i.burst.position().distanceToSqr(burst.position()) < .25)) return;
        while (impacts.size() >= MAX_IMPACTS) impacts.remove(impacts.keySet().iterator().next());
        var bodies = new ArrayList<PortalSparkBody>(20);
        // Spark directions spread evenly over a sphere using the golden angle.
        for (int i = 0; i < 20; i++) {
            // y runs from 0.95 for i = 0 down to -0.95 for i = 19, and r is the matching ring
            // radius. Speeds repeat in fours: 0.22, 0.255, 0.29 and 0.325.
            double y = 1 - 2 * (i + .5) / 20;
            double r = Math.sqrt(1 - y * y), a = i * 2.399963;
            bodies.add(new PortalSparkBody(burst.position(),
                    new Vec3(r * Math.cos(a), y, r * Math.sin(a)).scale(.22 + i % 4 * .035)));
        }
        var impact = new Impact(burst, List.copyOf(bodies));
        impacts.put(key, impact);
        // A burst first seen late is stepped at once to its age, so it lines up with impacts
        // received on time.
        advance(level, impact, now);
    }

    static void tick(Minecraft minecraft) {
        if (world.get() != minecraft.level) reset(minecraft.level);
        if (minecraft.level == null || minecraft.isPaused()) return;
        double now = minecraft.level.getGameTime();
        for (var burst : PortalNetwork.bursts(minecraft.level)) receive(minecraft.level, burst, now);
        // Impacts are kept 4 ticks past their 10 steps, after which they are removed.
        impacts.values().removeIf(i -> now - i.burst.born() > LIFETIME + 4);
        for (var impact : impacts.values()) advance(minecraft.level, impact, now);
    }

    private static void advance(ClientLevel level, Impact impact, double now) {
        // Whole ticks since the burst, capped at 10. A burst born at 100 and seen at 103.6 is
        // stepped 3 times.
        int wanted = Math.min(LIFETIME, (int) Math.floor(now - impact.burst.born()));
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
        // A single box covers each body's position and its next position, lowered by a further
        // 0.025, so one collision query serves every body.
        AABB sweep = new AABB(impact.burst.position(), impact.burst.position());
        for (var body : impact.bodies)
            sweep = sweep.minmax(new AABB(body.position(), body.position().add(body.velocity()).add(0, -.025, 0)));
        sweep = sweep.inflate(.03);
        var shapes = new ArrayList<VoxelShape>();
        level.getBlockCollisions(null, sweep).forEach(shapes::add);
        for (Entity entity : level.getEntities((Entity) null, sweep,
                e -> e.isAlive() && !e.isSpectator() && !e.noPhysics)) {
            // Entity boxes are added only while fewer than 256 shapes are held, block shapes
            // included.
            if (shapes.size() >= 256) break;
            shapes.add(Shapes.create(entity.getBoundingBox()));
        }
        for (var body : impact.bodies) {
            int before = body.bounces();
            body.step(shapes);
            bounces += body.bounces() - before;
        }
    }
}
