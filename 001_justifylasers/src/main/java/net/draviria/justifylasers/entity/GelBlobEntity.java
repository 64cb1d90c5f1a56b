/*
 * Simulates a thrown gel blob. The server applies gravity, moves the blob each tick, and ends it
 * on age, lost support, leaving loaded chunks or touching fluid. contact turns a displacement into
 * either a coat on the nearest entity along the path or a splash on the blocked face or a bridge
 * surface. Clients do not simulate: interpolate stores each position update as a target plus a
 * sampled velocity, and tick lerps toward the target or coasts on that velocity. A synced transit
 * counter, bumped by portalCrossed, makes clients snap and resets the sampled history and trail
 * age.
 */
package net.draviria.justifylasers.entity;

import java.util.Optional;
import java.util.UUID;

import net.draviria.justifylasers.funnel.FunnelMotion;
import net.draviria.justifylasers.gel.GelBridgeSurface;
import net.draviria.justifylasers.gel.GelKind;
import net.draviria.justifylasers.gel.GelMotion;
import net.draviria.justifylasers.gel.GelNetwork;
import net.draviria.justifylasers.gel.GelPhysics;
import net.draviria.justifylasers.platform.CubeEntity;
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

/** Thrown gel blob that coats the first entity it touches or splashes onto the surface it runs into. */
public final class GelBlobEntity extends CubeEntity {
    /**
     * Synced kind, stored as the GelKind ordinal and read back through GelKind.byId.
     */
    private static final EntityDataAccessor<Integer> KIND =
            SynchedEntityData.defineId(GelBlobEntity.class, EntityDataSerializers.INT);
    /**
     * Synced visual radius, clamped to 0.08..4.0 by configure; a change refreshes the hitbox
     * through onSyncedDataUpdated.
     */
    private static final EntityDataAccessor<Float> RADIUS =
            SynchedEntityData.defineId(GelBlobEntity.class, EntityDataSerializers.FLOAT);
    /**
     * Synced counter that matters only by changing: each increment tells clients to snap after a
     * portal crossing.
     */
    private static final EntityDataAccessor<Integer> TRANSIT =
            SynchedEntityData.defineId(GelBlobEntity.class, EntityDataSerializers.INT);

    /**
     * Last received position on the client; tick lerps toward it while steps is positive.
     */
    private Vec3 target = Vec3.ZERO;
    /**
     * Previous received position, null before the first update and after a crossing, so velocity
     * is never sampled across a jump.
     */
    private Vec3 lastSample;
    private Vec3 sampleVelocity = Vec3.ZERO;
    /**
     * Tick of the last position update; -1 until one arrives, which makes visualVelocity fall back
     * to getDeltaMovement.
     */
    private int sampleTick = -1;
    private int visualResetTick;
    private boolean snapNext;
    private UUID thrower;
    /**
     * Tick until which the thrower is skipped in contact.
     */
    private int ignoreThrowerUntil;
    /**
     * Remaining client lerp steps, 0 to 2.
     */
    private int steps;
    /**
     * Server ticks since FunnelMotion last reported support; more than 1200 discards the blob.
     */
    private int freeTicks;

    public BlockPos source = BlockPos.ZERO;

    public GelBlobEntity(EntityType<? extends GelBlobEntity> type, Level world) {
        super(type, world);
        // Lets blocks be placed where the blob is.
        blocksBuilding = false;
    }

    @Override protected void defineTrackedData(CubeEntity.TrackedValues values) {
        values.add(KIND, 0);
        // The default 0.24 is under the 0.32 cap, so the collision radius starts equal to the
        // visual radius.
        values.add(RADIUS, 0.24F);
        values.add(TRANSIT, 0);
    }

    public GelKind kind() { return GelKind.byId(entityData.get(KIND)); }
    public float radius() { return entityData.get(RADIUS); }
    /** Collision footprint radius, capped independently of the visual radius. */
    public float collisionRadius() { return Math.min(0.32F, radius()); }

    public void configure(GelKind kind, float radius, BlockPos source) {
        entityData.set(KIND, kind.ordinal());
        // A radius of 5 becomes 4.0 and 0.01 becomes 0.08; collisionRadius then caps the footprint
        // at 0.32 on its own.
        entityData.set(RADIUS, Mth.clamp(radius, 0.08F, 4.0F));
        this.source = source.immutable();
    }

    public void ignoreThrower(Entity owner) {
        if (owner != null) {
            thrower = owner.getUUID();
            // The thrower is ignored for 12 ticks from now; a null owner leaves any earlier
            // setting in place.
            ignoreThrowerUntil = tickCount + 12;
        }
    }

    /** Server: bumps the synced transit counter so clients snap to the new position. Client: snaps on the next
     *  position update. Both drop the sampled motion history. */
    public void portalCrossed() {
        if (!level().isClientSide()) entityData.set(TRANSIT, entityData.get(TRANSIT) + 1);
        else snapNext = true;
        lastSample = null;
        sampleVelocity = Vec3.ZERO;
        // Restarts visualTrailTicks at zero.
        visualResetTick = tickCount;
    }

    /** On the client, the velocity sampled from position updates; otherwise the actual motion. */
    public Vec3 visualVelocity() {
        return level().isClientSide() && sampleTick >= 0 ? sampleVelocity : getDeltaMovement();
    }

    /** Renderer age since the last portal crossing, never negative. */
    public float visualTrailTicks(float delta) {
        // For example, 10 ticks after a crossing with delta 0.5 this returns 10.5.
        return Math.max(0.0F, tickCount - visualResetTick + delta);
    }

    @Override public EntityDimensions getDimensions(Pose pose) {
        // Guards calls made before the synced data exists. Width and height are both the diameter,
        // so radius 0.24 gives a 0.48 cube.
        float r = entityData == null ? 0.2F : collisionRadius();
        return EntityDimensions.scalable(r * 2.0F, r * 2.0F);
    }

    @Override public void onSyncedDataUpdated(EntityDataAccessor<?> data) {
        super.onSyncedDataUpdated(data);
        // Resizes the hitbox when a new radius arrives.
        if (RADIUS.equals(data)) refreshDimensions();
        // Repeats the portalCrossed reset on the receiving side.
        if (TRANSIT.equals(data)) {
            snapNext = true;
            lastSample = null;
            sampleVelocity = Vec3.ZERO;
            visualResetTick = tickCount;
            if (level().isClientSide()
                    && sampleTick == tickCount) {
                // A position sample already arrived this tick; snap to it now instead of lerping.
                setPos(target);
                // Setting the previous-tick position too stops rendering from interpolating from
                // before the jump.
                xo = target.x; yo = target.y; zo = target.z;
                steps = 0;
            }
        }
    }

    @Override protected void interpolate(double x, double y, double z,
            float yaw, float pitch, int lerpSteps) {
        target = new Vec3(x, y, z);
        // The interval is the ticks between updates, clamped to 1..6, or 2 before the first
        // sample; updates at ticks 10 and 13 give 3.
        int interval = sampleTick < 0 ? 2 : Math.max(1, Math.min(6, tickCount - sampleTick));
        boolean snap = snapNext || GelPhysics.needsSnap(position(), target, getDeltaMovement(), interval);
        // Samples 0.3 blocks apart over interval 3 give 0.1 per tick; a snap or a missing previous
        // sample uses the entity's own motion instead.
        sampleVelocity = !snap && lastSample != null
                ? target.subtract(lastSample).scale(1.0 / interval) : getDeltaMovement();
        lastSample = target;
        sampleTick = tickCount;
        // Lerps over 1 or 2 ticks, whatever count the update asked for.
        steps = Math.max(1, Math.min(2, lerpSteps));
        if (snap) {
            // A snap lands at once and clears the pending snap flag.
            setPos(target); xo = x; yo = y; zo = z; steps = 0; snapNext = false;
            visualResetTick = tickCount;
        }
    }

    @Override public boolean isPickable() { return false; }

    @Override public boolean canBeCollidedWith(Entity other) { return false; }
    @Override public boolean isPushable() { return false; }

    @Override public void tick() {
        super.tick();
        if (level().isClientSide()) {
            GelNetwork.track(this);
            if (steps > 0) {
                // Moving 1/steps of the remaining distance reaches the target exactly on the last
                // step: with steps 2, half now and the rest next tick.
                setPos(position().lerp(target, 1.0 / steps));
                steps--;
            } else if (sampleTick >= 0 && tickCount - sampleTick <= 4 && !snapNext) {
                // Keep moving with the sampled velocity for a few ticks after the last position update.
                sampleVelocity = GelPhysics.velocity(sampleVelocity, GelNetwork.config(level()).gelGravity);
                setPos(position().add(sampleVelocity));
            }
            // Clients never run the lifecycle checks or the movement below.
            return;
        }
        // Any support resets the unsupported counter.
        if (FunnelMotion.supported(this)) freeTicks = 0;
        else freeTicks++;
        // Blobs live at most 3 minutes in total and 60s without support; leaving the world or loaded chunks ends them.
        if (freeTicks > 1200 || tickCount > 3600 || getY() < level().getMinY() - 8.0 || !level().hasChunkAt(blockPosition())) discard();
        else {
            GelNetwork.track(this);
            // Either water contact or any fluid at the blob's block position counts.
            if (isInWater() || !level().getFluidState(blockPosition()).isEmpty()) {
                // Fluid dissolves the blob; cleansing gel washes its surroundings first.
                if (kind() == GelKind.CLEANSING) GelNetwork.wash((ServerLevel) level(), getBoundingBox().inflate(0.5));
                discard();
            }
            else {
                // Gravity comes from the level's gel config; fall distance is zeroed every tick so
                // it never accumulates.
                Vec3 velocity = GelPhysics.velocity(getDeltaMovement(), GelNetwork.config(level()).gelGravity);
                setDeltaMovement(velocity);
                move(MoverType.SELF, velocity);
                fallDistance = 0.0;
            }
        }
    }

    /** Handles contact for the requested and collision-allowed displacement; returns whether the blob is gone. */
    public boolean contact(Vec3 requested, Vec3 allowed) {
        // Acts only on the server and on a live blob; otherwise it reports whether the blob is
        // already removed.
        if (!(level() instanceof ServerLevel level) || isRemoved()) return isRemoved();
        Vec3 center = getBoundingBox().getCenter();
        // end is where the centre would be after the allowed displacement.
        Vec3 end = center.add(allowed);
        Entity entity = null;
        double closest = Double.POSITIVE_INFINITY;
        // The search box covers the swept path, widened by the visual radius's excess over the
        // collision radius plus 0.05. It excludes dead entities, spectators, other blobs and, for
        // now, the thrower.
        for (Entity candidate : level.getEntities(this, getBoundingBox().expandTowards(allowed)
                .inflate(radius() - collisionRadius() + 0.05), candidate -> candidate.isAlive()
                && !candidate.isSpectator() && !(candidate instanceof GelBlobEntity)
                && (tickCount >= ignoreThrowerUntil || !candidate.getUUID().equals(thrower)))) {
            // Inflating the candidate by the radius turns a sphere sweep into a ray test from the
            // centre; a centre already inside counts as a hit at distance 0.
            AABB box = candidate.getBoundingBox().inflate(radius() + 0.005);
            Optional<Vec3> hit = box.contains(center) ? Optional.of(center) : box.clip(center, end);
            if (hit.isPresent()) {
                double distance = center.distanceToSqr(hit.get());
                // Keeps the nearest hit by squared distance.
                if (distance < closest) {
                    closest = distance;
                    entity = candidate;
                }
            }
        }
        if (entity != null) {
            GelMotion.coat(entity, kind());
            // The splash lies at the hit's fraction of the allowed move, sqrt(closest /
            // |allowed|²): a hit 0.3 along a 0.6 move gives 0.5. A near-zero move splashes at the
            // centre, and the normal points back along travel.
            GelNetwork.splash(level, kind(), center.add(allowed.scale(allowed.lengthSqr() < 1.0e-10 ? 0.0
                    : Math.min(1.0, Math.sqrt(closest / allowed.lengthSqr())))),
                    allowed.normalize().reverse(), radius(), false);
            discard();
            return true;
        }
        // Displacement removed by collision. Its first nonzero axis, checked y, then x, then z,
        // picks the face hit; motion cut while falling (lost.y < 0) means an UP face.
        Vec3 lost = requested.subtract(allowed);
        Direction face = null;
        if (Math.abs(lost.y) > 1.0e-6) face = lost.y < 0.0 ? Direction.UP : Direction.DOWN;
        else if (Math.abs(lost.x) > 1.0e-6) face = lost.x < 0.0 ? Direction.EAST : Direction.WEST;
        else if (Math.abs(lost.z) > 1.0e-6) face = lost.z < 0.0 ? Direction.SOUTH : Direction.NORTH;
        // Nothing was blocked, so the blob flies on and contact returns false.
        if (face == null) return false;
        Vec3 normal = Vec3.atLowerCornerOf(face.getUnitVec3i());
        // Steps from the blocked centre onto the face, one collision radius against the normal.
        Vec3 point = end.subtract(normal.scale(collisionRadius()));
        // Prefer a bridge surface along the requested path when its hit lies close to the blocked end point.
        GelBridgeSurface.Hit bridge = GelBridgeSurface.ray(level, center,
                center.add(requested).add(requested.normalize().scale(collisionRadius() * 1.8)));
        // The ray runs 1.8 collision radii past the requested end. A hit is accepted within 1.8
        // radii plus 0.1 of the blocked end, which is 0.532 blocks for radius 0.24.
        if (bridge != null && bridge.point().distanceToSqr(end) < Math.pow(collisionRadius() * 1.8 + 1.0e-1, 2.0)) {
            point = bridge.point();
            normal = bridge.face().normal();
        }
        // Unlike the entity hit, this splash passes true and the blob's current motion.
        GelNetwork.splash(level, kind(), point, normal, radius(), true, getDeltaMovement());
        discard();
        return true;
    }

    @Override protected void addAdditionalSaveData(CompoundTag tag) {
        // The kind is saved as its ordinal, so a loaded blob depends on GelKind's order.
        tag.putInt("GelKind", kind().ordinal());
        tag.putFloat("Radius", radius());
        // Age is saved so the 3600-tick lifetime carries across reloads.
        tag.putInt("Life", tickCount);
        tag.putInt("FreeTicks", freeTicks);
        tag.putLong("Source", source.asLong());
    }

    @Override protected void readAdditionalSaveData(CompoundTag tag) {
        // A missing radius reads 0 and configure raises it to 0.08; a missing kind or source falls
        // back to id 0 and the block at 0,0,0.
        configure(GelKind.byId(tag.getIntOr("GelKind", 0)), tag.getFloatOr("Radius", 0.0F),
                BlockPos.of(tag.getLongOr("Source", 0L)));
        // Restored ages are clamped to the lifetime limits.
        tickCount = Mth.clamp(tag.getIntOr("Life", 0), 0, 3600);
        freeTicks = Mth.clamp(tag.getIntOr("FreeTicks", 0), 0, 1200);
    }
}
