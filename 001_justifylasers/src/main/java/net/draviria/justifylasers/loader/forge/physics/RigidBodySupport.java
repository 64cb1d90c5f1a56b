/*
 * Before a living entity moves without rising, finds cubes whose tops lie at most CONTACT_SLOP
 * above its feet and raises it by the largest such gap. The rise is applied only if gel and world
 * collision allow all of it. On the server, levels without bodies are skipped.
 */
package net.draviria.justifylasers.loader.forge.physics;

import net.draviria.justifylasers.loader.forge.entity.PhysicalCubeEntity;
import net.draviria.justifylasers.loader.forge.mixin.GelCollisionAccessor;
import net.draviria.justifylasers.loader.forge.portal.PortalCarry;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Lifts a living entity whose feet sink slightly into the top of a physical
 * cube back onto the cube's surface.
 */
public final class RigidBodySupport {
    /**
     * Deepest sink that is corrected, and also the vertical reach of the search box.
     */
    private static final double CONTACT_SLOP = 0.04;

    public static void prepare(Entity entity, Vec3 movement) {
        if (!(entity instanceof LivingEntity) || entity.noPhysics || entity.isSpectator()
                || entity.isPassenger() || movement.y > 1.0E-7
                || PortalCarry.isHeld(entity)) return;
        if (entity.level() instanceof ServerLevel level
                && RigidBodyWorld.bodyCount(level) == 0) return;

        AABB feet = entity.getBoundingBox();
        double rise = 0.0;
        for (PhysicalCubeEntity cube : entity.level().getEntitiesOfClass(
                PhysicalCubeEntity.class, feet.inflate(1.0E-5, CONTACT_SLOP, 1.0E-5),
                candidate -> !candidate.isRemoved())) {
            AABB surface = cube.getBoundingBox();
            double gap = surface.maxY - feet.minY;
            // Gap is the cube's top minus the bottom of the feet: feet at 64.97 over a top at 65.0
            // give 0.03, which becomes a rise of 0.030001. The feet must overlap the top face by
            // more than 1e-6 on X and Z, so touching an edge does not count.
            if (gap <= 0.0 || gap > CONTACT_SLOP) continue;
            if (feet.maxX <= surface.minX + 1.0E-6 || feet.minX >= surface.maxX - 1.0E-6
                    || feet.maxZ <= surface.minZ + 1.0E-6 || feet.minZ >= surface.maxZ - 1.0E-6) continue;
            // With several cubes under the feet, the largest gap sets the rise.
            rise = Math.max(rise, gap + 1.0E-6);
        }
        if (rise == 0.0) return;

        // Only lift when gel/world collision allows the full rise.
        Vec3 allowed = ((GelCollisionAccessor) entity)
            .justifylasers$resolveGelMovement(new Vec3(0.0, rise, 0.0));
        if (allowed.y >= rise - 1.0E-8) entity.setPos(entity.position().add(0.0, rise, 0.0));
    }

    private RigidBodySupport() {}
}
