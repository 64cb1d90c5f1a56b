/*
 * A refocusing cube whose optical frame points the opposite way from its physical forward axis,
 * and which is held tilted a quarter turn about X. Picking it up gives a reflection cube item that
 * keeps the cube's colour ordinal and any custom name.
 */
package net.draviria.justifylasers.entity;

import net.draviria.justifylasers.laser.CubeOptics;
import net.draviria.justifylasers.platform.GameVersion;
import net.draviria.justifylasers.registry.ModPortals;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.joml.Quaternionf;

public final class ReflectionCubeEntity extends RefocusingCubeEntity {
    public ReflectionCubeEntity(EntityType<? extends ReflectionCubeEntity> type, Level world) {
        super(type, world);
    }

    @Override protected Quaternionf heldOrientation(float yaw, float pitch) {
        // The parent orientation is turned a further π/2 about its X axis.
        return super.heldOrientation(yaw, pitch).rotateX((float) (Math.PI / 2d));
    }

    @Override public CubeOptics.Frame opticalFrame(float delta) {
        CubeOptics.Frame physical = physicalFrame(delta);
        // Center, right and up are taken from the physical frame unchanged. Only the forward
        // vector is negated before it is passed on.
        return new CubeOptics.Frame(physical.center(), physical.right(), physical.forward().reverse(), physical.up());
    }

    @Override public ItemStack asItemStack() {
        ItemStack stack = new ItemStack(ModPortals.REFLECTION_CUBE_ITEM);
        GameVersion.setCubeColor(stack, getColor().ordinal());
        if (hasCustomName()) GameVersion.setCustomName(stack, getCustomName());
        return stack;
    }
}
