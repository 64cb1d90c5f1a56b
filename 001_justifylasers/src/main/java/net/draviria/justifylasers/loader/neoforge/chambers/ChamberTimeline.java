/*
 * Describes an inclusive block box for the present era and an identical copy shifted offsetX
 * blocks along +X for the future era. It converts positions and linear indexes to and from either
 * copy.
 */
package net.draviria.justifylasers.loader.neoforge.chambers;

import net.draviria.justifylasers.loader.neoforge.world.ChamberLayout;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public record ChamberTimeline(int minX, int minY, int minZ, int maxX, int maxY, int maxZ, int offsetX) {
    public ChamberTimeline {
        // The box may span at most 514 blocks on X and Z and 194 on Y, within Y -64 to 319. The
        // shifted max X must stay within 29,000,000, and the offset must be 1024 to 8192 and a
        // multiple of 16. Long casts stop the sums from overflowing.
        if (minX > maxX || minY > maxY || minZ > maxZ || maxX - minX > 513 || maxZ - minZ > 513
                || maxY - minY > 193 || minY < -64 || maxY > 319
                || Math.abs((long) minX) > 29_000_000 || Math.abs((long) maxX + offsetX) > 29_000_000
                || Math.abs((long) minZ) > 29_000_000 || Math.abs((long) maxZ) > 29_000_000
                || offsetX < 1024 || offsetX > 8192 || (offsetX & 15) != 0)
            throw new IllegalArgumentException("Invalid chamber timeline bounds");
    }

    public static ChamberTimeline room(ChamberLayout layout) {
        // Centres the box on the origin with a one-block margin, starting at Y 63. For example,
        // width 10 gives minX -6 and maxX 5.
        return new ChamberTimeline(-layout.width() / 2 - 1, 63,
            -layout.depth() / 2 - 1, layout.width() - layout.width() / 2,
            63 + layout.height() + 1, layout.depth() - layout.depth() / 2, 2048);
    }

    public boolean contains(Vec3 p, boolean future) {
        double x = p.x - (future ? offsetX : 0);
        // Comparing against max + 1 counts the whole last block as inside. Future checks subtract
        // the offset first.
        return x >= minX && x < maxX + 1 && p.y >= minY && p.y < maxY + 1
            && p.z >= minZ && p.z < maxZ + 1;
    }

    public int era(Vec3 p) {
        // Returns 0 for the present, 1 for the future and -1 for neither, checking the present
        // first.
        return contains(p, false) ? 0 : contains(p, true) ? 1 : -1;
    }

    public Vec3 offset() {
        return new Vec3(offsetX, 0, 0);
    }

    public AABB bounds(boolean future) {
        return new AABB(minX + (future ? offsetX : 0), minY, minZ,
            maxX + 1 + (future ? offsetX : 0), maxY + 1, maxZ + 1);
    }

    public long volume() {
        return (long) (maxX - minX + 1) * (maxY - minY + 1) * (maxZ - minZ + 1);
    }

    /**
     * X varies fastest, then Z, then Y, covering volume() indexes. For example, with w = 3 and d =
     * 2, index 7 gives x+1, z+0, y+1.
     */
    public BlockPos at(long index) {
        int w = maxX - minX + 1;
        int d = maxZ - minZ + 1;
        return new BlockPos(minX + (int) (index % w), minY + (int) (index / (w * d)),
            minZ + (int) (index / w % d));
    }
}
