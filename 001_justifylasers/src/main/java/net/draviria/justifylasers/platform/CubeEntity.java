/*
 * Base class for a cube-like entity that wraps the game's entity hooks in simpler abstract
 * methods. Network position updates go through the interpolation handler into lerpTo. That method
 * stores a target pose and sets a step counter, which tick counts down to mark when interpolation
 * is active. Saving and loading convert the game's value streams to and from one compound tag for
 * subclasses. Subclass-tracked data is registered through a small adapter interface.
 */
package net.draviria.justifylasers.platform;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.InterpolationHandler;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

public abstract class CubeEntity extends Entity {
    /**
     * Last pose given to lerpTo; it stays set after the counter reaches zero and is cleared only
     * by cancel.
     */
    private Vec3 trackedDestination;
    private float trackedYaw;
    private float trackedPitch;
    /**
     * Steps remaining in the current interpolation; it is set by lerpTo and lowered by one each
     * tick.
     */
    private int networkInterpolationTicks;

    /**
     * Every incoming move uses a fixed three steps. For example, an update at tick 0 reports
     * active interpolation for ticks 0 through 2.
     */
    private final InterpolationHandler interpolation = new InterpolationHandler(this) {
        @Override
        public void interpolateTo(Vec3 pos, float yaw, float pitch) {
            CubeEntity.this.lerpTo(pos.x, pos.y, pos.z, yaw, pitch, 3);
        }

        @Override
        public Vec3 position() {
            return CubeEntity.this.trackedDestination == null ? CubeEntity.this.position() : CubeEntity.this.trackedDestination;
        }

        @Override
        public float yRot() {
            return CubeEntity.this.lerpTargetYRot();
        }

        @Override
        public float xRot() {
            return CubeEntity.this.lerpTargetXRot();
        }

        @Override
        public boolean hasActiveInterpolation() {
            return CubeEntity.this.networkInterpolationTicks > 0;
        }

        @Override
        public void cancel() {
            CubeEntity.this.networkInterpolationTicks = 0;
            CubeEntity.this.trackedDestination = null;
            // The subclass hook runs after the shared state is cleared, so it sees lerpTargetX and
            // the others falling back to the live position.
            CubeEntity.this.cancelCubeInterpolation();
        }
    };

    /**
     * These getters return the pending target while one is recorded, and the entity's current
     * coordinates otherwise.
     */
    public double lerpTargetX() {
        return trackedDestination == null ? getX() : trackedDestination.x;
    }

    public double lerpTargetY() {
        return trackedDestination == null ? getY() : trackedDestination.y;
    }

    public double lerpTargetZ() {
        return trackedDestination == null ? getZ() : trackedDestination.z;
    }

    public float lerpTargetYRot() {
        return trackedDestination == null ? getYRot() : trackedYaw;
    }

    public float lerpTargetXRot() {
        return trackedDestination == null ? getXRot() : trackedPitch;
    }

    protected CubeEntity(EntityType<?> type, Level world) {
        super(type, world);
    }

    protected abstract void defineTrackedData(TrackedValues data);

    protected abstract void interpolate(double x, double y, double z, float yaw, float pitch, int steps);

    protected void cancelCubeInterpolation() {
    }

    protected abstract void readAdditionalSaveData(CompoundTag tag);

    protected abstract void addAdditionalSaveData(CompoundTag tag);

    @Override
    protected final void readAdditionalSaveData(ValueInput input) {
        // If no compound is present, an empty tag is passed, so subclasses never receive null.
        readAdditionalSaveData(input.read(NbtCompat.MAP_CODEC).orElseGet(CompoundTag::new));
    }

    @Override
    protected final void addAdditionalSaveData(ValueOutput output) {
        CompoundTag tag = new CompoundTag();
        addAdditionalSaveData(tag);
        // Subclasses write into a fresh tag, which is stored as a single map value.
        output.store(NbtCompat.MAP_CODEC, tag);
    }

    public boolean hurtCube(DamageSource source, float amount) {
        return false;
    }

    @Override
    public boolean hurtServer(ServerLevel world, DamageSource source, float amount) {
        return hurtCube(source, amount);
    }

    @Override
    public boolean isInvulnerableTo(DamageSource source) {
        return isInvulnerableToBase(source);
    }

    @Override
    protected void checkInsideBlocks() {
        // Passing the current position as both ends applies block effects where the entity stands,
        // not along its movement path.
        applyEffectsFromBlocks(position(), position());
    }

    public InterpolationHandler getInterpolation() {
        return interpolation;
    }

    @Override
    public void tick() {
        super.tick();
        if (networkInterpolationTicks > 0) {
            --networkInterpolationTicks;
        }
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // The method reference adapts the builder's define call to TrackedValues.add, so
        // subclasses never touch the builder.
        defineTrackedData(builder::define);
    }

    /**
     * interpolate runs before the target fields change, so during that call the lerpTarget getters
     * still return the previous target.
     */
    public void lerpTo(double x, double y, double z, float yaw, float pitch, int steps) {
        networkInterpolationTicks = steps;
        interpolate(x, y, z, yaw, pitch, steps);
        trackedDestination = new Vec3(x, y, z);
        trackedYaw = yaw;
        trackedPitch = pitch;
    }

    public interface TrackedValues {
        <T> void add(EntityDataAccessor<T> data, T value);
    }
}
