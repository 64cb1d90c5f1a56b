/*
 * A refocusing cube whose optical frame shares its center, right and up axes with the physical
 * frame. When held, its pose is rotated relative to the parent's. It drops as the reflection cube
 * item, tagged with its color ordinal and any custom name.
 */
package net.draviria.justifylasers.loader.forge.entity;

import net.draviria.justifylasers.loader.forge.laser.CubeOptics;
import net.draviria.justifylasers.loader.forge.platform.GameVersion;
import net.draviria.justifylasers.loader.forge.registry.ModPortals;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.joml.Quaternionf;

// Reverses the forward axis of the optical frame.
public final class ReflectionCubeEntity extends RefocusingCubeEntity {
	public ReflectionCubeEntity(EntityType<? extends ReflectionCubeEntity> type, Level world) {
		super(type, world);
	}

	@Override
	protected Quaternionf heldOrientation(float yaw, float pitch) {
		// Held cube is turned a quarter turn about X.
		return super.heldOrientation(yaw, pitch).rotateX(Mth.HALF_PI);
	}

	@Override
	public CubeOptics.Frame opticalFrame(float delta) {
		// Takes the physical frame at the same partial tick, so the optical frame differs from it
		// only in forward direction.
		CubeOptics.Frame physical = physicalFrame(delta);
		return new CubeOptics.Frame(
			physical.center(),
			physical.right(),
			physical.forward().reverse(),
			physical.up()
		);
	}

	@Override
	public ItemStack asItemStack() {
		ItemStack stack = new ItemStack(ModPortals.REFLECTION_CUBE_ITEM);
		// The color is stored by enum ordinal, so reordering the color enum changes what existing
		// stacks decode to.
		GameVersion.setCubeColor(stack, getColor().ordinal());
		if (hasCustomName())
			GameVersion.setCustomName(stack, getCustomName());
		return stack;
	}
}
