package net.draviria.justifylasers.loader.forge.platform;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Entity that remembers the last interpolation target it was sent, so the
 * {@code lerpTarget*} accessors report where it is heading; until a target
 * arrives they fall back to the current position and rotation.
 */
public abstract class CubeEntity extends Entity {
    /** Adapter so subclasses don't depend on the per-version {@code SynchedEntityData.Builder}. */
    public interface TrackedValues {
        <T> void add(EntityDataAccessor<T> key, T value);
    }

    protected abstract void defineTrackedData(TrackedValues values);

    /** Applies the client-side interpolation towards the given target. */
    protected abstract void interpolate(double x, double y, double z, float yRot, float xRot, int steps);

    /**
     * Stays null until the first lerpTo. The accessors treat it as the has-target flag, so
     * trackedYaw and trackedPitch mean nothing until it is set.
     */
    private Vec3 trackedDestination;
    private float trackedYaw, trackedPitch;

    protected CubeEntity(EntityType<?> type, Level level) {
        super(type, level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // Each subclass define is forwarded to the builder, so subclasses register keys without
        // touching the Builder type.
        defineTrackedData(builder::define);
    }

    public double lerpTargetX() { return trackedDestination == null ? getX() : trackedDestination.x; }
    public double lerpTargetY() { return trackedDestination == null ? getY() : trackedDestination.y; }
    public double lerpTargetZ() { return trackedDestination == null ? getZ() : trackedDestination.z; }
    public float lerpTargetYRot() { return trackedDestination == null ? getYRot() : trackedYaw; }
    public float lerpTargetXRot() { return trackedDestination == null ? getXRot() : trackedPitch; }

    @Override
    public void lerpTo(double x, double y, double z, float yRot, float xRot, int steps) {
        // interpolate runs before the new target is stored. While it runs, the lerpTarget
        // accessors still report the previous target.
        interpolate(x, y, z, yRot, xRot, steps);
        trackedDestination = new Vec3(x, y, z);
        trackedYaw = yRot;
        trackedPitch = xRot;
    }
}
