/*
 * Decides whether an entity is resting on a floor button. accepts filters entities by kind for
 * each button variant, and touches tests the geometry against one pad. active scans nearby blocks
 * for pressed buttons, applies both tests, and returns true at the first match. The two shorter
 * touches overloads supply a diameter of 1 and an upward mount.
 */
package net.draviria.justifylasers.loader.neoforge.button;

import net.minecraft.core.BlockPos;

/// Contact model for floor buttons: which entities count and whether they rest on the pad.
public final class FloorButtonContact {
    /// Variant 1 takes cubes and turrets, variant 2 only the edgeless cube, any other variant also
    /// takes players. Dead, spectating or held entities never count.
    public static boolean accepts(net.minecraft.world.entity.Entity entity, int variant) {
        // Held entities are rejected twice, by the portal carry check and by the cube's own held
        // flag, so a carried object never presses a pad.
        if (!entity.isAlive() || entity.isSpectator()
                || net.draviria.justifylasers.loader.neoforge.portal.PortalCarry.isHeld(entity)) return false;
        if (entity instanceof net.draviria.justifylasers.loader.neoforge.entity.PhysicalCubeEntity cube
                && cube.isHeld()) return false;
        var cube = entity instanceof net.draviria.justifylasers.loader.neoforge.entity.CompanionCubeEntity
                || entity instanceof net.draviria.justifylasers.loader.neoforge.entity.RefocusingCubeEntity
                || entity instanceof net.draviria.justifylasers.loader.neoforge.entity.FrankenturretEntity;
        var ball = entity instanceof net.draviria.justifylasers.loader.neoforge.entity.EdgelessSafetyCubeEntity;
        // Variant 0, and any value other than 1 or 2, falls through to default, which accepts
        // cubes, turrets, the edgeless cube and players.
        return switch (variant) {
            case 1 -> cube;
            case 2 -> ball;
            default -> cube || ball || entity instanceof net.minecraft.world.entity.player.Player;
        };
    }

    /// The entity box is moved into the pad's mount-local frame; it touches when its bottom lies
    /// near the surface, it is not moving up quickly, and its horizontal extent reaches the pad's
    /// circular radius.
    public static boolean touches(net.minecraft.world.entity.Entity entity, net.minecraft.world.phys.Vec3 top, int variant, double surfaceDistance) {
        return touches(entity, top, variant, surfaceDistance, 1.0D);
    }

    public static boolean touches(net.minecraft.world.entity.Entity entity, net.minecraft.world.phys.Vec3 top, int variant, double surfaceDistance, double diameter) {
        return touches(entity, top, variant, surfaceDistance, diameter,
                net.minecraft.core.Direction.UP);
    }

    public static boolean touches(net.minecraft.world.entity.Entity entity, net.minecraft.world.phys.Vec3 top, int variant, double surfaceDistance, double diameter, net.minecraft.core.Direction mount) {
        // The box is shifted so the pad top becomes the origin, and both corners are unrotated
        // into the frame where the mount faces up. The AABB constructor reorders min and max on
        // each axis, which matters because rotation can swap them.
        var base = entity.getBoundingBox().move(top.reverse());
        var box = new net.minecraft.world.phys.AABB(
                net.draviria.justifylasers.loader.neoforge.geometry.DeviceMount.unrotate(
                        new net.minecraft.world.phys.Vec3(base.minX, base.minY, base.minZ), mount),
                net.draviria.justifylasers.loader.neoforge.geometry.DeviceMount.unrotate(
                        new net.minecraft.world.phys.Vec3(base.maxX, base.maxY, base.maxZ), mount));
        // Vertical tolerance and velocity are checked in the mount-local frame.
        var localVelocity = net.draviria.justifylasers.loader.neoforge.geometry.DeviceMount.unrotate(
                entity.getDeltaMovement(), mount);
        // The box bottom must lie in a window around the surface height scaled by diameter. With
        // diameter 1 and surface 0.1 that window is -0.04 to 0.23, and any upward local speed
        // above 0.25 disqualifies the entity.
        if (box.minY < surfaceDistance - 0.14D * diameter
                || box.minY > surfaceDistance + 0.13D * diameter
                || localVelocity.y > 0.25D) return false;
        double radius = (variant == 0 ? 0.78D : variant == 1 ? 0.62D : 0.53D) * diameter;
        // Clamping 0 into each horizontal span finds the box point nearest the pad axis, so the
        // test passes when any part of the box overlaps the circle. For example, variant 1 with
        // diameter 1 and nearest point (0.4, 0.4) gives 0.32, which is below 0.3844.
        double x = net.minecraft.util.Mth.clamp(0.0D, box.minX, box.maxX);
        double z = net.minecraft.util.Mth.clamp(0.0D, box.minZ, box.maxZ);
        return x * x + z * z < radius * radius;
    }

    public static boolean active(net.minecraft.world.entity.Entity entity) {
        var level = entity.level();
        var box = entity.getBoundingBox();
        // Every block within 0.8 of the entity box is checked, chunks that are not loaded are
        // skipped, and only buttons whose PRESSED property is already set count.
        for (var pos : net.minecraft.core.BlockPos.betweenClosed(BlockPos.containing(
                box.minX - 0.8D,
                box.minY - 0.8D,
                box.minZ - 0.8D), BlockPos.containing(
                box.maxX + 0.8D,
                box.maxY + 0.8D,
                box.maxZ + 0.8D))) {
            if (!level.hasChunkAt(pos)) continue;
            var state = level.getBlockState(pos);
            if (!(state.getBlock() instanceof net.draviria.justifylasers.loader.neoforge.block.FloorButtonBlock)
                    || !state.getValue(net.draviria.justifylasers.loader.neoforge.block.FloorButtonBlock.PRESSED)) continue;
            int variant = state.getValue(net.draviria.justifylasers.loader.neoforge.block.FloorButtonBlock.VARIANT);
            int size = state.getValue(net.draviria.justifylasers.loader.neoforge.block.FloorButtonBlock.SIZE);
            if (!accepts(entity, variant)) continue;
            var origin = net.draviria.justifylasers.loader.neoforge.block.FloorButtonBlock.origin(pos, state);
            var top = net.draviria.justifylasers.loader.neoforge.block.FloorButtonBlock.center(origin, state);
            // Half the SIZE property is passed as the diameter scale, the surface is taken for the
            // pressed state, and the mount is read from the block state.
            if (touches(entity, top, variant, net.draviria.justifylasers.loader.neoforge.block.FloorButtonBlock
                    .surface(variant, true, size), size / 2.0D,
                    net.draviria.justifylasers.loader.neoforge.geometry.DeviceMount.of(state))) return true;
        }
        return false;
    }

    private FloorButtonContact() {}
}
