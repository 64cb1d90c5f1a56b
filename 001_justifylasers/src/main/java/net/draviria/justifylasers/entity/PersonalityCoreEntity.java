/*
 * A physical cube of mass 12 with a 0.45 half-extent box, whose optic frame sits one half-extent
 * above its position with no rotation. While held it is turned half a turn in yaw with pitch
 * inverted. As an item it becomes the Wheatley item, keeping any custom name.
 */
package net.draviria.justifylasers.entity;

import net.draviria.justifylasers.laser.CubeOptics;
import net.draviria.justifylasers.platform.GameVersion;
import net.draviria.justifylasers.registry.ModPortals;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

/** Physical personality core, held turned around and dropped as the Wheatley item. */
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
        return 12.0F;
    }

    @Override
    protected Quaternionf heldOrientation(float yaw, float pitch) {
        // Adding 180 to yaw and negating pitch turns the held pose around.
        return super.heldOrientation(yaw + 180.0F, -pitch);
    }

    @Override
    public CubeOptics.Frame physicalFrame(float delta) {
        // The 0.45 lift matches the half-size, and the frame ignores the entity's rotation.
        Vec3 body = getPosition(delta).add(0.0, 0.45, 0.0);
        return CubeOptics.frame(body, 0.0F, 0.0F);
    }

    @Override
    public ItemStack asItemStack() {
        ItemStack stack = new ItemStack(ModPortals.WHEATLEY_ITEM);
        // Only a custom name is copied onto the item.
        if (hasCustomName()) GameVersion.setCustomName(stack, getCustomName());
        return stack;
    }
}
