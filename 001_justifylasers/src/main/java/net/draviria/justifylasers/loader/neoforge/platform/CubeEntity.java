/*
 * Adapts a cube entity to the game's entity API. Subclasses implement simpler hooks (tracked data
 * through TrackedValues, tag-based save data, hurtCube, interpolate), and the overrides here
 * translate to them. Network movement goes through lerpTo, which records the destination and
 * rotation and starts a tick countdown. The InterpolationHandler reports that target and stays
 * active until tick counts the steps down to zero. Save data is wrapped as a single compound tag
 * through NbtCompat.MAP_CODEC.
 */
package net.draviria.justifylasers.loader.neoforge.platform;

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
     * Target of the latest lerpTo. While it is null, the lerpTarget getters fall back to the
     * current position and rotation; the handler's cancel resets it to null.
     */
    private Vec3 trackedDestination;
    private float trackedYaw;
    private float trackedPitch;
    /**
     * Ticks of network interpolation left. For example, interpolateTo sets it to 3, so the handler
     * reports active interpolation for three ticks.
     */
    private int networkInterpolationTicks;
    private final InterpolationHandler interpolation = new InterpolationHandler(this) {
        @Override
        public void interpolateTo(Vec3 pos, float yaw, float pitch) {
            // Incoming movement is always spread over three steps.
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
            CubeEntity.this.cancelCubeInterpolation();
        }
    };

    protected CubeEntity(EntityType<?> type, Level world) {
        super(type, world);
    }

    protected abstract void defineTrackedData(TrackedValues values);

    public void lerpTo(double x, double y, double z, float yaw, float pitch, int steps) {
        // The target fields are assigned only after interpolate runs, so a subclass's interpolate
        // still sees the previous target through the lerpTarget getters.
        networkInterpolationTicks = steps;
        interpolate(x, y, z, yaw, pitch, steps);
        trackedDestination = new Vec3(x, y, z);
        trackedYaw = yaw;
        trackedPitch = pitch;
    }

    protected abstract void interpolate(double x, double y, double z, float yaw, float pitch, int steps);

    protected void cancelCubeInterpolation() {
    }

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

    protected abstract void readAdditionalSaveData(CompoundTag tag);

    protected abstract void addAdditionalSaveData(CompoundTag tag);

    @Override
    protected final void readAdditionalSaveData(ValueInput input) {
        // An absent value yields an empty tag, so subclasses always read from a non-null tag.
        readAdditionalSaveData(input.read(NbtCompat.MAP_CODEC).orElseGet(CompoundTag::new));
    }

    @Override
    protected final void addAdditionalSaveData(ValueOutput output) {
        // Subclasses write into a fresh tag, which is then stored as one value.
        CompoundTag tag = new CompoundTag();
        addAdditionalSaveData(tag);
        output.store(NbtCompat.MAP_CODEC, tag);
    }

    public boolean hurtCube(DamageSource source, float amount) {
        return false;
    }

    @Override
    public boolean hurtServer(ServerLevel world, DamageSource source, float amount) {
        // Server-side damage is routed to hurtCube, which by default refuses it by returning
        // false.
        return hurtCube(source, amount);
    }

    @Override
    public boolean isInvulnerableTo(DamageSource source) {
        return isInvulnerableToBase(source);
    }

    @Override
    protected void checkInsideBlocks() {
        // Passing the current position as both start and end checks block effects at that spot
        // only, without sweeping a movement path.
        applyEffectsFromBlocks(position(), position());
    }

    @Override
    public InterpolationHandler getInterpolation() {
        return interpolation;
    }

    @Override
    public void tick() {
        super.tick();
        // The guard keeps the counter from dropping below zero.
        if (networkInterpolationTicks > 0) {
            networkInterpolationTicks--;
        }
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // builder::define matches TrackedValues.add, so subclasses register synced values without
        // touching the builder.
        defineTrackedData(builder::define);
    }

    public interface TrackedValues {
        <T> void add(EntityDataAccessor<T> attribute, T value);
    }
}
