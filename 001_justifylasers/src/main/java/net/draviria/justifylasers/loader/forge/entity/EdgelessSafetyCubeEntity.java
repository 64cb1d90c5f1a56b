/*
 * A physical cube with a slightly smaller, box-shaped collision volume and a frame centred on its
 * middle with no rotation applied. It skips turning toward a holder and aligning when passing
 * through a portal, and it exposes its physics orientation as a roll quaternion. Removal makes the
 * laser beam network recompute when lasers or portals are enabled, and it returns to its own item
 * with any custom name.
 */
package net.draviria.justifylasers.loader.forge.entity;

import net.draviria.justifylasers.loader.forge.api.JustifyApi;
import net.draviria.justifylasers.loader.forge.laser.CubeOptics;
import net.draviria.justifylasers.loader.forge.laser.LaserBeamNetwork;
import net.draviria.justifylasers.loader.forge.platform.GameVersion;
import net.draviria.justifylasers.loader.forge.portal.PortalNetwork;
import net.draviria.justifylasers.loader.forge.registry.ModPortals;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

import org.joml.Quaternionf;

public final class EdgelessSafetyCubeEntity extends PhysicalCubeEntity {
    /**
     * Half the width; the box is 0.9 wide and 0.9 tall.
     */
    public static final double RADIUS = 0.45D;

    public EdgelessSafetyCubeEntity(EntityType<? extends EdgelessSafetyCubeEntity> type, Level world) {
        super(type, world);
    }

    @Override
    protected AABB makeBoundingBox() {
        // Bottom sits at the entity's y: for y = 64 the box spans 64 to 64.9, and x±0.45, z±0.45.
        return new AABB(getX() - RADIUS, getY(), getZ() - RADIUS,
                getX() + RADIUS, getY() + RADIUS * 2d, getZ() + RADIUS);
    }

    @Override
    public CubeOptics.Frame physicalFrame(float delta) {
        // The optics frame sits at the box centre (y + 0.45) with yaw and pitch 0, so the entity's
        // own facing does not affect the frame.
        return CubeOptics.frame(getPosition(delta).add(0d, RADIUS, 0d), 0, 0);
    }

    @Override public void faceHolder(Player player) { /* No preferred face to turn toward the holder. */ }
    @Override public void alignForPortal(PortalNetwork.Link link) { /* No alignment needed. */ }

    /**
     * Exposes the physics orientation at the partial tick for rotating the rendered model.
     */
    public Quaternionf roll(float delta) { return orientation(delta); }

    /**
     * Unlike the companion cube, beams are recomputed only on removal, not each tick or on
     * reorientation.
     */
    private void invalidateBeam() {
        if (JustifyApi.lasers() || JustifyApi.portals()) LaserBeamNetwork.invalidate(level());
    }
    @Override public void remove(Entity.RemovalReason reason) {
        super.remove(reason); invalidateBeam();
    }

    @Override
    public ItemStack asItemStack() {
        ItemStack item = new ItemStack(ModPortals.EDGELESS_SAFETY_CUBE_ITEM);
        if (hasCustomName()) GameVersion.setCustomName(item, getCustomName());
        return item;
    }
}
