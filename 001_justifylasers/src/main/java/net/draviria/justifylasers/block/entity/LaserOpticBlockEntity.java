/*
 * Stores the yaw and pitch of a Lasers-addon optic in degrees, saves them in NBT and turns them
 * into a normal vector. Its kind comes from the block it sits in.
 */
package net.draviria.justifylasers.block.entity;

import net.draviria.justifylasers.block.LaserOpticBlock;
import net.draviria.justifylasers.platform.InventoryNbt;
import net.draviria.justifylasers.platform.LaserBlockEntity;
import net.draviria.justifylasers.platform.Platform;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/** A Lasers-addon optic; a mirror keeps the yaw and pitch it was aimed at. */
public class LaserOpticBlockEntity extends LaserBlockEntity {
    /**
     * Built by Platform from the constructor reference when this class is first loaded.
     */
    private static final BlockEntityType<LaserOpticBlockEntity> TYPE = Platform.blockEntityType(LaserOpticBlockEntity::new);
    private double yaw;
    private double pitch;

    public LaserOpticBlockEntity(BlockPos pos, BlockState state) {
        super(TYPE, pos, state);
    }

    public LaserOpticBlock.Kind kind() {
        // A block that is not a LaserOpticBlock is treated as a mirror.
        return getBlockState().getBlock() instanceof LaserOpticBlock optic ? optic.kind() : LaserOpticBlock.Kind.MIRROR;
    }

    /** Turns the mirror to the given angles in degrees; false when the angles are not finite. */
    public boolean aimManually(double yaw, double pitch) {
        if (!Double.isFinite(yaw) || !Double.isFinite(pitch)) return false;
        this.yaw = yaw;
        // Pitch is clamped to the range -90 to 90, so 120 becomes 90. Yaw is kept as given.
        this.pitch = Math.max(-90.0, Math.min(90.0, pitch));
        setChanged();
        return true;
    }

    /** The mirror plane's normal. */
    public Vec3 normal() {
        // directionFromRotation takes pitch first. Yaw 0 with pitch 0 gives (0, 0, 1), and pitch
        // 90 gives (0, -1, 0).
        return Vec3.directionFromRotation((float) pitch, (float) yaw);
    }

    @Override
    protected void writeLaserNbt(CompoundTag nbt, InventoryNbt inventory) {
        nbt.putDouble("Yaw", yaw);
        nbt.putDouble("Pitch", pitch);
    }

    @Override
    protected void readLaserNbt(CompoundTag nbt, InventoryNbt inventory) {
        // Missing keys read as 0 degrees.
        yaw = nbt.getDoubleOr("Yaw", 0.0);
        pitch = nbt.getDoubleOr("Pitch", 0.0);
    }
}
