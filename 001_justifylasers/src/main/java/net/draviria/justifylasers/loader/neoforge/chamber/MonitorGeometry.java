/*
 * Builds the collision boxes of a monitor model for a given yaw and pitch in degrees. Five fixed
 * boxes are added exactly as given. Two larger boxes are rotated about the pivot (X, Y, Z) using
 * the quaternion from rotation(). Each of these is cut into grid cells, and the axis-aligned
 * bounds of every rotated cell are added. The result is an unmodifiable list.
 */
package net.draviria.justifylasers.loader.neoforge.chamber;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.AABB;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Collision boxes of the monitor model, rotated about the pivot (X, Y, Z). */
public final class MonitorGeometry {
    public static final float X = .75f;
    public static final float Y = .51f;
    public static final float Z = .635f;

    private MonitorGeometry() {}

    /**
     * JOML's rotateX post-multiplies, so a transformed vector is pitched about X first and then
     * yawed about Y.
     */
    public static Quaternionf rotation(int yaw, int pitch) {
        return new Quaternionf()
                .rotationY((float) Math.toRadians(yaw))
                .rotateX((float) Math.toRadians(pitch));
    }

    public static List<AABB> boxes(int yaw, int pitch) {
        ArrayList<AABB> boxes = new ArrayList<>();
        boxes.add(new AABB(.54, .24, -.005, .91, .59, .065));
        boxes.add(new AABB(.6526, .3105, .0242, .7332, .4998, .1751));
        boxes.add(new AABB(.6534, .3531, .0968, .9919, .4572, .3082));
        boxes.add(new AABB(.7028, .4572, .2296, .9919, .5599, .5488));
        boxes.add(new AABB(.7023, .4348, .4556, .7977, .5837, .6986));
        Quaternionf rotation = rotation(yaw, pitch);
        // A fine 16 by 8 grid keeps the tilted panel's axis-aligned cells close to its real shape,
        // where a single box would bound far more empty space.
        subdivide(boxes, rotation, new AABB(.0256, .1162, .7605, 1.4744, .8826, .80995), 16, 8);
        subdivide(boxes, rotation, new AABB(.5982, .448, .5552, .9018, .5705, .7605), 4, 2);
        return List.copyOf(boxes);
    }

    /** Splits b into an nx by ny grid, rotates each cell's corners and adds its bounds snapped outward to 1/64. */
    private static void subdivide(List<AABB> boxes, Quaternionf rotation, AABB b, int nx, int ny) {
        for (int i = 0; i < nx; i++) for (int j = 0; j < ny; j++) {
            double x0 = b.minX + (b.maxX - b.minX) * i / nx, x1 = b.minX + (b.maxX - b.minX) * (i + 1) / nx;
            double y0 = b.minY + (b.maxY - b.minY) * j / ny, y1 = b.minY + (b.maxY - b.minY) * (j + 1) / ny;
            AABB rotated = null;
            for (double x : new double[]{x0, x1})
                for (double y : new double[]{y0, y1})
                    for (double z : new double[]{b.minZ, b.maxZ}) {
                        // Each of the cell's eight corners is moved to pivot-relative coordinates,
                        // rotated, and moved back.
                        Vector3f p = rotation.transform(new Vector3f((float) x - X, (float) y - Y, (float) z - Z)).add(X, Y, Z);
                        AABB point = new AABB(p.x, p.y, p.z, p.x, p.y, p.z);
                        // The corners are merged with minmax into the smallest box containing all
                        // of them.
                        rotated = rotated == null ? point : rotated.minmax(point);
                    }
            // Bounds are snapped outward to 1/64. For example, a minimum of 0.51 becomes 32.64
            // when scaled, floors to 32 and gives 0.5, while a maximum of 0.51 ceils to 33 and
            // gives 0.515625.
            boxes.add(new AABB(Math.floor(rotated.minX * 64) / 64, Math.floor(rotated.minY * 64) / 64,
                    Math.floor(rotated.minZ * 64) / 64, Math.ceil(rotated.maxX * 64) / 64,
                    Math.ceil(rotated.maxY * 64) / 64, Math.ceil(rotated.maxZ * 64) / 64));
        }
    }
}
