/*
 * A carriable physical cube with a 0.45 half-extent and mass 12. It is held rotated half a turn
 * with its pitch flipped, and its optics frame sits at the centre of its box. As an item it
 * becomes the core item and keeps any custom name.
 */
package net.draviria.justifylasers.loader.forge.entity;

import net.draviria.justifylasers.loader.forge.laser.CubeOptics;
import net.draviria.justifylasers.loader.forge.platform.GameVersion;
import net.draviria.justifylasers.loader.forge.registry.ModPortals;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

public final class PersonalityCoreEntity extends PhysicalCubeEntity {
	public PersonalityCoreEntity(EntityType<? extends PersonalityCoreEntity> type, Level world) {
		super(type, world);
	}

	@Override
	public Vec3 physicalHalfSize() {
		return new Vec3(0.45, 0.45, 0.45);
	}

	@Override
	public float physicalMass() {
		return 12f;
	}

	@Override
	protected Quaternionf heldOrientation(float yaw, float pitch) {
		return super.heldOrientation(yaw + 180f, -pitch);
	}

	@Override
	public CubeOptics.Frame physicalFrame(float delta) {
		// Entity position is the bottom of the box, so the frame is raised by the half-size. Zero
		// rotation is passed.
		return CubeOptics.frame(getPosition(delta).add(0, 0.45, 0), 0f, 0f);
	}

	@Override
	public ItemStack asItemStack() {
		ItemStack stack = new ItemStack(ModPortals.WHEATLEY_ITEM);
		if (hasCustomName()) GameVersion.setCustomName(stack, getCustomName());
		return stack;
	}
}
