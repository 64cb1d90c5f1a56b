/*
 * Describes each tube shape in local coordinates: its ports, its bounding box, the distance from a
 * point to its centre line and a path factory. Port 0 always sits at the origin facing NORTH.
 * Bends run a quarter circle to a port facing EAST, and the other kinds run straight along +z.
 * Tees and crosses add side branches at z = 2.
 */
package net.draviria.justifylasers.tube;

import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public enum TubeKind {
    /**
     * The second argument is the bend radius; 0 marks every kind that isn't a bend.
     */
    STRAIGHT("vactube_128_straight", 0), BEND_1("vactube_90deg_01", 2), BEND_2("vactube_90deg_02", 4), BEND_3("vactube_90deg_03", 6),
    BEND_4("vactube_90deg_04", 8), BEND_5("vactube_90deg_05", 10), BEND_6("vactube_90deg_06", 12),
    TEE("vactube_tjunction", 0), CROSS("vactube_crossroads", 0), CONNECTOR("vactube_connector", 0);
    public record Port(Vec3 center, Direction outward) {}
    public final String id; public final double radius;
    /**
     * Built lazily on first use; racing threads may each build the list, but they build equal
     * lists.
     */
    private volatile List<Port> ports;
    TubeKind(String id, double radius) { this.id = id; this.radius = radius; }
    public List<Port> ports() { var cached = ports; return cached != null ? cached : (ports = createPorts()); }
    private List<Port> createPorts() {
        Port first = new Port(Vec3.ZERO, Direction.NORTH);
        // A bend of radius r exits at (r,0,r): BEND_3 exits at (6,0,6).
        if (radius > 0) return List.of(first, new Port(new Vec3(radius, 0, radius), Direction.EAST));
        // The straight run ends at z = 4, or at z = 0.5 for CONNECTOR.
        Port last = new Port(new Vec3(0, 0, this == CONNECTOR ? .5 : 4), Direction.SOUTH);
        if (this == TEE) return List.of(first, last, new Port(new Vec3(6, 0, 2), Direction.EAST));
        if (this == CROSS) return List.of(first, last, new Port(new Vec3(6, 0, 2), Direction.EAST), new Port(new Vec3(-6, 0, 2), Direction.WEST));
        return List.of(first, last);
    }
    public AABB bounds() {
        // Pads the centre line by 1.7 sideways and upward, and along z past the bend's exit.
        if (radius > 0) return new AABB(-1.7, -1.7, 0, radius, 1.7, radius + 1.7);
        return new AABB(this == CROSS ? -6 : -1.72, -1.72, 0, this == TEE || this == CROSS ? 6 : 1.72, 1.72, this == CONNECTOR ? .5 : 4);
    }
    public double axisDistance(Vec3 p) {
        // The arc is centred at (radius,0,0). The angle is clamped to a quarter turn, so points
        // beyond either end measure to that end: radius 2 and p = (2,0,2) give angle π/2, arc
        // point (2,0,2) and distance 0.
        if (radius > 0) { double a = Mth.clamp(Math.atan2(p.z, radius - p.x), 0, Math.PI / 2); return p.distanceTo(new Vec3(radius * (1 - Math.cos(a)), 0, radius * Math.sin(a))); }
        double d = segmentDistance(p, Vec3.ZERO, new Vec3(0, 0, this == CONNECTOR ? .5 : 4));
        // The branch runs from x = 0 (TEE) or x = -6 (CROSS) to x = 6 at z = 2, and the nearer of
        // trunk and branch counts.
        if (this == TEE || this == CROSS) d = Math.min(d, segmentDistance(p, new Vec3(this == CROSS ? -6 : 0, 0, 2), new Vec3(6, 0, 2)));
        return d;
    }
    /**
     * Projects p onto the line and clamps the projection to the segment's ends.
     */
    private static double segmentDistance(Vec3 p, Vec3 a, Vec3 b) { Vec3 ab = b.subtract(a); return p.distanceTo(a.add(ab.scale(Mth.clamp(p.subtract(a).dot(ab) / ab.lengthSqr(), 0, 1)))); }
    public TubePath path(int entrance, int exit) { return new TubePath(this, entrance, exit); }
}
