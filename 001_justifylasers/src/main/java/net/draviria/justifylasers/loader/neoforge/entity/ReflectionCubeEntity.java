/*
 * Refocusing-cube variant used as a reflection cube: held rotated a quarter turn about X, it
 * reports an optical frame whose forward axis is reversed from the physical one. Picking it up
 * yields the reflection cube item with its colour ordinal and any custom name.
 */
package net.draviria.justifylasers.loader.neoforge.entity;

import net.draviria.justifylasers.loader.neoforge.laser.CubeOptics;
import net.draviria.justifylasers.loader.neoforge.platform.GameVersion;
import net.draviria.justifylasers.loader.neoforge.registry.ModPortals;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.joml.Quaternionf;

public final class ReflectionCubeEntity extends RefocusingCubeEntity {
    public ReflectionCubeEntity(EntityType<? extends ReflectionCubeEntity> type, Level world) { super(type, world); }
    @Override protected Quaternionf heldOrientation(float yaw, float pitch) { return super.heldOrientation(yaw, pitch).rotateX(Mth.PI / 2); }
    /**
     * Centre, right and up are kept and only forward is flipped, so the optical front is the
     * physical back face.
     */
    @Override public CubeOptics.Frame opticalFrame(float delta) { CubeOptics.Frame physical = physicalFrame(delta); return new CubeOptics.Frame(physical.center(), physical.right(), physical.forward().reverse(), physical.up()); }
    @Override public ItemStack asItemStack() {
        ItemStack stack = new ItemStack(ModPortals.REFLECTION_CUBE_ITEM); GameVersion.setCubeColor(stack, getColor().ordinal()); if (hasCustomName()) GameVersion.setCustomName(stack, getCustomName()); return stack;
    }
}
