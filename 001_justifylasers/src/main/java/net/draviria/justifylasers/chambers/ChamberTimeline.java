/*
 * Describes a chamber's present region as an inclusive block box and its future copy shifted by
 * offsetX along x. It tests which era a position lies in and maps a flat index onto the box's
 * blocks.
 */
package net.draviria.justifylasers.chambers;

import net.draviria.justifylasers.world.ChamberLayout;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public record ChamberTimeline(int minX, int minY, int minZ, int maxX, int maxY, int maxZ, int offsetX) {
    /**
     * Allows at most 514 blocks across x and z and 194 in height, inside y -64 to 319, with an
     * offset from 1024 to 8192 that is a multiple of 16.
     */
    public ChamberTimeline { if (minX > maxX || minY > maxY || minZ > maxZ || maxX-minX > 513 || maxZ-minZ > 513 || maxY-minY > 193 || minY < -64 || maxY > 319 || Math.abs((long)minX) > 29_000_000 || Math.abs((long)maxX+offsetX) > 29_000_000 || Math.abs((long)minZ) > 29_000_000 || Math.abs((long)maxZ) > 29_000_000 || offsetX < 1024 || offsetX > 8192 || (offsetX & 15) != 0) throw new IllegalArgumentException("Invalid chamber timeline bounds"); }
    /**
     * Adds a one-block margin on each side horizontally: width 10 gives x from -6 to 5, twelve
     * columns; y runs from FLOOR to one above the room's height.
     */
    public static ChamberTimeline room(ChamberLayout layout) { return new ChamberTimeline(-layout.width()/2-1, ChamberLayout.FLOOR, -layout.depth()/2-1, layout.width()-layout.width()/2, ChamberLayout.FLOOR+layout.height()+1, layout.depth()-layout.depth()/2, 2048); }
    /**
     * Maxima are compared as max+1 so the whole last block counts; a future point is first shifted
     * back by offsetX.
     */
    public boolean contains(Vec3 p, boolean future) { double x=p.x-(future?offsetX:0); return x>=minX && x<maxX+1 && p.y>=minY && p.y<maxY+1 && p.z>=minZ && p.z<maxZ+1; }
    /**
     * The present box is checked first, so 0 wins if the boxes overlap; -1 means neither.
     */
    public int era(Vec3 p) { return contains(p,false)?0:contains(p,true)?1:-1; }
    public Vec3 offset() { return new Vec3(offsetX,0,0); }
    /**
     * The future box is the present one moved by offsetX, and the max corners add 1 to cover the
     * last block.
     */
    public AABB bounds(boolean future) { return new AABB(minX+(future?offsetX:0),minY,minZ,maxX+1+(future?offsetX:0),maxY+1,maxZ+1); }
    public long volume() { return (long)(maxX-minX+1)*(maxY-minY+1)*(maxZ-minZ+1); }
    // Index order: x fastest, then z, then y.
    public BlockPos at(long index) { int width=maxX-minX+1, depth=maxZ-minZ+1; return new BlockPos(minX+(int)(index%width), minY+(int)(index/(width*depth)), minZ+(int)(index/width%depth)); }
}
