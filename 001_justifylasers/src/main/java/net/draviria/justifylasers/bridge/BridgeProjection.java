package net.draviria.justifylasers.bridge;

import net.minecraft.world.phys.Vec3;

/**
 * Where a span continues after a portal: its start on the top surface's near edge, and its unit
 * across and normal vectors as mapped through the portal.
 */
public record BridgeProjection(Vec3 origin, Vec3 across, Vec3 normal) {
}
