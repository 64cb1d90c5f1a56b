package net.draviria.justifylasers.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * A placed Lasers-addon laser turret: a stand that may carry a gun, aimed by yaw and pitch in
 * degrees (the previous tick's aim is kept for interpolation), firing a beam of its colour. This
 * program registers none.
 */
public class LaserTurretBlockEntity extends BlockEntity {
    /** The gun's pivot sits 1.2 blocks above the block's lower centre. */
    private static final double PIVOT_HEIGHT = 1.2;
    /** The muzzle lies this far ahead of the pivot along the aim. */
    private static final double BARREL = 0.75;

    private float yaw, yawO, pitch, pitchO;
    private boolean gun, firing;
    private int color = 0xFC1717;
    private double range = 32.0;

    public LaserTurretBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public int color() {
        return color;
    }

    public float yaw(float partialTick) {
        return Mth.rotLerp(partialTick, yawO, yaw);
    }

    public float pitch(float partialTick) {
        return Mth.lerp(partialTick, pitchO, pitch);
    }

    public boolean hasGun() {
        return gun;
    }

    public boolean firing() {
        return gun && firing;
    }

    public double beamRange() {
        return range;
    }

    public Vec3 pivot() {
        return Vec3.atBottomCenterOf(getBlockPos()).add(0.0, PIVOT_HEIGHT, 0.0);
    }

    /** Unit vector of the aim, with the game's rotation convention. */
    public Vec3 direction(float partialTick) {
        return Vec3.directionFromRotation(pitch(partialTick), yaw(partialTick));
    }

    public Vec3 muzzle(float partialTick) {
        return pivot().add(direction(partialTick).scale(BARREL));
    }
}
