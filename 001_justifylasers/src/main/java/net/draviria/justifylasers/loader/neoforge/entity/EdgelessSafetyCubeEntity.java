/*
 * A physical cube with a 0.9-block box that rests on its position. Its optical frame sits at the
 * box center with zero yaw and pitch, so beam code treats it as unrotated whatever its visual
 * orientation. Facing the holder and portal alignment are turned off by empty overrides. Only
 * removal invalidates the beam network here.
 */
package net.draviria.justifylasers.loader.neoforge.entity;

import net.draviria.justifylasers.loader.neoforge.api.JustifyApi;
import net.draviria.justifylasers.loader.neoforge.laser.CubeOptics;
import net.draviria.justifylasers.loader.neoforge.laser.LaserBeamNetwork;
import net.draviria.justifylasers.loader.neoforge.platform.GameVersion;
import net.draviria.justifylasers.loader.neoforge.portal.PortalNetwork;
import net.draviria.justifylasers.loader.neoforge.registry.ModPortals;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

/** The edgeless safety cube: it neither turns to face its holder nor aligns itself to portals. */
public final class EdgelessSafetyCubeEntity extends PhysicalCubeEntity {

    /**
     * Half of the box width; the box is 2 × RADIUS = 0.9 blocks on each axis.
     */
    public static final double RADIUS = 0.45;

    public EdgelessSafetyCubeEntity(final EntityType<? extends EdgelessSafetyCubeEntity> type, final Level world) {
        super(type, world);
    }

    @Override
    protected AABB makeBoundingBox(final Vec3 position) {
        // Example: at (10, 64, 10) the box spans (9.55, 64, 9.55) to (10.45, 64.9, 10.45).
        return new AABB(position.x - RADIUS, position.y, position.z - RADIUS,
                position.x + RADIUS, position.y + RADIUS * 2.0, position.z + RADIUS);
    }

    @Override
    public CubeOptics.Frame physicalFrame(final float delta) {
        // Raised by RADIUS so the frame sits at the box center, y 64.45 in the example above.
        return CubeOptics.frame(getPosition(delta).add(0.0, RADIUS, 0.0), 0.0F, 0.0F);
    }

    @Override
    public void faceHolder(final Player player) {}

    @Override
    public void alignForPortal(final PortalNetwork.Link link) {}

    /**
     * Returns the parent's orientation at the given partial tick; physicalFrame does not use it.
     */
    public Quaternionf roll(final float delta) {
        return orientation(delta);
    }

    // Removing the cube can reroute the beams that struck it.
    private void invalidateBeam() {
        // Skipped when neither lasers nor portals are enabled.
        if (JustifyApi.lasers() || JustifyApi.portals()) LaserBeamNetwork.invalidate(level());
    }

    @Override
    public void remove(final Entity.RemovalReason reason) {
        super.remove(reason);
        invalidateBeam();
    }

    @Override
    public ItemStack asItemStack() {
        // A custom name carries over to the item.
        final ItemStack item = new ItemStack(ModPortals.EDGELESS_SAFETY_CUBE_ITEM);
        if (hasCustomName()) GameVersion.setCustomName(item, getCustomName());
        return item;
    }
}
