package net.draviria.justifylasers.physics;

import net.draviria.justifylasers.entity.PhysicalCubeEntity;
import net.draviria.justifylasers.mixin.GelCollisionAccessor;
import net.draviria.justifylasers.portal.PortalCarry;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Lifts a living entity that is not moving upward out of a shallow overlap
 * (up to CONTACT_SLOP) with a rigid cube's top, but only when gel collision
 * admits the whole rise.
 */
public final class RigidBodySupport {
    private static final double CONTACT_SLOP = 0.04;

    public static void prepare(Entity entity, Vec3 vanillaMove) {
        if (!(entity instanceof LivingEntity) || entity.noPhysics || entity.isSpectator()
                || entity.isPassenger() || vanillaMove.y > 1.0E-7
                || PortalCarry.isHeld(entity)) return;
        if (entity.level() instanceof ServerLevel world && RigidBodyWorld.bodyCount(world) == 0) return;
        AABB box = entity.getBoundingBox();
        double needed = 0.0;
        for (PhysicalCubeEntity body : entity.level().getEntitiesOfClass(PhysicalCubeEntity.class,
                box.inflate(1.0E-5, CONTACT_SLOP, 1.0E-5), cube -> !cube.isRemoved())) {
            AABB bounds = body.getBoundingBox();
            // How far the feet sit below this cube's top.
            double penetration = bounds.maxY - box.minY;
            if (penetration <= 0 || penetration > CONTACT_SLOP) continue;
            // Require horizontal overlap with the top, so side contact alone is ignored.
            if (box.maxX <= bounds.minX + 1.0E-6 || box.minX >= bounds.maxX - 1.0E-6
                    || box.maxZ <= bounds.minZ + 1.0E-6 || box.minZ >= bounds.maxZ - 1.0E-6) continue;
            // The deepest overlap decides. Feet 0.03 below a top rise by 0.030001.
            needed = Math.max(needed, penetration + 1.0E-6);
        }
        if (needed == 0) return;
        // Only rise if gel collision allows the whole lift.
        Vec3 measured = ((GelCollisionAccessor) entity).justifylasers$resolveGelMovement(new Vec3(0, needed, 0));
        // A 1e-8 tolerance lets the gel result count as the full lift.
        if (measured.y >= needed - 1.0E-8) entity.setPos(entity.position().add(0, needed, 0));
    }

    private RigidBodySupport() {}
}
