package net.draviria.justifylasers.laser;

import java.util.List;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** The beam of a Lasers-addon laser weapon, traced through the level. */
public final class LaserWeapon {
    /** The traced beam, leg by leg; there is always at least one leg. */
    public record Hit(List<LaserBeamTrace> segments) {}

    /**
     * Traces a straight beam from origin along direction for at most range blocks, stopping at
     * the first block it meets; the shooter (may be null) is left out of the collision test.
     */
    public static Hit trace(Level level, Vec3 origin, Vec3 direction, double range, Entity shooter) {
        Vec3 unit = direction.normalize();
        Vec3 end = origin.add(unit.scale(range));
        BlockHitResult hit = level.clip(new ClipContext(origin, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, shooter));
        if (hit.getType() == HitResult.Type.BLOCK)
            return new Hit(List.of(new LaserBeamTrace(origin, hit.getLocation(), unit, hit.getBlockPos(), hit.getDirection())));
        return new Hit(List.of(new LaserBeamTrace(origin, end, unit, null, null)));
    }

    private LaserWeapon() {
    }
}
