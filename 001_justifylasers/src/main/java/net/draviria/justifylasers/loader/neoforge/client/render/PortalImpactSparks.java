/*
 * Simulates spark bursts where portal shots hit, on the client. tick pulls bursts from
 * PortalNetwork each game tick, receive turns each new one into 20 spark bodies, and advance runs
 * one collision substep per elapsed tick, up to LIFETIME. Impacts sit in a static
 * insertion-ordered map that is cleared whenever the client level changes.
 */
package net.draviria.justifylasers.loader.neoforge.client.render;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;

import net.draviria.justifylasers.loader.neoforge.portal.PortalBurst;
import net.draviria.justifylasers.loader.neoforge.portal.PortalNetwork;
import net.draviria.justifylasers.loader.neoforge.portal.PortalSparkBody;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Portal-shot impacts, simulated one substep per game tick. */
final class PortalImpactSparks {
    static final int LIFETIME = 10;
    static final int MAX_IMPACTS = 32;
    record Key(UUID owner, InteractionHand hand, long shot, int color) {}
    static final class Impact {
        final PortalBurst burst;
        final List<PortalSparkBody> bodies;
        int steps;
        Impact(PortalBurst burst, List<PortalSparkBody> bodies) { this.burst = burst; this.bodies = bodies; }
    }

    /**
     * Held weakly so that this field does not keep an old level reachable.
     */
    private static WeakReference<ClientLevel> world = new WeakReference<>(null);
    private static final LinkedHashMap<Key, Impact> impacts = new LinkedHashMap<>();
    static long bounces;

    static Collection<Impact> impacts() { return impacts.values(); }

    static void receive(ClientLevel level, PortalBurst burst, double now) {
        if (world.get() != level) reset(level);
        // Only bursts born within the last LIFETIME ticks start an impact.
        if (now < burst.born() || now - burst.born() >= LIFETIME) return;
        Key key = new Key(burst.owner(), burst.hand(), burst.shotBorn(), burst.color());
        // Rejects an exact key repeat and also near repeats: same owner, hand and colour, shot
        // times at most 3 ticks apart, and positions under 0.5 blocks apart (squared distance
        // .25). The oldest inserted impacts are then evicted until fewer than MAX_IMPACTS remain.
        if (impacts.containsKey(key) || impacts.values().stream().anyMatch(i ->
                i.burst.owner().equals(burst.owner()) && i.burst.hand() == burst.hand()
                        && i.burst.color() == burst.color()
                        && Math.abs(i.burst.shotBorn() - burst.shotBorn()) <= 3
                        && i.burst.position().distanceToSqr(burst.position()) < .25)) return;
        while (impacts.size() >= MAX_IMPACTS) impacts.remove(impacts.keySet().iterator().next());

        var bodies = new ArrayList<PortalSparkBody>(20);
        for (int i = 0; i < 20; i++) {
            // Spreads 20 directions evenly over a sphere: y steps from .95 down to -.95 while the
            // angle turns 2.399963 radians per body. Speeds cycle through .22, .255, .29 and .325
            // with i % 4.
            double y = 1 - 2 * (i + .5) / 20, r = Math.sqrt(1 - y * y), a = i * 2.399963;
            bodies.add(new PortalSparkBody(burst.position(), new Vec3(r * Math.cos(a), y, r * Math.sin(a))
                    .scale(.22 + (i % 4) * .035)));
        }
        var impact = new Impact(burst, List.copyOf(bodies));
        impacts.put(key, impact);
        // Catches up at once, so a burst first seen two ticks after its birth starts with two
        // substeps done.
        advance(level, impact, now);
    }

    static void tick(Minecraft minecraft) {
        // Also fires when the level becomes null, which drops all impacts.
        if (world.get() != minecraft.level) reset(minecraft.level);
        if (minecraft.level == null || minecraft.isPaused()) return;
        double now = minecraft.level.getGameTime();
        // Bursts are offered again every tick, and the duplicate check in receive turns repeats
        // into no-ops.
        for (PortalBurst burst : PortalNetwork.bursts(minecraft.level)) receive(minecraft.level, burst, now);
        impacts.values().removeIf(i -> now - i.burst.born() > LIFETIME + 4);
        for (Impact impact : impacts.values()) advance(minecraft.level, impact, now);
    }

    private static void advance(ClientLevel level, Impact impact, double now) {
        // For a burst born at 100 with now at 103.7, wanted is 3. After 10 elapsed ticks the
        // bodies stop moving.
        int wanted = Math.min(LIFETIME, (int) Math.floor(now - impact.burst.born()));
        while (impact.steps < wanted) { step(level, impact); impact.steps++; }
    }

    private static void reset(ClientLevel next) {
        impacts.clear();
        world = new WeakReference<>(next);
    }

    private static void step(ClientLevel level, Impact impact) {
        // One box covers the origin and every body's current and next position, with .025 extra
        // drop, so colliders are gathered once per substep for all bodies.
        AABB sweep = new AABB(impact.burst.position(), impact.burst.position());
        for (PortalSparkBody body : impact.bodies) {
            sweep = sweep.minmax(new AABB(body.position(),
                    body.position().add(body.velocity()).add(0, -.025, 0)));
        }
        sweep = sweep.inflate(.03);
        var shapes = new ArrayList<VoxelShape>();
        level.getBlockCollisions(null, sweep).forEach(shapes::add);
        for (var entity : level.getEntities((Entity) null, sweep,
                e -> e.isAlive() && !e.isSpectator() && !e.noPhysics)) {
            // The 256 cap counts block shapes too, so some or all entity boxes may be skipped.
            if (shapes.size() >= 256) break;
            shapes.add(Shapes.create(entity.getBoundingBox()));
        }
        for (PortalSparkBody body : impact.bodies) {
            int before = body.bounces();
            body.step(shapes);
            bounces += body.bounces() - before;
        }
    }

    private PortalImpactSparks() {}
}
