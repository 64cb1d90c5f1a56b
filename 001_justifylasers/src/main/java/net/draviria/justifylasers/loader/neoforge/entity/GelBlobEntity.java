/*
 * Server-driven gel projectile whose kind, radius and portal-transit count are synced to clients.
 * On the server, tick applies gel gravity and moves the blob until it reaches fluid or runs out of
 * time, while contact (given the requested and the allowed movement) either coats the nearest
 * entity on the path or splashes onto the blocking face or a bridge surface, then discards the
 * blob. On the client, interpolate turns received positions into a sampled velocity, and tick
 * either lerps toward the latest target or extrapolates with that velocity. A portal crossing
 * makes the next sample snap instead of blend.
 */
package net.draviria.justifylasers.loader.neoforge.entity;

import java.util.Optional;
import java.util.UUID;

import net.draviria.justifylasers.loader.neoforge.funnel.FunnelMotion;
import net.draviria.justifylasers.loader.neoforge.gel.GelBridgeSurface;
import net.draviria.justifylasers.loader.neoforge.gel.GelKind;
import net.draviria.justifylasers.loader.neoforge.gel.GelMotion;
import net.draviria.justifylasers.loader.neoforge.gel.GelNetwork;
import net.draviria.justifylasers.loader.neoforge.gel.GelPhysics;
import net.draviria.justifylasers.loader.neoforge.platform.CubeEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class GelBlobEntity extends CubeEntity {
    /**
     * KIND holds a GelKind ordinal. TRANSIT only counts up on the server, so each portal crossing
     * reaches clients as a data change they react to.
     */
    private static final EntityDataAccessor<Integer> KIND = SynchedEntityData.defineId(GelBlobEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Float> RADIUS = SynchedEntityData.defineId(GelBlobEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Integer> TRANSIT = SynchedEntityData.defineId(GelBlobEntity.class, EntityDataSerializers.INT);
    private Vec3 target = Vec3.ZERO;
    /**
     * lastSample and sampleVelocity are client smoothing state; sampleTick stays -1 until the
     * first interpolation sample arrives.
     */
    private Vec3 lastSample, sampleVelocity = Vec3.ZERO;
    private int sampleTick = -1, visualResetTick, steps, freeTicks;
    private boolean snapNext;
    private UUID thrower;
    /**
     * Tick count until which contact skips the thrower's UUID.
     */
    private int ignoreThrowerUntil;
    public BlockPos source = BlockPos.ZERO;

    public GelBlobEntity(EntityType<? extends GelBlobEntity> type, Level world) {
        super(type, world);
        this.blocksBuilding = false;
    }

    @Override
    protected void defineTrackedData(TrackedValues v) {
        v.add(KIND, 0); v.add(RADIUS, .24f); v.add(TRANSIT, 0);
    }

    public GelKind kind() { return GelKind.byId(entityData.get(KIND)); }
    public float radius() { return entityData.get(RADIUS); }
    /**
     * The collision box is capped at .32 even though radius can reach 4; contact widens its entity
     * search by the difference so large blobs still hit.
     */
    public float collisionRadius() { return Math.min(.32f, radius()); }

    public void configure(GelKind kind, float radius, BlockPos source) {
        // A radius of 0, as read from a save with no value, becomes .08.
        entityData.set(KIND, kind.ordinal()); entityData.set(RADIUS, Mth.clamp(radius, .08f, 4f)); this.source = source.immutable();
    }

    public void ignoreThrower(Entity owner) {
        // A null owner leaves any earlier thrower and grace period untouched.
        if (owner != null) { thrower = owner.getUUID(); ignoreThrowerUntil = tickCount + 12; }
    }

    public void portalCrossed() {
        if (!level().isClientSide()) entityData.set(TRANSIT, entityData.get(TRANSIT) + 1); else snapNext = true;
        lastSample = null; sampleVelocity = Vec3.ZERO; visualResetTick = tickCount;
    }

    public Vec3 visualVelocity() { return level().isClientSide() && sampleTick >= 0 ? sampleVelocity : getDeltaMovement(); }
    public float visualTrailTicks(float delta) { return Math.max(0f, tickCount - visualResetTick + delta); }

    @Override public EntityDimensions getDimensions(Pose pose) {
        // Falls back to .2 while entityData is null; otherwise a radius of 1 gives a box .64 wide,
        // because collisionRadius caps it at .32.
        float radius = entityData == null ? .2f : collisionRadius(); return EntityDimensions.scalable(radius * 2f, radius * 2f);
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> data) {
        super.onSyncedDataUpdated(data);
        if (RADIUS.equals(data)) refreshDimensions();
        if (TRANSIT.equals(data)) {
            snapNext = true; lastSample = null; sampleVelocity = Vec3.ZERO; visualResetTick = tickCount;
            // If a sample already arrived this tick, jump to it at once instead of waiting for the
            // next sample.
            if (level().isClientSide() && sampleTick == tickCount) { setPos(target); xo = target.x; yo = target.y; zo = target.z; steps = 0; }
        }
    }

    @Override
    protected void interpolate(double x, double y, double z, float yaw, float pitch, int stepCount) {
        target = new Vec3(x, y, z);
        // Ticks since the last sample, clamped to 1..6, or 2 for the first one; samples 3 ticks
        // apart with a displacement of (.6,0,0) give a velocity of (.2,0,0) per tick.
        int interval = sampleTick < 0 ? 2 : Math.max(1, Math.min(6, tickCount - sampleTick));
        boolean snap = snapNext || GelPhysics.needsSnap(position(), target, getDeltaMovement(), interval);
        sampleVelocity = !snap && lastSample != null ? target.subtract(lastSample).scale(1d / interval) : getDeltaMovement();
        lastSample = target; sampleTick = tickCount; steps = Math.max(1, Math.min(2, stepCount));
        // Setting xo/yo/zo to the target stops the renderer from drawing a streak across a
        // teleport.
        if (snap) { setPos(target); xo = x; yo = y; zo = z; steps = 0; snapNext = false; visualResetTick = tickCount; }
    }

    @Override public boolean isPickable() { return false; }
    @Override public boolean canBeCollidedWith(Entity other) { return false; }
    @Override public boolean isPushable() { return false; }

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide()) {
            GelNetwork.track(this);
            // With 2 steps the blob moves half way, then the rest of the way on the next tick.
            if (steps > 0) { setPos(position().lerp(target, 1d / steps)); steps--; }
            else if (sampleTick >= 0 && tickCount - sampleTick <= 4 && !snapNext) {
                sampleVelocity = GelPhysics.velocity(sampleVelocity, GelNetwork.config(level()).gelGravity);
                setPos(position().add(sampleVelocity));
            }
            return;
        }
        // freeTicks counts consecutive ticks without funnel support.
        freeTicks = FunnelMotion.supported(this) ? 0 : freeTicks + 1;
        // Removed after 1200 unsupported ticks, 3600 ticks of life, falling 8 below the world
        // floor, or entering an unloaded chunk.
        if (freeTicks > 20 * 60 || tickCount > 20 * 180 || getY() < level().getMinY() - 8 || !level().hasChunkAt(blockPosition())) { discard(); return; }
        GelNetwork.track(this);
        // In air the blob keeps flying, and fall distance is cleared each tick.
        if (!isInWater() && level().getFluidState(blockPosition()).isEmpty()) {
            Vec3 velocity = GelPhysics.velocity(getDeltaMovement(), GelNetwork.config(level()).gelGravity);
            setDeltaMovement(velocity); move(MoverType.SELF, velocity); fallDistance = 0; return;
        }
        // Reaching water or any fluid ends every blob, and cleansing gel first washes the area
        // around it.
        if (kind() == GelKind.CLEANSING) GelNetwork.wash((ServerLevel) level(), getBoundingBox().inflate(.5));
        discard();
    }

    public boolean contact(Vec3 requested, Vec3 allowed) {
        // On the client, or once removed, nothing is done; it reports true only when the blob is
        // already gone.
        if (!(level() instanceof ServerLevel level) || isRemoved()) return isRemoved();
        Vec3 center = getBoundingBox().getCenter();
        Vec3 end = center.add(allowed);
        Entity entity = null;
        double closest = Double.POSITIVE_INFINITY;
        for (Entity other : level.getEntities(this, getBoundingBox().expandTowards(allowed).inflate(radius() - collisionRadius() + .05),
                e -> e.isAlive() && !e.isSpectator() && !(e instanceof GelBlobEntity)
                        && (tickCount >= ignoreThrowerUntil || !e.getUUID().equals(thrower)))) {
            // Boxes are inflated by the full radius so a ray from the centre finds the first
            // touch; a centre already inside counts as a hit at distance 0.
            AABB box = other.getBoundingBox().inflate(radius() + .005); Optional<Vec3> hit = box.contains(center) ? Optional.of(center) : box.clip(center, end);
            if (hit.isPresent()) { double d = center.distanceToSqr(hit.get()); if (d < closest) { closest = d; entity = other; } }
        }
        if (entity != null) {
            GelMotion.coat(entity, kind());
            // The splash point lies along allowed at sqrt(closest)/|allowed|, capped at 1: allowed
            // of length 1 and closest .25 give the midpoint; zero-length allowed gives the centre.
            GelNetwork.splash(level, kind(), center.add(allowed.scale(allowed.lengthSqr() < 1e-10 ? 0 : Math.min(1d, Math.sqrt(closest / allowed.lengthSqr())))),
                    allowed.normalize().reverse(), radius(), false); discard(); return true;
        }
        // lost is the blocked part of the motion, checked in the order y, x, z; motion blocked
        // while falling (lost.y < 0) means the surface faces UP.
        Vec3 lost = requested.subtract(allowed); Direction normal = null;
        if (Math.abs(lost.y) > 1e-6) normal = lost.y < 0 ? Direction.UP : Direction.DOWN;
        else if (Math.abs(lost.x) > 1e-6) normal = lost.x < 0 ? Direction.EAST : Direction.WEST;
        else if (Math.abs(lost.z) > 1e-6) normal = lost.z < 0 ? Direction.SOUTH : Direction.NORTH;
        // No blocked motion means no impact, and the caller carries on moving.
        if (normal == null) return false;
        // Moving the end back against the normal by collisionRadius puts the point on the surface,
        // e.g. collisionRadius below the centre for a floor.
        Vec3 face = Vec3.atLowerCornerOf(normal.getUnitVec3i()); Vec3 point = end.subtract(face.scale(collisionRadius()));
        GelBridgeSurface.Hit bridge = GelBridgeSurface.ray(level, center, center.add(requested).add(requested.normalize().scale(collisionRadius() * 1.8)));
        // A bridge hit within 1.8·collisionRadius + .1 of the end takes over the splash point and
        // face.
        if (bridge != null && bridge.point().distanceToSqr(end) < Math.pow(collisionRadius() * 1.8 + .1, 2)) { point = bridge.point(); face = bridge.face().normal(); }
        GelNetwork.splash(level, kind(), point, face, radius(), true, getDeltaMovement()); discard(); return true;
    }

    @Override protected void addAdditionalSaveData(CompoundTag tag) { tag.putInt("GelKind", kind().ordinal()); tag.putFloat("Radius", radius()); tag.putInt("Life", tickCount); tag.putInt("FreeTicks", freeTicks); tag.putLong("Source", source.asLong()); }
    @Override protected void readAdditionalSaveData(CompoundTag tag) {
        configure(GelKind.byId(tag.getIntOr("GelKind", 0)), tag.getFloatOr("Radius", 0f), BlockPos.of(tag.getLongOr("Source", 0)));
        // Life and free ticks are clamped to the same limits tick enforces.
        tickCount = Mth.clamp(tag.getIntOr("Life", 0), 0, 20 * 180); freeTicks = Mth.clamp(tag.getIntOr("FreeTicks", 0), 0, 20 * 60);
    }
}
