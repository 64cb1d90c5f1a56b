package net.draviria.justifylasers.bridge;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

/**
 * An emitter's pose as its model needs it: the sheet's normal and across vectors, where the body
 * sits in its cell, and whether feeds run down to the surface it stands on.
 */
public record BridgeOrientation(Direction facing, Direction mount, int rotation, boolean rolled) {
    /** Unit normal of the sheet, the model's up. */
    public Vec3 normalVector() {
        return LightBridgeSpan.normal(facing, mount, rotation);
    }

    /** Unit vector across the sheet, the way joined emitters continue. */
    public Vec3 acrossVector() {
        return LightBridgeSpan.across(facing, mount, rotation, rolled);
    }

    /** A straight emitter's body is centred in its cell. */
    public Vec3 center(BlockPos pos) {
        return Vec3.atCenterOf(pos);
    }

    /**
     * A corner emitter is one block wide, so its body is centred in its cell too; the corner model
     * itself puts its post on the sheet's near edge.
     */
    public Vec3 cornerCenter(BlockPos pos) {
        return center(pos);
    }

    /**
     * Standing on a floor, ceiling or side wall, the body needs feeds down to that surface; on the
     * wall behind it (mount along the facing axis) the body rests on the wall itself.
     */
    public boolean hasFeed() {
        return mount.getAxis() != facing.getAxis();
    }
}
