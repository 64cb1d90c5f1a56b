/*
 * Keeps the cube's beam colour, lit state and glow in synced entity data so clients see what the
 * server's beam network last reported. The network passes its input through setBeamInput, and each
 * tick and removal invalidates that network for the cube's level. Only the colour outlives a
 * reload: it is written to save data and copied onto the item the cube becomes.
 */
package net.draviria.justifylasers.entity;

import net.draviria.justifylasers.laser.CubeOptics;
import net.draviria.justifylasers.laser.LaserBeamNetwork;
import net.draviria.justifylasers.laser.LaserColor;
import net.draviria.justifylasers.platform.CubeEntity;
import net.draviria.justifylasers.platform.GameVersion;
import net.draviria.justifylasers.registry.ModEntities;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * A cube that takes the colour of a beam entering it and sends the beam on along its optical
 * forward axis. The colour stays after the beam leaves.
 */
public class RefocusingCubeEntity extends PhysicalCubeEntity {
    /**
     * Colour is stored as a LaserColor ordinal and read back through byIndex.
     */
    private static final EntityDataAccessor<Integer> COLOR =
            SynchedEntityData.defineId(RefocusingCubeEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> LIT =
            SynchedEntityData.defineId(RefocusingCubeEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> GLOWING =
            SynchedEntityData.defineId(RefocusingCubeEntity.class, EntityDataSerializers.BOOLEAN);

    public RefocusingCubeEntity(EntityType<? extends RefocusingCubeEntity> type, Level world) {
        super(type, world);
    }

    @Override
    protected void defineTrackedData(CubeEntity.TrackedValues values) {
        super.defineTrackedData(values);
        // A new cube starts red, unlit and not glowing until a beam input arrives.
        values.add(COLOR, LaserColor.RED.ordinal());
        values.add(LIT, false);
        values.add(GLOWING, false);
    }

    /** The frame a beam leaves by; this cube's is its physical frame. */
    public CubeOptics.Frame opticalFrame(float delta) {
        // A subclass can override this to send beams out along a frame other than the physical
        // one.
        return physicalFrame(delta);
    }

    /** A beam's input, or null once no beam reaches the cube. */
    public void setBeamInput(LaserBeamNetwork.CubeInput input) {
        // A null input skips this line, so the colour stays while lit and glow are cleared.
        if (input != null) entityData.set(COLOR, input.color().ordinal());
        entityData.set(LIT, input != null);
        // Glow needs a live input that also emits light; lit alone is not enough.
        entityData.set(GLOWING, input != null && input.emitsLight());
    }

    public LaserColor getColor() {
        return LaserColor.byIndex(entityData.get(COLOR));
    }

    public int beamRgb() {
        return getColor().rgb();
    }

    public boolean isLit() {
        return entityData.get(LIT);
    }

    public boolean emitsLight() {
        return entityData.get(GLOWING);
    }

    @Override
    public void tick() {
        super.tick();
        // The cube may have moved into or out of a beam.
        LaserBeamNetwork.invalidate(level());
    }

    @Override
    public void remove(Entity.RemovalReason reason) {
        super.remove(reason);
        // Removing a cube changes the beams just as moving it would, so the network is invalidated
        // here too.
        LaserBeamNetwork.invalidate(level());
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // Lit and glow are not saved; after loading they stay false until setBeamInput runs again.
        tag.putInt("CubeColor", getColor().ordinal());
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // The stored index passes through byIndex before it is set, and a tag without CubeColor
        // reads as index 0.
        entityData.set(COLOR, LaserColor.byIndex(tag.getIntOr("CubeColor", 0)).ordinal());
    }

    @Override
    public ItemStack asItemStack() {
        ItemStack stack = new ItemStack(ModEntities.REFOCUSING_CUBE_ITEM);
        // The item keeps the colour ordinal and any custom name, the same colour the save data
        // holds.
        GameVersion.setCubeColor(stack, getColor().ordinal());
        if (hasCustomName()) GameVersion.setCustomName(stack, getCustomName());
        return stack;
    }
}
