package net.draviria.justifylasers.client.render;

import net.draviria.justifylasers.block.LaserOpticBlock;
import net.draviria.justifylasers.block.entity.LaserOpticBlockEntity;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

/** Clips a beam end to the plane of the mirror it ends on. */
record BeamEndpointClip(Vec3 point, Vec3 normal, Vec3 inward) {
    BeamEndpointClip relativeTo(Vec3 origin) {
        // Only the point moves; the normal and inward directions are not affected by translation.
        return new BeamEndpointClip(point.subtract(origin), normal, inward);
    }

    /** Returns a local plane when this endpoint lies on a mirror's surface. */
    static BeamEndpointClip atMirror(Vec3 point, Vec3 inward) {
        ClientLevel world = Minecraft.getInstance().level;
        if (world == null || !(world.getBlockEntity(BlockPos.containing(point)) instanceof LaserOpticBlockEntity mirror)
                || mirror.kind() != LaserOpticBlock.Kind.MIRROR) return null;
        Vec3 relative = point.subtract(Vec3.atCenterOf(mirror.getBlockPos()));
        // 0.1369 is 0.37 squared. The end must lie within 0.37 of the block centre and within 0.02
        // of the mirror plane.
        if (relative.lengthSqr() > 0.1369 || Math.abs(relative.dot(mirror.normal())) > 0.02) return null;
        Vec3 normal = mirror.normal();
        // The normal is flipped to point along inward, which keeps the divisor in clip() positive.
        if (normal.dot(inward) < 0) normal = normal.reverse();
        // Reject a path parallel to the plane; no finite intersection exists.
        return Math.abs(normal.dot(inward)) < 1.0E-6 ? null : new BeamEndpointClip(point, normal, inward);
    }

    /** Moves a render-relative vertex back until it is on the mirror plane. */
    Vec3 clip(Vec3 vertex) {
        // Vertices on the back side of the plane slide along inward onto it. With normal and
        // inward both (0,0,1), a vertex 0.1 behind moves forward 0.1.
        double penetration = -vertex.subtract(point).dot(normal);
        return penetration > 0 ? vertex.add(inward.scale(penetration / normal.dot(inward))) : vertex;
    }
}
