/*
 * A physical cube with a synced weighted flag. The flag picks the fallback name and the item the
 * cube becomes, and it is saved under WeightedCube. After each tick, turn and removal, the cube
 * invalidates its level's laser beam network when lasers or portals are enabled, because any of
 * these can change how the beams run.
 */
package net.draviria.justifylasers.loader.neoforge.entity;

import net.draviria.justifylasers.loader.neoforge.api.JustifyApi;
import net.draviria.justifylasers.loader.neoforge.laser.LaserBeamNetwork;
import net.draviria.justifylasers.loader.neoforge.platform.CubeEntity;
import net.draviria.justifylasers.loader.neoforge.platform.GameVersion;
import net.draviria.justifylasers.loader.neoforge.registry.ModPortals;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public final class CompanionCubeEntity extends PhysicalCubeEntity {

    /**
     * Synced to clients so they can show the weighted name; it starts false.
     */
    private static final EntityDataAccessor<Boolean> WEIGHTED = SynchedEntityData.defineId(
            CompanionCubeEntity.class, EntityDataSerializers.BOOLEAN);

    public CompanionCubeEntity(final EntityType<? extends CompanionCubeEntity> type, final Level world) {
        super(type, world);
    }

    @Override
    protected void defineTrackedData(final CubeEntity.TrackedValues values) {
        // The parent's tracked values must be defined as well, so super runs first.
        super.defineTrackedData(values);
        values.add(WEIGHTED, false);
    }

    public boolean weighted() {
        return entityData.get(WEIGHTED);
    }

    public void weighted(final boolean value) {
        entityData.set(WEIGHTED, value);
    }

    @Override
    public Component getName() {
        // A custom name always wins over the weighted name.
        return weighted() && !hasCustomName()
                ? Component.translatable("item.justify_portal_gun.weighted_cube")
                : super.getName();
    }

    @Override
    protected void addAdditionalSaveData(final CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putBoolean("WeightedCube", weighted());
    }

    @Override
    protected void readAdditionalSaveData(final CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // A tag without WeightedCube loads as an unweighted cube.
        weighted(tag.getBooleanOr("WeightedCube", false));
    }

    // Moving, turning or removing the cube can reshape the beams, so the beam network is invalidated.
    private void invalidateBeam() {
        // Does nothing when neither lasers nor portals are enabled.
        if (JustifyApi.lasers() || JustifyApi.portals()) LaserBeamNetwork.invalidate(level());
    }

    @Override
    public void tick() {
        super.tick();
        // Runs on every tick, whether or not the cube moved.
        invalidateBeam();
    }

    @Override
    public void orient(final float yaw, final float pitch) {
        super.orient(yaw, pitch);
        invalidateBeam();
    }

    @Override
    public void remove(final Entity.RemovalReason reason) {
        super.remove(reason);
        invalidateBeam();
    }

    @Override
    public ItemStack asItemStack() {
        // The item type follows the weighted flag, and a custom name is copied onto the stack.
        final ItemStack stack = new ItemStack(weighted() ? ModPortals.WEIGHTED_CUBE_ITEM : ModPortals.COMPANION_CUBE_ITEM);
        if (hasCustomName()) GameVersion.setCustomName(stack, getCustomName());
        return stack;
    }
}
