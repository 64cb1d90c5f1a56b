/*
 * A physical cube that can be plain or weighted, with the weighted flag synced to clients and
 * saved under "WeightedCube". The flag chooses the default display name (a custom name always
 * wins) and which item the cube turns back into, keeping any custom name. Every tick, every
 * reorientation and removal asks the laser beam network to recompute for this level, but only
 * while lasers or portals are enabled through JustifyApi, so beams that hit or pass the cube
 * follow its movement.
 */
package net.draviria.justifylasers.loader.forge.entity;

import net.draviria.justifylasers.loader.forge.api.JustifyApi;
import net.draviria.justifylasers.loader.forge.laser.LaserBeamNetwork;
import net.draviria.justifylasers.loader.forge.platform.CubeEntity;
import net.draviria.justifylasers.loader.forge.platform.GameVersion;
import net.draviria.justifylasers.loader.forge.registry.ModPortals;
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
     * Synced flag, false by default, so clients render and name the cube the same way the server
     * does.
     */
    private static final EntityDataAccessor<Boolean> WEIGHTED =
            SynchedEntityData.defineId(CompanionCubeEntity.class, EntityDataSerializers.BOOLEAN);

    public CompanionCubeEntity(EntityType<? extends CompanionCubeEntity> type, Level world) {
        super(type, world);
    }

    @Override
    protected void defineTrackedData(CubeEntity.TrackedValues values) {
        super.defineTrackedData(values);
        // The parent's tracked values must be defined first, then this one is added.
        values.add(WEIGHTED, false);
    }

    public boolean weighted() { return this.entityData.get(WEIGHTED); }
    public void weighted(boolean value) { this.entityData.set(WEIGHTED, value); }

    @Override
    public Component getName() {
        // The weighted name applies only when the player has not given the cube a custom name.
        return weighted() && !hasCustomName()
                ? Component.translatable("item.justify_portal_gun.weighted_cube") : super.getName();
    }

    @Override protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag); tag.putBoolean("WeightedCube", weighted());
    }
    @Override protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag); weighted(tag.getBoolean("WeightedCube"));
    }
    private void invalidateBeam() {
        // Recomputes beams level-wide whenever lasers or portals are on; with both off nothing is
        // done.
        if (JustifyApi.lasers() || JustifyApi.portals()) LaserBeamNetwork.invalidate(level());
    }
    /**
     * Invalidating every tick keeps beams in step with a cube that moves under physics.
     */
    @Override public void tick() { super.tick(); invalidateBeam(); }
    @Override public void orient(float yaw, float pitch) {
        super.orient(yaw, pitch); invalidateBeam();
    }
    @Override public void remove(Entity.RemovalReason reason) {
        super.remove(reason); invalidateBeam();
    }

    @Override
    public ItemStack asItemStack() {
        // The item type follows the flag, so a weighted cube comes back as the weighted item.
        ItemStack stack = new ItemStack(weighted() ? ModPortals.WEIGHTED_CUBE_ITEM
                : ModPortals.COMPANION_CUBE_ITEM);
        if (hasCustomName()) GameVersion.setCustomName(stack, getCustomName());
        return stack;
    }
}
