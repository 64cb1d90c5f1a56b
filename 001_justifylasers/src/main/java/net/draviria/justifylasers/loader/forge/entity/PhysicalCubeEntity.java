/*
 * Gives a carriable cube entity a full quaternion orientation and angular velocity, on top of
 * plain yaw and pitch. On the server, physicsPose, carrying in tick, faceHolder, tryRotate and
 * transformPortal change the pose, and each change writes ORIENTATION or ANGULAR_VELOCITY to
 * synced entity data. Clients react in onSyncedDataUpdated: they ease toward a new ORIENTATION
 * over a tick, or snap to it when ORIENTATION_EPOCH rises after a portal jump. The bounding box
 * comes from the rotated frame, so it is rebuilt after each orientation change. The quaternion and
 * angular velocity survive saving and loading through the save-data tag.
 */
package net.draviria.justifylasers.loader.forge.entity;

import java.util.UUID;

import net.draviria.justifylasers.loader.forge.api.JustifyApi;
import net.draviria.justifylasers.loader.forge.chambers.ChamberInventory;
import net.draviria.justifylasers.loader.forge.gel.GelMotion;
import net.draviria.justifylasers.loader.forge.laser.CubeOptics;
import net.draviria.justifylasers.loader.forge.laser.LaserBeamNetwork;
import net.draviria.justifylasers.loader.forge.physics.RigidBodyWorld;
import net.draviria.justifylasers.loader.forge.platform.CubeEntity;
import net.draviria.justifylasers.loader.forge.portal.PortalAperture;
import net.draviria.justifylasers.loader.forge.portal.PortalCarry;
import net.draviria.justifylasers.loader.forge.portal.PortalCarryMotion;
import net.draviria.justifylasers.loader.forge.portal.PortalFrame;
import net.draviria.justifylasers.loader.forge.portal.PortalNetwork;
import net.draviria.justifylasers.loader.forge.portal.TemporalCubes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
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
import org.joml.Vector3f;

/**
 * Subclasses supply only asItemStack; the item stack is used for drops, for pick-block and for
 * shift-hit pickup.
 */
public abstract class PhysicalCubeEntity extends CubeEntity {
    /**
     * Network id of the carrying player; -1 means nobody holds the cube.
     */
    private static final EntityDataAccessor<Integer> HOLDER = SynchedEntityData.defineId(
            PhysicalCubeEntity.class,
            EntityDataSerializers.INT
    );
    private static final EntityDataAccessor<Quaternionf> ORIENTATION = SynchedEntityData.defineId(
            PhysicalCubeEntity.class,
            EntityDataSerializers.QUATERNION
    );
    private static final EntityDataAccessor<Vector3f> ANGULAR_VELOCITY = SynchedEntityData.defineId(
            PhysicalCubeEntity.class,
            EntityDataSerializers.VECTOR3
    );
    /**
     * Counter raised once per portal transform so that clients snap instead of slerping across the
     * jump.
     */
    private static final EntityDataAccessor<Integer> ORIENTATION_EPOCH = SynchedEntityData.defineId(
            PhysicalCubeEntity.class,
            EntityDataSerializers.INT
    );

    /**
     * Current orientation; applyOrientation keeps it on the same hemisphere as the previous value,
     * so its dot with the previous value is never negative.
     */
    private final Quaternionf rotation = new Quaternionf();
    /**
     * Orientation at the start of the current tick; orientation(delta) blends from here to
     * rotation for rendering.
     */
    private final Quaternionf previousRotation = new Quaternionf();
    /**
     * Client-side goal received from the server, reached by slerping during tick.
     */
    private final Quaternionf targetRotation = new Quaternionf();
    private Vec3 angularVelocity = Vec3.ZERO;
    /**
     * Remaining client ticks to reach targetRotation; the slerp fraction 1/rotationSteps lands
     * exactly on the target at the last step.
     */
    private int rotationSteps;
    /**
     * Becomes true once the client has received a quaternion, after which yaw/pitch interpolation
     * no longer drives the orientation.
     */
    private boolean synchronizedRotation;
    /**
     * Ground state and vertical speed captured before physics runs, compared in physicsTickEnd to
     * detect a landing.
     */
    private boolean groundedBeforeTick;
    private double verticalSpeedBeforeTick;
    private int interpolationSteps;
    private Vec3 interpolationTarget = Vec3.ZERO;
    private float targetYaw;
    private float targetPitch;
    /**
     * UUID and flag used by the temporal-cube logic; both are only stored, saved and loaded here.
     */
    private UUID temporalOriginal;
    private boolean temporalIndependent;

    /**
     * blocksBuilding makes the cube count as an obstacle when blocks are placed into its space.
     */
    public PhysicalCubeEntity(EntityType<? extends PhysicalCubeEntity> type, Level world) {
        super(type, world);
        this.blocksBuilding = true;
    }

    public @Nullable UUID temporalOriginal() {return temporalOriginal;}
    public void temporalOriginal(@Nullable UUID id) {temporalOriginal = id;}
    public boolean temporalIndependent() {return temporalIndependent;}
    public void temporalIndependent(boolean independent) {temporalIndependent = independent;}

    /**
     * HOLDER starts at -1, so a new cube is not held.
     */
    @Override
    protected void defineTrackedData(TrackedValues values) {
        values.add(HOLDER, -1);
        values.add(ORIENTATION, new Quaternionf());
        values.add(ANGULAR_VELOCITY, new Vector3f());
        values.add(ORIENTATION_EPOCH, 0);
    }

    /**
     * Render-time orientation between the last two ticks; delta is clamped to 0..1 and the slerp
     * result is renormalized.
     */
    public Quaternionf orientation(float delta) {
        // rotation can be null only during the superclass constructor, before this class's field
        // initializers run; yaw and pitch stand in for it then.
        if (rotation == null) return fromAngles(getYRot(), getXRot());
        return new Quaternionf(previousRotation)
                .slerp(rotation, Mth.clamp(delta, 0F, 1F))
                .normalize();
    }

    public Vec3 angularVelocity() {return angularVelocity;}
    public int portalPoseEpoch() {return entityData.get(ORIENTATION_EPOCH);}

    /**
     * Cube half-size of 0.45 on each axis, so the body is 0.9 wide before rotation.
     */
    public Vec3 physicalHalfSize() {return new Vec3(0.45D, 0.45D, 0.45D);}

    /**
     * Instances of EdgelessSafetyCubeEntity report 35 and every other cube reports 45.
     */
    public float physicalMass() {return this instanceof EdgelessSafetyCubeEntity ? 35F : 45F;}

    /**
     * Builds the oriented box by rotating the unit X, Y and Z axes into the cube's local axes
     * around origin.
     */
    protected CubeOptics.Frame frame(Vec3 origin, Quaternionf rotation) {
        Vector3f x = rotation.transform(new Vector3f(1F, 0F, 0F));
        Vector3f y = rotation.transform(new Vector3f(0F, 1F, 0F));
        Vector3f z = rotation.transform(new Vector3f(0F, 0F, 1F));
        return new CubeOptics.Frame(origin, vector(x), vector(y), vector(z), physicalHalfSize());
    }

    /**
     * The box's base sits at the entity position, so the frame center is raised by the frame's
     * half height, blended between the previous and current orientation the same way the position
     * is blended.
     */
    public CubeOptics.Frame physicalFrame(float delta) {
        float progress = Mth.clamp(delta, 0F, 1F);
        double previousY = frame(Vec3.ZERO, previousRotation).halfExtents().y;
        double currentY = frame(Vec3.ZERO, rotation).halfExtents().y;
        double y = Mth.lerp(progress, previousY, currentY);
        return frame(getPosition(progress).add(0D, y, 0D), orientation(progress));
    }

    /**
     * Axis-aligned box around the rotated cube: horizontally centered on the position, with its
     * bottom at getY() and a height of twice the frame's Y half extent.
     */
    @Override
    protected AABB makeBoundingBox() {
        Quaternionf orientation = rotation == null ? fromAngles(getYRot(), getXRot()) : rotation;
        Vec3 half = frame(Vec3.ZERO, orientation).halfExtents();
        return new AABB(
                getX() - half.x,
                getY(),
                getZ() - half.z,
                getX() + half.x,
                getY() + half.y * 2D,
                getZ() + half.z
        );
    }

    /**
     * Snaps to the given angles and stops spinning; yaw is wrapped to -180..180 and pitch clamped
     * to -90..90 before the quaternion is built.
     */
    public void orient(float yaw, float pitch) {
        yaw = Mth.wrapDegrees(yaw);
        pitch = Mth.clamp(pitch, -90F, 90F);
        applyOrientation(fromAngles(yaw, pitch), true);
        setYRot(yaw);
        setXRot(pitch);
        setAngularVelocity(Vec3.ZERO);
        setBoundingBox(makeBoundingBox());
    }

    /**
     * Yaw turns about Y by its negative and pitch then about the local X. For example yaw 90 maps
     * forward (0,0,1) to (-1,0,0), and updateAngles recovers atan2(1,0) = 90.
     */
    private static Quaternionf fromAngles(float yaw, float pitch) {
        return new Quaternionf()
                .rotationY((float) Math.toRadians(-yaw))
                .rotateX((float) Math.toRadians(pitch));
    }

    private static Vec3 vector(Vector3f value) {return new Vec3(value.x, value.y, value.z);}

    /**
     * Rejects null and any NaN or infinite component, so bad physics input cannot poison the pose.
     */
    private static boolean finite(Vec3 value) {
        return value != null && Double.isFinite(value.x)
                && Double.isFinite(value.y)
                && Double.isFinite(value.z);
    }

    /**
     * Falls back to the identity rotation for null, non-finite or near-zero quaternions, which
     * cannot be normalized.
     */
    private static Quaternionf normalized(Quaternionf value) {
        if (value == null
                || !value.isFinite()
                || !Float.isFinite(value.lengthSquared())
                || value.lengthSquared() <= 1.0E-10F) {
            return new Quaternionf();
        }
        return new Quaternionf(value).normalize();
    }

    /**
     * Derives yaw and pitch from where the rotated +Z axis points. Yaw is updated only when that
     * axis has a horizontal part, so looking straight up or down keeps the last yaw. Pitch is
     * -asin(y); for example forward y = -0.5 gives pitch 30.
     */
    private void updateAngles() {
        Vector3f forward = rotation.transform(new Vector3f(0F, 0F, 1F));
        if (forward.x * forward.x + forward.z * forward.z > 1.0E-10F) {
            setYRot(Mth.wrapDegrees((float) Math.toDegrees(Math.atan2(-forward.x, forward.z))));
        }
        setXRot((float) -Math.toDegrees(Math.asin(Mth.clamp(forward.y, -1F, 1F))));
    }

    /**
     * All orientation writes go through here; synchronize controls whether the server also
     * publishes the new value to clients.
     */
    private void applyOrientation(Quaternionf value, boolean synchronize) {
        Quaternionf normalized = normalized(value);
        // q and -q are the same rotation; flipping keeps consecutive quaternions in one hemisphere
        // so later slerps take the short path.
        if (rotation.dot(normalized) < 0F) {
            normalized.set(-normalized.x, -normalized.y, -normalized.z, -normalized.w);
        }
        rotation.set(normalized);
        updateAngles();
        // Only the server writes synced data; clients call this with synchronize false while
        // applying received values.
        if (synchronize && !level().isClientSide) entityData.set(ORIENTATION, new Quaternionf(rotation));
    }

    /**
     * Stores the value locally and, on the server, mirrors it as floats into synced data;
     * non-finite input becomes zero.
     */
    private void setAngularVelocity(Vec3 value) {
        angularVelocity = finite(value) ? value : Vec3.ZERO;
        if (!level().isClientSide) {
            entityData.set(ANGULAR_VELOCITY, new Vector3f(
                    (float) angularVelocity.x,
                    (float) angularVelocity.y,
                    (float) angularVelocity.z
            ));
        }
    }

    /**
     * Entry point for the rigid-body solver. position is the body center, so it is moved down by
     * half the box height to get the entity's base position.
     */
    public void physicsPose(Vec3 position, Quaternionf nextRotation,
                            Vec3 linear, Vec3 angular) {
        if (!finite(position)) return;
        // The laser network is only invalidated when the center moved or the rotation changed by
        // more than a tiny angle, so a resting cube does not force beam rebuilds every tick.
        boolean invalidate = getBoundingBox().getCenter().distanceToSqr(position) > 1.0E-14D
                || Math.abs(rotation.dot(normalized(nextRotation))) < 0.9999999F;
        applyOrientation(nextRotation, true);
        // The box is rebuilt after the orientation is applied, so the half height reflects the new
        // rotation.
        double halfHeight = (makeBoundingBox().maxY - makeBoundingBox().minY) * 0.5D;
        setPos(position.add(0D, -halfHeight, 0D));
        setBoundingBox(makeBoundingBox());
        Vec3 velocity = finite(linear) ? linear : Vec3.ZERO;
        // Flags an impulse only when the velocity actually changed.
        hasImpulse |= getDeltaMovement().distanceToSqr(velocity) > 1.0E-14D;
        setDeltaMovement(velocity);
        setAngularVelocity(angular);
        if (invalidate && (JustifyApi.lasers() || JustifyApi.portals()))
            LaserBeamNetwork.invalidate(level());
    }

    /**
     * Rotates the cube by the same rotation that carries vectors from one portal to the other.
     */
    public void transformPortal(PortalFrame from, PortalFrame to) {
        Vec3 x = from.transformVector(to, new Vec3(1.0D, 0.0D, 0.0D));
        Vec3 y = from.transformVector(to, new Vec3(0.0D, 1.0D, 0.0D));
        Vec3 z = from.transformVector(to, new Vec3(0.0D, 0.0D, 1.0D));
        // JOML's nine-float constructor takes columns, so each column is the image of a unit axis
        // and the matrix maps vectors as the portal does; setFromNormalized relies on that basis
        // being orthonormal.
        Matrix3f matrix = new Matrix3f(
                (float) x.x, (float) x.y, (float) x.z,
                (float) y.x, (float) y.y, (float) y.z,
                (float) z.x, (float) z.y, (float) z.z
        );
        Quaternionf delta = new Quaternionf().setFromNormalized(matrix);
        // previous and target are rotated too, so render interpolation and client slerping do not
        // swing back through the old frame.
        previousRotation.premul(delta).normalize();
        targetRotation.premul(delta).normalize();
        applyOrientation(new Quaternionf(rotation).premul(delta), true);
        setAngularVelocity(from.transformVector(to, angularVelocity));
        setBoundingBox(makeBoundingBox());
        // Bumping the epoch makes clients snap to the new orientation instead of blending across
        // the portal.
        if (!level().isClientSide) entityData.set(ORIENTATION_EPOCH, entityData.get(ORIENTATION_EPOCH) + 1);
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        // rotation == null guards calls made while the superclass constructor is still running.
        if (!level().isClientSide || rotation == null) return;
        if (ORIENTATION.equals(key)) {
            targetRotation.set(normalized(entityData.get(ORIENTATION)));
            if (rotation.dot(targetRotation) < 0F) {
                targetRotation.set(-targetRotation.x, -targetRotation.y,
                        -targetRotation.z, -targetRotation.w);
            }
            // The first quaternion received, or any received in the first ticks, is applied
            // immediately so a freshly spawned cube does not visibly rotate into place.
            if (!synchronizedRotation || tickCount <= 1) {
                applyOrientation(targetRotation, false);
                previousRotation.set(rotation);
                setBoundingBox(makeBoundingBox());
            }
            synchronizedRotation = true;
            // One step means the next client tick slerps all the way to the target, while
            // previousRotation still allows smooth rendering within that tick.
            rotationSteps = 1;
        } else if (ANGULAR_VELOCITY.equals(key)) {
            angularVelocity = vector(entityData.get(ANGULAR_VELOCITY));
        } else if (ORIENTATION_EPOCH.equals(key)) {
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
        // Captured before super.tick so that orientation(delta) blends across exactly this tick's
        // change.
        previousRotation.set(rotation);
        super.tick();
        // Clients simulate nothing: they only ease orientation and position toward server values.
        if (level().isClientSide) {
            if (rotationSteps > 0) {
                // Slerp by 1/rotationSteps: with 2 steps left it moves halfway, then the last step
                // lands exactly on the target.
                applyOrientation(new Quaternionf(rotation).slerp(targetRotation, 1F / rotationSteps), false);
                rotationSteps--;
                setBoundingBox(makeBoundingBox());
            }
            if (interpolationSteps > 0) {
                Vec3 next = position().lerp(interpolationTarget, 1D / interpolationSteps);
                // Before any quaternion has arrived, the vanilla yaw and pitch targets drive the
                // orientation; wrapDegrees keeps yaw turning the short way round.
                if (!synchronizedRotation) {
                    applyOrientation(fromAngles(
                            getYRot() + Mth.wrapDegrees(targetYaw - getYRot()) / interpolationSteps,
                            getXRot() + (targetPitch - getXRot()) / interpolationSteps
                    ), false);
                }
                setPos(next);
                interpolationSteps--;
            }
            return;
        }

        // The observe call may remove the cube, so the removed check must follow it.
        TemporalCubes.observe(this);
        if (isRemoved()) return;
        groundedBeforeTick = onGround();
        verticalSpeedBeforeTick = getDeltaMovement().y;
        // While PortalCarry holds the cube it stays registered with the physics world but does not
        // spin or run the normal carry logic.
        if (PortalCarry.isHeld(this)) {
            setAngularVelocity(Vec3.ZERO);
            checkInsideBlocks();
            RigidBodyWorld.track(this);
            return;
        }

        // The cube is carried only while the holder is alive, not a spectator and within the reach
        // check; otherwise it is released, which also clears HOLDER.
        Player holder = holder();
        if (holder != null && holder.isAlive()
                && !holder.isSpectator()
                && PortalCarryMotion.withinReach(this, holder, 25D)) {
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
        // Plays a landing sound when the cube was airborne before the tick, is grounded after it,
        // and was falling faster than 0.15 blocks per tick.
        if (!groundedBeforeTick && onGround() && verticalSpeedBeforeTick < -0.15D) {
            playSound(SoundEvents.NETHERITE_BLOCK_FALL, 0.45F, 0.8F);
        }
    }

    /**
     * Carrying cancels spin and resets fallDistance, so a dropped cube's fall counts only from the
     * moment it was released.
     */
    private void carry(Player player) {
        setAngularVelocity(Vec3.ZERO);
        faceHolder(player);
        PortalCarryMotion.move(this, player, 1.8D, 0.15D);
        fallDistance = 0F;
        hasImpulse = true;
    }

    /**
     * Turns the cube to match the holder's view. Across a portal, yaw and pitch come from the
     * transformed view direction rather than from the player's own angles.
     */
    public void faceHolder(Player player) {
        Vec3 direction = PortalCarryMotion.direction(this, player, player.getViewVector(1F));
        boolean local = PortalCarryMotion.sameSpace(this, player);
        float yaw = local ? player.getYRot()
                : (float) Math.toDegrees(Math.atan2(-direction.x, direction.z));
        float pitch = local ? player.getXRot()
                : (float) -Math.toDegrees(Math.asin(Mth.clamp(direction.y, -1D, 1D)));
        Quaternionf target = heldOrientation(yaw, pitch);
        // The angle between two quaternions is 2·acos(|dot|); the absolute value treats q and -q
        // as the same rotation.
        double dot = Math.abs(rotation.dot(target));
        double angle = 2D * Math.acos(Mth.clamp(dot, 0F, 1F));
        // Turn in steps of at most 5 degrees, stopping at the first blocked step.
        int steps = Math.max(1, (int) Math.ceil(Math.toDegrees(angle) / 5D));
        for (int i = 0; i < steps; i++) {
            if (PortalCarryMotion.aligning(this)) return;
            // With n steps, the fraction 1/(n-i) spreads the remaining turn evenly; for a 23
            // degree turn, ceil(23/5) = 5 steps of about 4.6 degrees each.
            Quaternionf next = new Quaternionf(rotation).slerp(target, 1F / (steps - i));
            if (!tryRotate(next, true)) return;
        }
    }

    protected Quaternionf heldOrientation(float yaw, float pitch) {
        return fromAngles(yaw, pitch);
    }

    /**
     * Subclasses can turn the cube by angles; the pose is rolled back if it would collide.
     */
    protected boolean tryRotate(float yaw, float pitch, boolean constrain) {
        return tryRotate(fromAngles(yaw, pitch), constrain);
    }

    /**
     * Applies a rotation and, if the new box collides, restores the previous orientation, spin and
     * position and returns false. With constrain, the cube turns about its physical center rather
     * than its base.
     */
    private boolean tryRotate(Quaternionf nextRotation, boolean constrain) {
        Quaternionf previous = new Quaternionf(rotation);
        Vec3 previousAngular = angularVelocity;
        Vec3 previousPosition = position();
        // The center is captured before rotating, because the box height, and with it the
        // base-to-center offset, changes with orientation.
        Vec3 physicalCenter = physicalFrame(1F).center();
        applyOrientation(nextRotation, true);
        setAngularVelocity(Vec3.ZERO);
        setBoundingBox(makeBoundingBox());
        if (constrain) {
            double halfHeight = (getBoundingBox().maxY - getBoundingBox().minY) * 0.5D;
            setPos(physicalCenter.add(0D, -halfHeight, 0D));
        }
        // noCollision tests the rotated box against the world; any overlap causes a full rollback.
        if (!level().noCollision(this, getBoundingBox())) {
            applyOrientation(previous, true);
            setAngularVelocity(previousAngular);
            setPos(previousPosition);
            setBoundingBox(makeBoundingBox());
            return false;
        }
        hasImpulse = true;
        if (JustifyApi.lasers() || JustifyApi.portals()) LaserBeamNetwork.invalidate(level());
        return true;
    }

    /**
     * Does nothing when the body fits both the entry and the exit aperture. Otherwise it nudges
     * yaw, pitch and roll by at most 5 degrees each toward the nearest multiple of 90 and zero
     * roll.
     */
    public void alignForPortal(PortalNetwork.Link link) {
        AABB region = PortalAperture.exitBox(this, link, link.entry().center());
        AABB body = getBoundingBox().move(
                link.entry().center().subtract(getBoundingBox().getCenter())
        );
        // The body box is moved to the entry center and tested there.
        if (PortalAperture.fits(body, link.entry())
                && PortalAperture.fits(region, link.exit())) {
            return;
        }

        // Nearest axis-aligned angle, for example yaw 37 rounds to 0 and yaw 50 rounds to 90.
        float targetYaw = Math.round(getYRot() / 90F) * 90F;
        float targetPitch = Math.round(getXRot() / 90F) * 90F;
        Quaternionf angles = fromAngles(getYRot(), getXRot());
        // Removing the yaw/pitch part leaves the local twist about Z, whose angle is 2·atan2(z,
        // w).
        Quaternionf localRotation = angles.conjugate().mul(rotation);
        float localRoll = Mth.wrapDegrees((float) Math.toDegrees(
                2D * Math.atan2(localRotation.z, localRotation.w)
        ));
        float yaw = getYRot() + Mth.clamp(Mth.wrapDegrees(targetYaw - getYRot()), -5F, 5F);
        float pitch = getXRot()
                + Mth.clamp(targetPitch - getXRot(), -5F, 5F);
        // Roll moves toward zero by up to 5 degrees; for example a roll of 12 becomes 7.
        float roll = localRoll + Mth.clamp(-localRoll, -5F, 5F);
        tryRotate(fromAngles(yaw, pitch).rotateZ((float) Math.toRadians(roll)), true);
    }

    /**
     * Resolves the stored network id in the current level and returns null if that entity is
     * missing or not a player.
     */
    public @Nullable Player holder() {
        Entity entity = level().getEntity(this.entityData.get(HOLDER));
        return entity instanceof Player player ? player : null;
    }

    /**
     * True whenever an id is stored, even if that entity can no longer be resolved.
     */
    public boolean isHeld() {return this.entityData.get(HOLDER) != -1;}

    /**
     * PortalCarryMotion is told to forget the cube only when it was actually held.
     */
    public void release() {
        if (isHeld()) PortalCarryMotion.forget(this);
        this.entityData.set(HOLDER, -1);
    }

    /**
     * Using the cube as its holder drops it; as another player while it is held shows an occupied
     * message; while sneaking turns it a quarter turn; otherwise picks it up when within 5 blocks
     * and not already carrying a cube.
     */
    @Override
    public InteractionResult interact(Player player, InteractionHand hand) {
        if (player.isSpectator()) return InteractionResult.PASS;
        if (level().isClientSide) return InteractionResult.SUCCESS;
        if (holder() == player) {
            release();
        } else if (isHeld()) {
            player.displayClientMessage(Component.translatable("message.justify_api.cube_occupied"), true);
        } else if (player.isShiftKeyDown()) {
            // Snaps yaw to the nearest multiple of 90 and adds 90, with pitch 0; for example yaw
            // 37 becomes 90. constrain is false, so the base stays in place.
            tryRotate(Math.round(getYRot() / 90F) * 90F + 90F, 0F, false);
        } else {
            // Limits each player to one carried cube at a time.
            boolean alreadyHolding = PortalCarryMotion.ownsCube(player);
            boolean withinReach = distanceToSqr(player) <= 25D;
            if (!alreadyHolding && withinReach) {
                this.entityData.set(HOLDER, player.getId());
                PortalCarryMotion.start(this, player);
                setDeltaMovement(Vec3.ZERO);
                playSound(SoundEvents.NETHERITE_BLOCK_HIT, 0.4F, 1.25F);
            }
        }
        return InteractionResult.CONSUME;
    }

    /**
     * A player's direct hit within 6 blocks picks the cube up when sneaking and kicks it
     * otherwise. Explosions drop the item and discard the cube, and all other damage is ignored.
     */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (isRemoved() || isInvulnerableTo(source)) return false;
        if (level().isClientSide) return true;

        // Projectiles and other indirect hits from a player are rejected by the direct-entity
        // check.
        if (source.getEntity() instanceof Player player && !player.isSpectator()) {
            if (source.getDirectEntity() != player
                    || distanceToSqr(player) > 36D) {
                return false;
            }
            if (isHeld() && holder() != player) return false;
            if (player.isShiftKeyDown()) {
                // In creative mode no item is given; otherwise the stack is dropped at the cube's
                // position if the inventory is full.
                if (ChamberInventory.blockPickup(player)) return false;
                if (!player.getAbilities().instabuild) {
                    ItemStack stack = asItemStack();
                    if (!player.getInventory().add(stack)) spawnAtLocation(stack);
                }
                discard();
            } else {
                kick(player);
            }
            return true;
        }

        // This branch is reached only when the damage source is not a non-spectator player.
        if (source.is(DamageTypeTags.IS_EXPLOSION)) {
            spawnAtLocation(asItemStack());
            discard();
            return true;
        }
        return false;
    }

    /**
     * Kicks the cube along the player's horizontal view direction at 0.65 when sprinting or 0.38
     * otherwise, plus 0.16 upward.
     */
    public void kick(Player player) {
        release();
        Vec3 view = player.getViewVector(1F);
        // The vertical part is dropped before normalizing, so looking up or down does not change
        // the kick speed.
        Vec3 horizontal = new Vec3(view.x, 0D, view.z).normalize();
        double speed = player.isSprinting() ? 0.65D : 0.38D;
        setDeltaMovement(horizontal.scale(speed).add(0D, 0.16D, 0D));
        hurtMarked = true;
        hasImpulse = true;
        playSound(SoundEvents.NETHERITE_BLOCK_HIT, 0.6F, 0.7F);
    }

    /**
     * Entity shoves do not move the cube; its motion comes from carrying, kicks and physicsPose.
     */
    @Override
    public void push(Entity entity) {}

    @Override
    public boolean canBeCollidedWith() {
        return !isRemoved();
    }

    @Override
    public boolean canCollideWith(Entity other) {
        return (other.canBeCollidedWith() || other.isPushable()) && !isPassengerOfSameVehicle(other);
    }

    @Override
    public boolean isPushable() {return !isRemoved();}

    @Override
    public boolean isPickable() {return !isRemoved();}

    /**
     * The steps argument is ignored. One step means the next client tick moves the cube fully onto
     * the server's position.
     */
    @Override
    protected void interpolate(double x, double y, double z, float yaw, float pitch, int steps) {
        interpolationTarget = new Vec3(x, y, z);
        targetYaw = yaw;
        targetPitch = pitch;
        // Position and angle targets are applied during the client branch of tick.
        interpolationSteps = 1;
    }

    public abstract ItemStack asItemStack();

    @Override
    public ItemStack getPickResult() {
        return asItemStack();
    }

    /**
     * Loading clears any holder. The quaternion is read from PhysicsRotation keys, or from Roll
     * keys for instances of EdgelessSafetyCubeEntity, and otherwise built from the saved yaw and
     * pitch.
     */
    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        temporalOriginal = tag.hasUUID("TemporalOriginal") ? tag.getUUID("TemporalOriginal") : null;
        temporalIndependent = tag.getBoolean("TemporalIndependent");
        // The holder id is not saved, so a loaded cube always starts free.
        release();
        float legacyYaw = getYRot();
        float legacyPitch = getXRot();
        // Presence of the W key decides whether the whole quaternion is read from that prefix.
        String prefix = tag.contains("PhysicsRotationW") ? "PhysicsRotation"
                : this instanceof EdgelessSafetyCubeEntity && tag.contains("RollW") ? "Roll" : null;
        Quaternionf restored = prefix == null ? fromAngles(getYRot(), getXRot())
                : new Quaternionf(
                tag.getFloat(prefix + "X"),
                tag.getFloat(prefix + "Y"),
                tag.getFloat(prefix + "Z"),
                tag.getFloat(prefix + "W")
        );
        applyOrientation(restored, true);
        // applyOrientation recomputes yaw and pitch from the quaternion, so the values loaded with
        // the entity are put back afterward.
        setYRot(legacyYaw);
        setXRot(legacyPitch);
        previousRotation.set(rotation);
        targetRotation.set(rotation);
        rotationSteps = 0;
        setAngularVelocity(new Vec3(
                tag.getDouble("PhysicsAngularX"),
                tag.getDouble("PhysicsAngularY"),
                tag.getDouble("PhysicsAngularZ")
        ));
        // Interpolation state is reset to the loaded pose, so the first tick does not blend from
        // the identity rotation.
        setBoundingBox(makeBoundingBox());
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        // Keys are written only when set, and loading treats missing keys as null or false.
        if (temporalOriginal != null) tag.putUUID("TemporalOriginal", temporalOriginal);
        if (temporalIndependent) tag.putBoolean("TemporalIndependent", true);
        tag.putFloat("PhysicsRotationX", rotation.x);
        tag.putFloat("PhysicsRotationY", rotation.y);
        tag.putFloat("PhysicsRotationZ", rotation.z);
        tag.putFloat("PhysicsRotationW", rotation.w);
        tag.putDouble("PhysicsAngularX", angularVelocity.x);
        tag.putDouble("PhysicsAngularY", angularVelocity.y);
        tag.putDouble("PhysicsAngularZ", angularVelocity.z);
    }

    /**
     * Release and physics deregistration run before super.remove, while the entity is still in its
     * level.
     */
    @Override
    public void remove(RemovalReason reason) {
        TemporalCubes.removed(this, reason);
        release();
        RigidBodyWorld.forget(this);
        super.remove(reason);
    }
}
