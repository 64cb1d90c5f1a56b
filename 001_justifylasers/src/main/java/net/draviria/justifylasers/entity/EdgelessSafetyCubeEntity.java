/*
 * Round physical cube whose 0.9-block box rests on its position. Its optical frame sits at the box
 * center with zero yaw and pitch, and it ignores requests to face its holder or align with a
 * portal. It marks laser beams stale only on removal and drops as its own item, keeping any custom
 * name.
 */
package net.draviria.justifylasers.entity;

import net.draviria.justifylasers.api.JustifyApi;
import net.draviria.justifylasers.laser.CubeOptics;
import net.draviria.justifylasers.laser.LaserBeamNetwork;
import net.draviria.justifylasers.platform.GameVersion;
import net.draviria.justifylasers.portal.PortalNetwork;
import net.draviria.justifylasers.registry.ModPortals;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

/** Round cube whose optical frame ignores its rotation and which never turns toward holders or portals. */
public final class EdgelessSafetyCubeEntity extends PhysicalCubeEntity {
    public static final double RADIUS = 0.45D;

    public EdgelessSafetyCubeEntity(EntityType<? extends EdgelessSafetyCubeEntity> type, Level world) {
        super(type, world);
    }

    @Override
    protected AABB makeBoundingBox(Vec3 position) {
        // The bottom is at position.y and the height is 2 × RADIUS, so the box spans 0.9 blocks
        // each way.
        return new AABB(position.x - RADIUS, position.y, position.z - RADIUS,
                position.x + RADIUS, position.y + RADIUS * 2, position.z + RADIUS);
    }

    @Override
    public CubeOptics.Frame physicalFrame(float delta) {
        // Lifting by RADIUS centers the frame; the fixed zero angles make beam handling
        // independent of how the cube has rolled.
        return CubeOptics.frame(getPosition(delta).add(0, RADIUS, 0), 0, 0);
    }

    /**
     * Left empty so being held never turns the cube.
     */
    @Override
    public void faceHolder(Player player) {}

    @Override
    public void alignForPortal(PortalNetwork.Link link) {}

    /**
     * Exposes the physical orientation that physicalFrame ignores.
     */
    public Quaternionf roll(float delta) {
        return orientation(delta);
    }

    private void invalidateBeam() {
        if (JustifyApi.lasers() || JustifyApi.portals()) LaserBeamNetwork.invalidate(level());
    }

    @Override
    public void remove(Entity.RemovalReason reason) {
        super.remove(reason);
        invalidateBeam();
    }

    @Override
    public ItemStack asItemStack() {
        ItemStack item = new ItemStack(ModPortals.EDGELESS_SAFETY_CUBE_ITEM);
        if (hasCustomName()) GameVersion.setCustomName(item, getCustomName());
        return item;
    }
}
