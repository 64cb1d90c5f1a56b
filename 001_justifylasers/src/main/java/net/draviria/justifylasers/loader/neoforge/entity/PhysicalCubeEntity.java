/*
 * Simulates a carriable, rotatable cube whose full 3D orientation is a quaternion rather than just
 * yaw and pitch. The server owns the pose: a physics step pushes it in through physicsPose, a
 * player can hold it each tick (carry, faceHolder, tryRotate), and portal crossings turn it
 * through transformPortal. Orientation, angular velocity, holder id and a portal epoch go to
 * clients as synced data, and clients ease toward them in tick. On the server, tick must run
 * before the physics step and physicsTickEnd after it, because the landing sound compares state
 * captured in tick with the state afterward.
 */
package net.draviria.justifylasers.loader.neoforge.entity;

import java.util.UUID;

import net.draviria.justifylasers.loader.neoforge.api.JustifyApi;
import net.draviria.justifylasers.loader.neoforge.chambers.ChamberInventory;
import net.draviria.justifylasers.loader.neoforge.gel.GelMotion;
import net.draviria.justifylasers.loader.neoforge.laser.CubeOptics;
import net.draviria.justifylasers.loader.neoforge.laser.LaserBeamNetwork;
import net.draviria.justifylasers.loader.neoforge.physics.RigidBodyWorld;
import net.draviria.justifylasers.loader.neoforge.platform.CubeEntity;
import net.draviria.justifylasers.loader.neoforge.portal.PortalAperture;
import net.draviria.justifylasers.loader.neoforge.portal.PortalCarry;
import net.draviria.justifylasers.loader.neoforge.portal.PortalCarryMotion;
import net.draviria.justifylasers.loader.neoforge.portal.PortalFrame;
import net.draviria.justifylasers.loader.neoforge.portal.PortalNetwork;
import net.draviria.justifylasers.loader.neoforge.portal.TemporalCubes;
import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3f;
import org.joml.Quaternionf;
import org.joml.Quaternionfc;
import org.joml.Vector3f;
import org.joml.Vector3fc;

public abstract class PhysicalCubeEntity extends CubeEntity {
    /**
     * Persisted under "TemporalOriginal" only when non-null; read back as null when the key is
     * absent.
     */
    private java.util.@Nullable UUID temporalOriginal;

    private boolean temporalIndependent;

    public java.util.@Nullable UUID temporalOriginal() {
        return temporalOriginal;
    }

    public void temporalOriginal(java.util.@Nullable UUID id) {
        temporalOriginal = id;
    }

    public boolean temporalIndependent() {
        return temporalIndependent;
    }

    public void temporalIndependent(boolean value) {
        temporalIndependent = value;
    }

    /**
     * Entity id of the holding player, or -1 when nobody holds the cube; isHeld tests only for -1.
     */
    private static final EntityDataAccessor<Integer> HOLDER =
            SynchedEntityData.defineId(PhysicalCubeEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Quaternionfc> ORIENTATION =
            SynchedEntityData.defineId(PhysicalCubeEntity.class, EntityDataSerializers.QUATERNION);
    private static final EntityDataAccessor<org.joml.Vector3fc> ANGULAR_VELOCITY =
            SynchedEntityData.defineId(PhysicalCubeEntity.class, EntityDataSerializers.VECTOR3);
    /**
     * Incremented on the server by each transformPortal so that clients snap to the new
     * orientation instead of slerping across the teleport.
     */
    private static final EntityDataAccessor<Integer> ORIENTATION_EPOCH =
            SynchedEntityData.defineId(PhysicalCubeEntity.class, EntityDataSerializers.INT);

    /**
     * rotation is the live orientation, previousRotation is its value at the start of the tick for
     * render interpolation, and targetRotation is the client's goal from the last synced
     * ORIENTATION.
     */
    private final Quaternionf rotation = new Quaternionf();
    private final Quaternionf previousRotation = new Quaternionf();
    private final Quaternionf targetRotation = new Quaternionf();
    private Vec3 angularVelocity = Vec3.ZERO;
    /**
     * Client ticks left to reach targetRotation; onSyncedDataUpdated sets it to 1, so each synced
     * orientation is reached on the next tick.
     */
    private int rotationSteps;
    /**
     * Becomes true on the client once a quaternion has arrived; until then the yaw and pitch from
     * interpolate drive the orientation.
     */
    private boolean synchronizedRotation;
    /**
     * These two fields are captured in server tick before the physics step so physicsTickEnd can
     * detect a landing afterward.
     */
    private boolean groundedBeforeTick;

    private double verticalSpeedBeforeTick;
    private int interpolationSteps;

    private Vec3 interpolationTarget = Vec3.ZERO;
    private float targetYaw;
    private float targetPitch;

    public PhysicalCubeEntity(EntityType<? extends PhysicalCubeEntity> type, Level world) {
        super(type, world);
        // Vanilla flag that makes the entity block placement of blocks into its space.
        this.blocksBuilding = true;
    }

    @Override
    protected void defineTrackedData(CubeEntity.TrackedValues values) {
        values.add(HOLDER, -1);
        values.add(ORIENTATION, new Quaternionf());
        values.add(ANGULAR_VELOCITY, new org.joml.Vector3f());
        values.add(ORIENTATION_EPOCH, 0);
    }

    public Quaternionf orientation(float tickDelta) {
        // rotation can be null only while the superclass constructor runs, before this class's
        // field initializers, so the pose falls back to the entity's yaw and pitch.
        if (rotation == null) return fromAngles(getYRot(), getXRot());
        // Slerps from last tick's rotation to the current one; tickDelta is clamped so
        // extrapolation never overshoots.
        return new Quaternionf(previousRotation)
                .slerp(rotation, Mth.clamp(tickDelta, 0f, 1f))
                .normalize();
    }

    public Vec3 angularVelocity() { return angularVelocity; }
    public int portalPoseEpoch() { return entityData.get(ORIENTATION_EPOCH); }
    public Vec3 physicalHalfSize() { return new Vec3(0.45, 0.45, 0.45); }
    /**
     * EdgelessSafetyCubeEntity weighs 35, every other subclass 45.
     */
    public float physicalMass() { return this instanceof EdgelessSafetyCubeEntity ? 35f : 45f; }

    protected CubeOptics.Frame frame(Vec3 center, Quaternionf orientation) {
        Vector3f x = orientation.transform(new Vector3f(1, 0, 0));
        Vector3f y = orientation.transform(new Vector3f(0, 1, 0));
        Vector3f z = orientation.transform(new Vector3f(0, 0, 1));
        return new CubeOptics.Frame(
                center,
                vector(x),
                vector(y),
                vector(z),
                physicalHalfSize()
        );
    }

    /**
     * The entity position is the bottom of the box, so the frame's center is lifted by the
     * vertical half-extent, itself interpolated between the two rotations so the rendered center
     * does not jump when a turn changes the box height.
     */
    public CubeOptics.Frame physicalFrame(float tickDelta) {
        float delta = Mth.clamp(tickDelta, 0f, 1f);
        double previousOffset = frame(Vec3.ZERO, previousRotation).halfExtents().y;
        double currentOffset = frame(Vec3.ZERO, rotation).halfExtents().y;
        double verticalOffset = Mth.lerp(delta, previousOffset, currentOffset);
        return frame(getPosition(delta).add(0.0, verticalOffset, 0.0), orientation(delta));
    }

    /**
     * Builds a box that is horizontally centered on position but has its bottom at position.y,
     * with height twice the vertical half-extent; with half-extents of 0.45 it spans x±0.45,
     * z±0.45 and y to y+0.9.
     */
    protected AABB makeBoundingBox(Vec3 position) {
        Vec3 half = frame(Vec3.ZERO, rotation == null ? fromAngles(getYRot(), getXRot()) : rotation).halfExtents();
        return new AABB(
                position.x - half.x,
                position.y,
                position.z - half.z,
                position.x + half.x,
                position.y + half.y * 2,
                position.z + half.z
        );
    }

    public void orient(float yaw, float pitch) {
        yaw = Mth.wrapDegrees(yaw);
        pitch = Mth.clamp(pitch, -90f, 90f);
        applyOrientation(fromAngles(yaw, pitch), true);
        setYRot(yaw);
        setXRot(pitch);
        setAngularVelocity(Vec3.ZERO);
        setBoundingBox(makeBoundingBox());
    }

    /**
     * Rotates about X by pitch, then about Y by -yaw, so the local +Z axis becomes the forward
     * vector. For yaw 90 the forward is (-1,0,0), and updateAngles turns that back into atan2(1,0)
     * = 90 degrees; for pitch 30 the forward y is -0.5, giving back -asin(-0.5) = 30.
     */
    private static Quaternionf fromAngles(float yaw, float pitch) {
        return new Quaternionf()
                .rotationY((float) Math.toRadians(-yaw))
                .rotateX((float) Math.toRadians(pitch));
    }

    private static Vec3 vector(Vector3fc value) {
        return new Vec3(value.x(), value.y(), value.z());
    }

    private static boolean finite(Vec3 value) {
        return value != null && Double.isFinite(value.x)
                && Double.isFinite(value.y) && Double.isFinite(value.z);
    }

    /**
     * Null, non-finite or near-zero quaternions become identity; any other input is copied and
     * normalized, so the caller always gets a fresh instance it may mutate.
     */
    private static Quaternionf normalized(Quaternionfc value) {
        return value == null || !value.isFinite()
                || !Float.isFinite(value.lengthSquared())
                || value.lengthSquared() <= 1.0E-10f
                ? new Quaternionf()
                : new Quaternionf(value).normalize();
    }

    private void updateAngles() {
        Vector3f forward = rotation.transform(new Vector3f(0, 0, 1));
        // When forward is almost vertical, the yaw from atan2 is meaningless, so the previous yaw
        // is kept and only pitch is updated.
        if (forward.x * forward.x + forward.z * forward.z > 1.0E-10f)
            setYRot(Mth.wrapDegrees((float) Math.toDegrees(Math.atan2(-forward.x, forward.z))));
        setXRot((float) -Math.toDegrees(Math.asin(Mth.clamp(forward.y, -1f, 1f))));
    }

    private void applyOrientation(Quaternionfc value, boolean synchronize) {
        Quaternionf next = normalized(value);
        // q and -q are the same rotation; flipping into the hemisphere of the current rotation
        // keeps slerp on the short path and keeps dot comparisons meaningful.
        if (rotation.dot(next) < 0f) next.set(-next.x, -next.y, -next.z, -next.w);
        rotation.set(next);
        updateAngles();
        // Only the server writes synced data; clients pass false and receive orientation through
        // onSyncedDataUpdated.
        if (synchronize && !level().isClientSide()) entityData.set(ORIENTATION, new Quaternionf(rotation));
    }

    private void setAngularVelocity(Vec3 value) {
        angularVelocity = finite(value) ? value : Vec3.ZERO;
        if (!level().isClientSide())
            entityData.set(ANGULAR_VELOCITY, new Vector3f((float) angularVelocity.x,
                    (float) angularVelocity.y, (float) angularVelocity.z));
    }

    /**
     * The pose is accepted only with a finite center, which is the box center, not the entity
     * position. The thresholds let through changes over 1e-7 blocks of movement or a |dot| below
     * 1-1e-7, and only such changes rebuild the laser network.
     */
    public void physicsPose(Vec3 center, Quaternionf value, Vec3 velocity, Vec3 angular) {
        if (!finite(center)) return;
        boolean changed = getBoundingBox().getCenter().distanceToSqr(center) > 1.0E-14
                || Math.abs(rotation.dot(normalized(value))) < 1f - 1.0E-7f;
        applyOrientation(value, true);
        // Computed after applyOrientation so the new rotation's box height decides where the
        // bottom goes for the given center.
        double bottomOffset = (makeBoundingBox().maxY - makeBoundingBox().minY) * 0.5;
        setPos(center.add(0, -bottomOffset, 0));
        setBoundingBox(makeBoundingBox());
        Vec3 safeVelocity = finite(velocity) ? velocity : Vec3.ZERO;
        // OR-ed so that a sync already requested this tick is not cleared by an unchanged
        // velocity.
        needsSync |= getDeltaMovement().distanceToSqr(safeVelocity) > 1.0E-14;
        setDeltaMovement(safeVelocity);
        setAngularVelocity(angular);
        if (changed && (JustifyApi.lasers() || JustifyApi.portals()))
            LaserBeamNetwork.invalidate(level());
    }

    /**
     * The images of the three unit axes become the columns of the Matrix3f, which the nine-float
     * constructor fills column by column. This gives the rotation from the entry to the exit
     * frame.
     */
    public void transformPortal(PortalFrame entry, PortalFrame exit) {
        Vec3 x = entry.transformVector(exit, new Vec3(1, 0, 0));
        Vec3 y = entry.transformVector(exit, new Vec3(0, 1, 0));
        Vec3 z = entry.transformVector(exit, new Vec3(0, 0, 1));
        Matrix3f matrix = new Matrix3f(
                (float) x.x, (float) x.y, (float) x.z,
                (float) y.x, (float) y.y, (float) y.z,
                (float) z.x, (float) z.y, (float) z.z);
        Quaternionf turn = new Quaternionf().setFromNormalized(matrix);
        // The same turn is premultiplied into the previous, target and live rotations so
        // interpolation after the teleport continues from the turned pose rather than swinging
        // back.
        previousRotation.premul(turn).normalize();
        targetRotation.premul(turn).normalize();
        applyOrientation(new Quaternionf(rotation).premul(turn), true);
        setAngularVelocity(entry.transformVector(exit, angularVelocity));
        setBoundingBox(makeBoundingBox());
        if (!level().isClientSide()) entityData.set(ORIENTATION_EPOCH, entityData.get(ORIENTATION_EPOCH) + 1);
    }

    @Override
    public void onSyncedDataUpdated(net.minecraft.network.syncher.EntityDataAccessor<?> data) {
        super.onSyncedDataUpdated(data);
        // All handling is client-side; rotation is null only during construction.
        if (!level().isClientSide() || rotation == null) return;
        if (ORIENTATION.equals(data)) {
            targetRotation.set(normalized(entityData.get(ORIENTATION)));
            if (rotation.dot(targetRotation) < 0f)
                targetRotation.set(-targetRotation.x, -targetRotation.y, -targetRotation.z, -targetRotation.w);
            // The first quaternion, or one arriving in the first tick, is applied at once with
            // previousRotation matched so the cube does not visibly spin in from identity.
            if (!synchronizedRotation || tickCount <= 1) {
                applyOrientation(targetRotation, false);
                previousRotation.set(rotation);
                setBoundingBox(makeBoundingBox());
            }
            synchronizedRotation = true;
            rotationSteps = 1;
        } else if (ANGULAR_VELOCITY.equals(data)) {
            angularVelocity = vector(entityData.get(ANGULAR_VELOCITY));
        } else if (ORIENTATION_EPOCH.equals(data)) {
            // An epoch bump means a portal turn, so the client snaps to the synced orientation and
            // clears any pending slerp.
            applyOrientation(entityData.get(ORIENTATION), false);
            previousRotation.set(rotation);
            targetRotation.set(rotation);
            rotationSteps = 0;
            synchronizedRotation = true;
            setBoundingBox(makeBoundingBox());
        }
    }

    @Override
    public void tick() {
        // Saved before super.tick so orientation(tickDelta) interpolates from last tick's pose to
        // whatever this tick produces.
        previousRotation.set(rotation);
        super.tick();

        if (level().isClientSide()) {
            if (rotationSteps > 0) {
                // Slerping by 1/rotationSteps each tick reaches targetRotation exactly when the
                // count hits zero; with the usual count of 1, the first step lands on the target.
                applyOrientation(new Quaternionf(rotation)
                        .slerp(targetRotation, 1f / rotationSteps), false);
                rotationSteps--;
                setBoundingBox(makeBoundingBox());
            }
            if (interpolationSteps > 0) {
                Vec3 next = position().lerp(interpolationTarget, 1.0 / interpolationSteps);
                // Yaw and pitch from interpolate steer the orientation only until a synced
                // quaternion has arrived.
                if (!synchronizedRotation) applyOrientation(fromAngles(
                        getYRot() + Mth.wrapDegrees(targetYaw - getYRot()) / interpolationSteps,
                        getXRot() + (targetPitch - getXRot()) / interpolationSteps), false);
                setPos(next);
                interpolationSteps--;
            }
            return;
        }

        // TemporalCubes.observe may remove the cube, so the removal check must follow it.
        TemporalCubes.observe(this);
        if (isRemoved()) return;
        groundedBeforeTick = onGround();
        verticalSpeedBeforeTick = getDeltaMovement().y;
        // While PortalCarry reports the cube held, spin is cleared and the holder, release and gel
        // steps below are skipped.
        if (PortalCarry.isHeld(this)) {
            setAngularVelocity(Vec3.ZERO);
            checkInsideBlocks();
            RigidBodyWorld.track(this);
            return;
        }

        Player holder = holder();
        // A holder that died, became a spectator or is out of reach loses the cube through
        // release.
        if (holder != null && holder.isAlive() && !holder.isSpectator()
                && PortalCarryMotion.withinReach(this, holder, 25.0)) {
            carry(holder);
            checkInsideBlocks();
            GelMotion.finish(this);
        } else {
            release();
        }
        RigidBodyWorld.track(this);
    }

    public void physicsTickEnd() {
        if (isRemoved()) return;
        checkInsideBlocks();
        GelMotion.finish(this);
        // The sound plays only when the cube was airborne before the step, is on the ground after
        // it, and was falling faster than 0.15 blocks per tick.
        if (!groundedBeforeTick && onGround() && verticalSpeedBeforeTick < -0.15)
            this.playSound(SoundEvents.NETHERITE_BLOCK_FALL, 0.45f, 0.8f);
    }

    private void carry(Player player) {
        setAngularVelocity(Vec3.ZERO);
        faceHolder(player);
        PortalCarryMotion.move(this, player, 1.8, 0.15);
        // Cleared each carried tick so no fall distance builds up while held.
        fallDistance = 0f;
        needsSync = true;
    }

    public void faceHolder(Player player) {
        Vec3 look = PortalCarryMotion.direction(this, player, player.getViewVector(1f));
        boolean local = PortalCarryMotion.sameSpace(this, player);
        // In the same space as the player, the cube copies the player's angles; otherwise yaw and
        // pitch are derived from the direction vector PortalCarryMotion returns.
        float targetYaw = local ? player.getYRot() : (float) Math.toDegrees(Math.atan2(-look.x, look.z));
        float targetPitch = local ? player.getXRot() : (float) -Math.toDegrees(
                Math.asin(Mth.clamp(look.y, -1.0, 1.0)));
        Quaternionf destination = heldOrientation(targetYaw, targetPitch);
        // The angle between two unit quaternions is 2·acos|dot|; remaining splits it into steps of
        // at most five degrees, at least one. For 23 degrees remaining is 5, and the fractions
        // 1/5, 1/4, 1/3, 1/2 and 1/1 each cover about 4.6 degrees of what is left.
        double angle = 2.0 * Math.acos(Mth.clamp(Math.abs(rotation.dot(destination)), 0f, 1f));
        int remaining = Math.max(1, (int) Math.ceil(Math.toDegrees(angle) / 5.0));
        // Turn in steps of at most five degrees, stopping at the first blocked step.
        for (int step = 0; step < remaining && !PortalCarryMotion.aligning(this)
                && tryRotate(new Quaternionf(rotation).slerp(
                destination, 1f / (remaining - step)), true); step++) {
        }
    }

    protected Quaternionf heldOrientation(float yaw, float pitch) {
        return fromAngles(yaw, pitch);
    }

    protected boolean tryRotate(float yaw, float pitch, boolean keepCarryCenter) {
        return tryRotate(fromAngles(yaw, pitch), keepCarryCenter);
    }

    /**
     * Tries the new orientation and rolls rotation, spin, position and box back if the turned box
     * collides; success clears spin, requests a sync and rebuilds lasers.
     */
    private boolean tryRotate(Quaternionf destination, boolean keepCarryCenter) {
        Quaternionf previous = new Quaternionf(rotation);
        Vec3 previousVelocity = angularVelocity;
        Vec3 previousPosition = position();
        // Captured before rotating so that, with keepCarryCenter, the box center stays fixed while
        // a change in height moves the bottom.
        Vec3 center = physicalFrame(1f).center();
        applyOrientation(destination, true);
        setAngularVelocity(Vec3.ZERO);
        setBoundingBox(makeBoundingBox());
        if (keepCarryCenter) {
            double bottomOffset = (getBoundingBox().maxY - getBoundingBox().minY) * 0.5;
            setPos(center.add(0, -bottomOffset, 0));
        }
        if (!level().noCollision(this, getBoundingBox())) {
            applyOrientation(previous, true);
            setAngularVelocity(previousVelocity);
            setPos(previousPosition);
            setBoundingBox(makeBoundingBox());
            return false;
        }
        needsSync = true;
        if (JustifyApi.lasers() || JustifyApi.portals())
            LaserBeamNetwork.invalidate(level());
        return true;
    }

    /**
     * Does nothing when the current box, moved onto the entry center, fits the entry and the box
     * PortalAperture computes fits the exit. Otherwise it nudges yaw and pitch toward the nearest
     * multiple of 90 and roll toward 0, by at most five degrees each per call.
     */
    public void alignForPortal(PortalNetwork.Link link) {
        AABB needed = PortalAperture.exitBox(this, link, link.entry().center());
        AABB current = getBoundingBox().move(link.entry().center().subtract(getBoundingBox().getCenter()));
        if (PortalAperture.fits(current, link.entry()) && PortalAperture.fits(needed, link.exit())) return;

        float yaw = Math.round(getYRot() / 90f) * 90f;
        float pitch = Math.round(getXRot() / 90f) * 90f;
        // Removing the yaw and pitch part leaves a local rotation treated as a pure Z turn, whose
        // angle is 2·atan2(z, w).
        Quaternionf local = fromAngles(getYRot(), getXRot()).conjugate().mul(rotation);
        float roll = Mth.wrapDegrees((float) Math.toDegrees(2.0 * Math.atan2(local.z, local.w)));
        // Example: yaw 37 rounds to 0, wrapDegrees(0-37) is -37, clamped to -5, so the new yaw is
        // 32; a roll of 12 becomes 12 + clamp(-12) = 7.
        yaw = getYRot() + Mth.clamp(Mth.wrapDegrees(yaw - getYRot()), -5f, 5f);
        pitch = getXRot() + Mth.clamp(pitch - getXRot(), -5f, 5f);
        roll += Mth.clamp(-roll, -5f, 5f);
        tryRotate(fromAngles(yaw, pitch).rotateZ((float) Math.toRadians(roll)), true);
    }

    public @Nullable Player holder() {
        Entity entity = level().getEntity(entityData.get(HOLDER));
        return entity instanceof Player player ? player : null;
    }

    public boolean isHeld() { return entityData.get(HOLDER) != -1; }
    public void release() {
        // PortalCarryMotion.forget is called only when a holder was actually set.
        if (isHeld()) PortalCarryMotion.forget(this);
        entityData.set(HOLDER, -1);
    }

    public InteractionResult interact(Player player, InteractionHand hand, Vec3 location) {
        if (player.isSpectator()) return InteractionResult.PASS;
        // Clients report success without changing state; the server decides what happens.
        if (level().isClientSide()) return InteractionResult.SUCCESS;

        if (holder() == player) {
            release();
        } else if (isHeld()) {
            player.sendOverlayMessage(Component.translatable("message.justify_api.cube_occupied"));
        } else if (player.isShiftKeyDown()) {
            // Sneak-use turns the cube to the next quarter yaw and zero pitch: yaw 37 rounds to 0
            // and becomes 90, yaw 100 rounds to 1 and becomes 180.
            tryRotate(Math.round(getYRot() / 90) * 90f + 90f, 0, false);
        } else {
            boolean alreadyHolding = PortalCarryMotion.ownsCube(player);
            // A player may hold one cube at a time and must be within 5 blocks, as 25 is a squared
            // distance.
            if (!alreadyHolding && this.distanceToSqr(player) <= 25.0) {
                entityData.set(HOLDER, player.getId());
                PortalCarryMotion.start(this, player);
                setDeltaMovement(Vec3.ZERO);
                playSound(SoundEvents.NETHERITE_BLOCK_HIT, 0.4f, 1.25f);
            }
        }
        return InteractionResult.CONSUME;
    }

    public InteractionResult interact(Player player, InteractionHand hand) {
        return interact(player, hand, Vec3.ZERO);
    }

    @Override
    public boolean hurtCube(DamageSource source, float amount) {
        if (isRemoved() || isInvulnerableTo(source)) return false;
        if (level().isClientSide()) return true;

        if (source.getEntity() instanceof Player player && !player.isSpectator()) {
            // Only a direct melee hit from at most 6 blocks (36 squared) counts; hits through
            // another entity are refused.
            if (source.getDirectEntity() != player || this.distanceToSqr(player) > 36.0) {
                return false;
            }
            if (isHeld() && holder() != player) return false;
            if (player.isShiftKeyDown()) {
                if (ChamberInventory.blockPickup(player)) return false;
                // Creative players get no item; a full inventory drops the item at the cube.
                if (!player.getAbilities().instabuild) {
                    ItemStack item = asItemStack();
                    if (!player.getInventory().add(item))
                        spawnAtLocation((ServerLevel) level(), item);
                }
                discard();
            } else {
                kick(player);
            }
            return true;
        }

        // Any explosion turns the cube into a dropped item; other damage is ignored.
        if (source.is(DamageTypeTags.IS_EXPLOSION)) {
            spawnAtLocation((ServerLevel) level(), asItemStack());
            discard();
            return true;
        }
        return false;
    }

    public void kick(Player player) {
        release();
        Vec3 look = player.getViewVector(1f);
        // Only the horizontal look direction is kept, so looking up or down does not change the
        // kick strength: 0.65 when sprinting, 0.38 otherwise, plus 0.16 upward.
        Vec3 horizontal = new Vec3(look.x, 0, look.z).normalize();
        double power = player.isSprinting() ? 0.65 : 0.38;
        setDeltaMovement(horizontal.scale(power).add(0, 0.16, 0));
        hurtMarked = true;
        needsSync = true;
        playSound(SoundEvents.NETHERITE_BLOCK_HIT, 0.6f, 0.7f);
    }

    /**
     * Empty body: this method never moves the cube.
     */
    public void push(Entity entity) {}
    @Override public boolean canBeCollidedWith(Entity other) { return !isRemoved(); }
    public boolean canCollideWith(Entity other) {
        return (other.canBeCollidedWith(this) || other.isPushable()) && !this.isPassengerOfSameVehicle(other);
    }
    @Override public boolean isPushable() { return !isRemoved(); }
    @Override public boolean isPickable() { return !isRemoved(); }

    @Override
    protected void interpolate(double x, double y, double z, float yaw, float pitch, int steps) {
        interpolationTarget = new Vec3(x, y, z);
        targetYaw = yaw;
        targetPitch = pitch;
        interpolationSteps = 1;
    }

    @Override
    protected void cancelCubeInterpolation() {
        interpolationSteps = 0;
        interpolationTarget = position();
        targetYaw = getYRot();
        targetPitch = getXRot();
    }

    public abstract ItemStack asItemStack();
    public ItemStack getPickResult() { return asItemStack(); }
    @Override
    protected void readAdditionalSaveData(CompoundTag nbt) {
        temporalOriginal = nbt.read("TemporalOriginal", net.minecraft.core.UUIDUtil.CODEC).isPresent()
                ? nbt.read("TemporalOriginal", net.minecraft.core.UUIDUtil.CODEC).orElseThrow() : null;
        temporalIndependent = nbt.getBooleanOr("TemporalIndependent", false);
        // A load always starts unheld.
        release();
        float savedYaw = getYRot();
        float savedPitch = getXRot();
        // Prefers the "PhysicsRotation" keys, then "Roll" keys for EdgelessSafetyCubeEntity, else
        // the saved yaw and pitch; missing components read as 0, and an all-zero result becomes
        // identity through normalized.
        String prefix = nbt.contains("PhysicsRotationW") ? "PhysicsRotation"
                : this instanceof EdgelessSafetyCubeEntity && nbt.contains("RollW") ? "Roll" : null;
        Quaternionf saved = prefix == null
                ? fromAngles(getYRot(), getXRot())
                : new Quaternionf(
                nbt.getFloatOr(prefix + "X", 0f), nbt.getFloatOr(prefix + "Y", 0f),
                nbt.getFloatOr(prefix + "Z", 0f), nbt.getFloatOr(prefix + "W", 0f));
        applyOrientation(saved, true);
        // applyOrientation rewrote yaw and pitch from the quaternion, so the saved angles are put
        // back.
        setYRot(savedYaw);
        setXRot(savedPitch);
        // All three rotations and the step count are aligned so the loaded cube does not
        // interpolate in from identity.
        previousRotation.set(rotation);
        targetRotation.set(rotation);
        rotationSteps = 0;
        setAngularVelocity(new Vec3(nbt.getDoubleOr("PhysicsAngularX", 0),
                nbt.getDoubleOr("PhysicsAngularY", 0), nbt.getDoubleOr("PhysicsAngularZ", 0)));
        setBoundingBox(makeBoundingBox());
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag nbt) {
        if (temporalOriginal != null)
            nbt.store("TemporalOriginal", net.minecraft.core.UUIDUtil.CODEC, temporalOriginal);
        if (temporalIndependent) nbt.putBoolean("TemporalIndependent", true);
        nbt.putFloat("PhysicsRotationX", rotation.x);
        nbt.putFloat("PhysicsRotationY", rotation.y);
        nbt.putFloat("PhysicsRotationZ", rotation.z);
        nbt.putFloat("PhysicsRotationW", rotation.w);
        nbt.putDouble("PhysicsAngularX", angularVelocity.x);
        nbt.putDouble("PhysicsAngularY", angularVelocity.y);
        nbt.putDouble("PhysicsAngularZ", angularVelocity.z);
    }

    /**
     * TemporalCubes is told of the removal and the cube is released and dropped from
     * RigidBodyWorld before the superclass marks it removed.
     */
    @Override public void remove(Entity.RemovalReason reason) {
        TemporalCubes.removed(this, reason);
        this.release();
        RigidBodyWorld.forget(this);
        super.remove(reason);
    }
}
