/*
 * Physical cube whose synced weighted flag picks its display name and dropped item, and which is
 * saved under WeightedCube. While the lasers or portals feature is on, it marks the level's laser
 * beams stale every tick, on each reorientation and on removal, so beams are retraced around its
 * new pose.
 */
package net.draviria.justifylasers.entity;

import net.draviria.justifylasers.api.JustifyApi;
import net.draviria.justifylasers.laser.LaserBeamNetwork;
import net.draviria.justifylasers.platform.CubeEntity;
import net.draviria.justifylasers.platform.GameVersion;
import net.draviria.justifylasers.registry.ModPortals;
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
     * Synced to clients so the name shown there follows the flag; false by default.
     */
    private static final EntityDataAccessor<Boolean> WEIGHTED =
            SynchedEntityData.defineId(CompanionCubeEntity.class, EntityDataSerializers.BOOLEAN);

    public CompanionCubeEntity(EntityType<? extends CompanionCubeEntity> type, Level world) {
        super(type, world);
    }

    @Override
    protected void defineTrackedData(CubeEntity.TrackedValues values) {
        super.defineTrackedData(values);
        values.add(WEIGHTED, false);
    }

    public boolean weighted() {
        return entityData.get(WEIGHTED);
    }

    public void weighted(boolean value) {
        entityData.set(WEIGHTED, value);
    }

    @Override
    public Component getName() {
        // A custom name always wins; otherwise the weighted flag swaps in the weighted cube name.
        return weighted() && !hasCustomName() ? Component.translatable("item.justify_portal_gun.weighted_cube")
                : super.getName();
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putBoolean("WeightedCube", weighted());
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // Saves without the key load as an unweighted cube.
        weighted(tag.getBooleanOr("WeightedCube", false));
    }

    private void invalidateBeam() {
        if (JustifyApi.lasers() || JustifyApi.portals()) LaserBeamNetwork.invalidate(level());
    }

    @Override
    public void tick() {
        super.tick();
        // Runs after the parent tick, so invalidation follows this tick's movement.
        invalidateBeam();
    }

    @Override
    public void orient(float yaw, float pitch) {
        super.orient(yaw, pitch);
        invalidateBeam();
    }

    @Override
    public void remove(Entity.RemovalReason reason) {
        super.remove(reason);
        // Invalidated after removal, so the next trace runs without the cube.
        invalidateBeam();
    }

    @Override
    public ItemStack asItemStack() {
        // The item kind follows the weighted flag, and a custom name carries over to the stack.
        ItemStack stack = new ItemStack(weighted() ? ModPortals.WEIGHTED_CUBE_ITEM : ModPortals.COMPANION_CUBE_ITEM);
        if (hasCustomName()) GameVersion.setCustomName(stack, getCustomName());
        return stack;
    }
}
