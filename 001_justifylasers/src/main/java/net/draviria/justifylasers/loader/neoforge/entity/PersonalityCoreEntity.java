/*
 * Personality-core physical cube with a fixed .45 half-size and a mass of 12, held with yaw turned
 * 180 degrees and pitch inverted so it faces the holder. Picking it up yields the core item and
 * keeps any custom name.
 */
package net.draviria.justifylasers.loader.neoforge.entity;

import net.draviria.justifylasers.loader.neoforge.laser.CubeOptics;
import net.draviria.justifylasers.loader.neoforge.platform.GameVersion;
import net.draviria.justifylasers.loader.neoforge.registry.ModPortals;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

public final class PersonalityCoreEntity extends PhysicalCubeEntity {
    public PersonalityCoreEntity(EntityType<? extends PersonalityCoreEntity> type, Level world) { super(type, world); }
    @Override public Vec3 physicalHalfSize() { return new Vec3(.45, .45, .45); }
    @Override public float physicalMass() { return 12; }
    @Override protected Quaternionf heldOrientation(float yaw, float pitch) { return super.heldOrientation(yaw + 180, -pitch); }
    /**
     * The frame is centred .45 above the position, its half-height, with zero yaw and pitch, so it
     * does not follow the body's rotation.
     */
    @Override public CubeOptics.Frame physicalFrame(float delta) { return CubeOptics.frame(getPosition(delta).add(0, .45, 0), 0, 0); }
    @Override public ItemStack asItemStack() {
        ItemStack stack = new ItemStack(ModPortals.WHEATLEY_ITEM); if (hasCustomName()) GameVersion.setCustomName(stack, getCustomName()); return stack;
    }
}
