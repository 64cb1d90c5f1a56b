/*
 * Clips beam vertices against a mirror face: atMirror builds a clip only for an end point lying on
 * a client-side mirror, relativeTo makes it camera-relative, and clip projects vertices behind the
 * plane onto it along inward.
 */
package net.draviria.justifylasers.loader.neoforge.client.render;

import net.draviria.justifylasers.loader.neoforge.block.LaserOpticBlock;
import net.draviria.justifylasers.loader.neoforge.block.entity.LaserOpticBlockEntity;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

/** Mirror plane at a beam end; vertices behind it are pushed back along the inward direction onto the plane. */
record BeamEndpointClip(Vec3 point, Vec3 normal, Vec3 inward) {
    BeamEndpointClip relativeTo(Vec3 origin){return new BeamEndpointClip(point.subtract(origin),normal,inward);}
    static BeamEndpointClip atMirror(Vec3 point,Vec3 inward){ClientLevel w=Minecraft.getInstance().level;if(w==null||!(w.getBlockEntity(BlockPos.containing(point)) instanceof LaserOpticBlockEntity mirror)
            ||mirror.kind()!=LaserOpticBlock.Kind.MIRROR)return null;Vec3 relative=point.subtract(Vec3.atCenterOf(mirror.getBlockPos()));
        // The point must lie within .37 of the center (.1369 is .37 squared) and within .02 of the
        // plane, and the normal is flipped to face along inward.
        if(relative.lengthSqr()>.1369||Math.abs(relative.dot(mirror.normal()))>.02)return null;Vec3 n=mirror.normal();if(n.dot(inward)<0)n=n.reverse();
        return Math.abs(n.dot(inward))<1.0E-6?null:new BeamEndpointClip(point,n,inward);}
    /**
     * Shifting by cross/(normal·inward) along inward lands the vertex exactly on the plane.
     */
    Vec3 clip(Vec3 v){double cross=-v.subtract(point).dot(normal);return cross>0?v.add(inward.scale(cross/normal.dot(inward))):v;}
}
