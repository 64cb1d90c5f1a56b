package net.draviria.justifylasers.loader.neoforge.physics;

import net.draviria.justifylasers.loader.neoforge.entity.PhysicalCubeEntity;
import net.draviria.justifylasers.loader.neoforge.mixin.GelCollisionAccessor;
import net.draviria.justifylasers.loader.neoforge.portal.PortalCarry;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Lifts living entities out of shallow sinking into the tops of physical cube bodies.
 */
public final class RigidBodySupport {

    /** Deepest overlap with a body's top that is still lifted out. */
    private static final double CONTACT_SLOP = 0.04;

    /**
     * Lifts a living entity that is not moving upward straight out of the top of a body it has sunk into by at
     * most {@link #CONTACT_SLOP}, if nothing blocks the lift.
     */
    public static void prepare(Entity entity, Vec3 movement) {
        // Entities moving upward are never lifted.
        if (!(entity instanceof LivingEntity) || entity.noPhysics || entity.isSpectator() || entity.isPassenger()
                || movement.y > 1.0E-7 || PortalCarry.isHeld(entity)) return;
        if (entity.level() instanceof ServerLevel w && RigidBodyWorld.bodyCount(w) == 0) return;
        AABB box = entity.getBoundingBox();
        double lift = 0.0;
        for (PhysicalCubeEntity pusher : entity.level().getEntitiesOfClass(PhysicalCubeEntity.class,
                box.inflate(1.0E-5, CONTACT_SLOP, 1.0E-5), e -> !e.isRemoved())) {
            AABB bounds = pusher.getBoundingBox();
            double overlap = bounds.maxY - box.minY;
            if (overlap <= 0.0 || overlap > CONTACT_SLOP) continue;
            // Boxes that only touch at an edge, within 1e-6, are not lifted.
            if (box.maxX <= bounds.minX + 1.0E-6 || box.minX >= bounds.maxX - 1.0E-6) continue;
            if (box.maxZ <= bounds.minZ + 1.0E-6 || box.minZ >= bounds.maxZ - 1.0E-6) continue;
            // The deepest qualifying overlap wins; the extra 1e-6 clears the top.
            lift = Math.max(lift, overlap + 1.0E-6);
        }
        if (lift == 0.0) return;
        // Only lift when the full lift is free of other collisions.
        Vec3 allowed = ((GelCollisionAccessor) entity).justifylasers$resolveGelMovement(new Vec3(0.0, lift, 0.0));
        // A partial lift is rejected rather than applied.
        if (allowed.y < lift - 1.0E-8) return;
        entity.setPos(entity.position().add(0.0, lift, 0.0));
    }

    private RigidBodySupport() {}
}
