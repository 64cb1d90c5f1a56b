/*
 * Builds the collision boxes for the monitor model, given its yaw and pitch in degrees. Five small
 * boxes are added as fixed coordinates and never rotated. The two larger boxes are cut into grids,
 * and each cell is rotated about the pivot (X, Y, Z) by the quaternion from rotation(). Each
 * rotated cell is then wrapped in an axis-aligned box snapped outward to 1/64, so the set of boxes
 * covers the tilted shape.
 */
package net.draviria.justifylasers.chamber;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.AABB;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class MonitorGeometry {
    public static final float X = .75f, Y = .51f, Z = .635f;
    public static Quaternionf rotation(int yaw, int pitch) {
        // Applied to a vector, this pitches about X first and then yaws about Y.
        return new Quaternionf().rotationY((float) Math.toRadians(yaw)).rotateX((float) Math.toRadians(pitch));
    }
    public static List<AABB> boxes(int yaw, int pitch) {
        ArrayList<AABB> out = new ArrayList<>();
        out.add(new AABB(.54, .24, -.005, .91, .59, .065));
        out.add(new AABB(.6526, .3105, .0242, .7332, .4998, .1751));
        out.add(new AABB(.6534, .3531, .0968, .9919, .4572, .3082));
        out.add(new AABB(.7028, .4572, .2296, .9919, .5599, .5488));
        out.add(new AABB(.7023, .4348, .4556, .7977, .5837, .6986));
        Quaternionf q = rotation(yaw, pitch);
        // A 16 by 8 grid gives cells about 0.0906 wide, since (1.4744 - 0.0256) / 16 = 0.09055, so
        // a tilted panel is traced closely instead of by one oversized box.
        subdivide(out, q, new AABB(.0256, .1162, .7605, 1.4744, .8826, .80995), 16, 8);
        subdivide(out, q, new AABB(.5982, .448, .5552, .9018, .5705, .7605), 4, 2);
        return List.copyOf(out);
    }
    // Splits the box into an nx by ny grid, rotates each cell about the pivot and snaps its bounds outward to 1/64.
    private static void subdivide(List<AABB> out, Quaternionf q, AABB b, int nx, int ny) {
        for (int i = 0; i < nx; ++i) for (int j = 0; j < ny; ++j) {
            double x0 = b.minX + (b.maxX - b.minX) * i / nx, x1 = b.minX + (b.maxX - b.minX) * (i + 1) / nx;
            double y0 = b.minY + (b.maxY - b.minY) * j / ny, y1 = b.minY + (b.maxY - b.minY) * (j + 1) / ny;
            AABB rot = null;
            for (double x : new double[] { x0, x1 }) for (double y : new double[] { y0, y1 })
                for (double z : new double[] { b.minZ, b.maxZ }) {
                    // Each corner is shifted so the pivot sits at the origin, rotated, and then
                    // shifted back.
                    var p = q.transform(new Vector3f((float) x - X, (float) y - Y, (float) z - Z)).add(X, Y, Z);
                    // The cell's bounds become the union of all eight rotated corners.
                    rot = rot == null ? new AABB(p.x, p.y, p.z, p.x, p.y, p.z) : rot.minmax(new AABB(p.x, p.y, p.z, p.x, p.y, p.z));
                }
            // The minimum is floored and the maximum is ceiled, so the box only grows. For
            // example, 0.0256 * 64 = 1.6384 floors to 1, which gives 0.015625.
            out.add(new AABB(Math.floor(rot.minX * 64) / 64, Math.floor(rot.minY * 64) / 64, Math.floor(rot.minZ * 64) / 64,
                    Math.ceil(rot.maxX * 64) / 64, Math.ceil(rot.maxY * 64) / 64, Math.ceil(rot.maxZ * 64) / 64));
        }
    }
    private MonitorGeometry() {}
}
