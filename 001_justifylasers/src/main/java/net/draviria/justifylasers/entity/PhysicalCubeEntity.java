/*
 * Runs a carryable cube entity whose full 3D orientation is kept as a quaternion, with the
 * entity's yaw and pitch derived from it. On the server, physicsPose takes an externally computed
 * center pose and velocities, physicsTickEnd finishes that step, and a holding player turns and
 * moves the cube through carry and faceHolder. Every server-side rotation change is written to
 * synced data. Clients ease toward the synced orientation over one tick, and snap when the
 * orientation epoch is bumped after a portal transfer. The bounding box is rebuilt from the
 * rotated extents after each orientation change, and rotation, angular velocity and temporal links
 * are stored in NBT.
 */
package net.draviria.justifylasers.entity;

import java.util.UUID;

import net.draviria.justifylasers.api.JustifyApi;
import net.draviria.justifylasers.chambers.ChamberInventory;
import net.draviria.justifylasers.gel.GelMotion;
import net.draviria.justifylasers.laser.CubeOptics;
import net.draviria.justifylasers.laser.LaserBeamNetwork;
import net.draviria.justifylasers.physics.RigidBodyWorld;
import net.draviria.justifylasers.platform.CubeEntity;
import net.draviria.justifylasers.portal.PortalAperture;
import net.draviria.justifylasers.portal.PortalCarry;
import net.draviria.justifylasers.portal.PortalCarryMotion;
import net.draviria.justifylasers.portal.PortalFrame;
import net.draviria.justifylasers.portal.PortalNetwork;
import net.draviria.justifylasers.portal.TemporalCubes;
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

import org.jetbrains.annotations.Nullable;
import org.joml.Quaternionf;
import org.joml.Quaternionfc;
import org.joml.Vector3fc;

public abstract class PhysicalCubeEntity extends CubeEntity {
    private UUID temporalOriginal;
    private boolean temporalIndependent;

    public UUID temporalOriginal() { return temporalOriginal; }

    public void temporalOriginal(UUID value) { temporalOriginal = value; }

    public boolean temporalIndependent() { return temporalIndependent; }

    public void temporalIndependent(boolean value) { temporalIndependent = value; }
    /**
     * Network id of the holding player, or -1 when the cube is not held.
     */
    private static final EntityDataAccessor<Integer> HOLDER = SynchedEntityData.defineId(
            PhysicalCubeEntity.class, EntityDataSerializers.INT);
    /**
     * Server-authoritative rotation; clients treat it as an interpolation target.
     */
    private static final EntityDataAccessor<Quaternionfc> ORIENTATION = SynchedEntityData.defineId(
            PhysicalCubeEntity.class, EntityDataSerializers.QUATERNION);
    private static final EntityDataAccessor<Vector3fc> ANGULAR_VELOCITY = SynchedEntityData.defineId(
            PhysicalCubeEntity.class, EntityDataSerializers.VECTOR3);
    /**
     * Counter bumped on each portal transfer, so clients snap instead of slerping across the jump.
     */
    private static final EntityDataAccessor<Integer> ORIENTATION_EPOCH = SynchedEntityData.defineId(
            PhysicalCubeEntity.class, EntityDataSerializers.INT);

    /**
     * Current rotation, plus the pose at the start of this tick (used for render interpolation)
     * and the client's slerp target. These fields are null only while the superclass constructor
     * runs, before this class's field initializers.
     */
    private final Quaternionf rotation = new Quaternionf();
    private final Quaternionf previousRotation = new Quaternionf();
    private final Quaternionf targetRotation = new Quaternionf();
    private net.minecraft.world.phys.Vec3 angularVelocity = net.minecraft.world.phys.Vec3.ZERO;
    /**
     * Client ticks left to reach targetRotation; each tick slerps 1/rotationSteps of the remaining
     * way.
     */
    private int rotationSteps;
    /**
     * Set once a client has received a synced orientation; until then, position interpolation also
     * eases yaw and pitch.
     */
    private boolean synchronizedRotation;
    /**
     * Snapshot taken before the server tick, so physicsTickEnd can detect a landing.
     */
    private boolean groundedBeforeTick;
    private double verticalSpeedBeforeTick;
    /**
     * Client position interpolation state filled by interpolate.
     */
    private int interpolationSteps;
    private net.minecraft.world.phys.Vec3 interpolationTarget = net.minecraft.world.phys.Vec3.ZERO;
    private float targetYaw;
    private float targetPitch;

    public PhysicalCubeEntity(EntityType<? extends PhysicalCubeEntity> type, Level world) {
        super(type, world);
        blocksBuilding = true;
    }

    @Override
    protected void defineTrackedData(CubeEntity.TrackedValues tracked) {
        tracked.add(HOLDER, -1);
        tracked.add(ORIENTATION, new Quaternionf());
        tracked.add(ANGULAR_VELOCITY, new org.joml.Vector3f());
        tracked.add(ORIENTATION_EPOCH, 0);
    }

    /**
     * Blends the previous and current tick rotations for rendering; before field initialization it
     * falls back to the yaw/pitch pose.
     */
    public Quaternionf orientation(float tickDelta) {
        if (rotation == null) return fromAngles(getYRot(), getXRot());
        return new Quaternionf(previousRotation).slerp(rotation, Mth.clamp(tickDelta, 0.0F, 1.0F)).normalize();
    }

    public net.minecraft.world.phys.Vec3 angularVelocity() { return angularVelocity; }

    public int portalPoseEpoch() { return entityData.get(ORIENTATION_EPOCH); }

    public net.minecraft.world.phys.Vec3 physicalHalfSize() {
        return new net.minecraft.world.phys.Vec3(0.45, 0.45, 0.45);
    }

    /**
     * Edgeless safety cubes weigh 35; every other subtype weighs 45.
     */
    public float physicalMass() { return this instanceof EdgelessSafetyCubeEntity ? 35.0F : 45.0F; }

    /**
     * The frame axes are the rotated unit X, Y and Z vectors around the given center.
     */
    protected CubeOptics.Frame frame(net.minecraft.world.phys.Vec3 center, Quaternionf q) {
        org.joml.Vector3f right = q.transform(new org.joml.Vector3f(1.0F, 0.0F, 0.0F));
        org.joml.Vector3f up = q.transform(new org.joml.Vector3f(0.0F, 1.0F, 0.0F));
        org.joml.Vector3f forward = q.transform(new org.joml.Vector3f(0.0F, 0.0F, 1.0F));
        return new CubeOptics.Frame(center, vector(right), vector(up), vector(forward), physicalHalfSize());
    }

    /**
     * The entity position is the box bottom, so the center is lifted by the rotated half height.
     * That height is interpolated between the previous and current rotations, which keeps the
     * frame matched to the rendered box mid-turn.
     */
    public CubeOptics.Frame physicalFrame(float tickDelta) {
        float delta = Mth.clamp(tickDelta, 0.0F, 1.0F);
        double previousY = frame(net.minecraft.world.phys.Vec3.ZERO, previousRotation).halfExtents().y;
        double currentY = frame(net.minecraft.world.phys.Vec3.ZERO, rotation).halfExtents().y;
        double y = Mth.lerp(delta, previousY, currentY);
        return frame(getPosition(delta).add(0.0, y, 0.0), orientation(delta));
    }

    /**
     * The box is built from the rotated frame's half extents. It is centered horizontally on the
     * position, with its bottom at position.y and a height of twice the Y half extent.
     */
    protected AABB makeBoundingBox(net.minecraft.world.phys.Vec3 position) {
        net.minecraft.world.phys.Vec3 half = frame(net.minecraft.world.phys.Vec3.ZERO,
                rotation == null ? fromAngles(getYRot(), getXRot()) : rotation).halfExtents();
        return new AABB(position.x - half.x, position.y, position.z - half.z,
                position.x + half.x, position.y + half.y * 2.0, position.z + half.z);
    }

    /**
     * Yaw is wrapped and pitch clamped to ±90. Spin is cleared and the box is rebuilt to fit the
     * new pose.
     */
    public void orient(float yaw, float pitch) {
        yaw = Mth.wrapDegrees(yaw);
        pitch = Mth.clamp(pitch, -90.0F, 90.0F);
        applyOrientation(fromAngles(yaw, pitch), true);
        setYRot(yaw);
        setXRot(pitch);
        setAngularVelocity(net.minecraft.world.phys.Vec3.ZERO);
        setBoundingBox(makeBoundingBox());
    }

    /**
     * Positive pitch tilts forward downward: fromAngles(0, 90) maps +Z to (0, -1, 0), and
     * updateAngles reads that back as pitch 90.
     */
    private static Quaternionf fromAngles(float yaw, float pitch) {
        return new Quaternionf().rotationY((float) Math.toRadians(-yaw))
                .rotateX((float) Math.toRadians(pitch));
    }

    private static net.minecraft.world.phys.Vec3 vector(org.joml.Vector3fc value) {
        return new net.minecraft.world.phys.Vec3(value.x(), value.y(), value.z());
    }

    private static boolean finite(net.minecraft.world.phys.Vec3 value) {
        return value != null && Double.isFinite(value.x) && Double.isFinite(value.y) && Double.isFinite(value.z);
    }

    // Falls back to the identity rotation for missing, non-finite or degenerate input.
    private static Quaternionf normalized(Quaternionfc value) {
        return value == null || !value.isFinite() || !Float.isFinite(value.lengthSquared())
                || value.lengthSquared() <= 0.0000000001F ? new Quaternionf() : new Quaternionf(value).normalize();
    }

    /**
     * Derives yaw and pitch from where rotation sends +Z. For example, yaw 90 gives forward (-1,
     * 0, 0), and atan2(1, 0) returns 90. When forward is nearly vertical, yaw is undefined, so the
     * old yaw is kept.
     */
    private void updateAngles() {
        org.joml.Vector3f forward = rotation.transform(new org.joml.Vector3f(0.0F, 0.0F, 1.0F));
        if (forward.x * forward.x + forward.z * forward.z > 1.0E-10F)
            setYRot(Mth.wrapDegrees((float) Math.toDegrees(Math.atan2(-forward.x, forward.z))));
        setXRot((float) -Math.toDegrees(Math.asin(Mth.clamp(forward.y, -1.0F, 1.0F))));
    }

    /**
     * Normalizes the input and, on the server when asked, publishes the new rotation to clients.
     * Yaw and pitch are overwritten as a side effect.
     */
    private void applyOrientation(Quaternionfc value, boolean synchronize) {
        Quaternionf next = normalized(value);
        // Keep the new rotation in the same hemisphere as the current one so interpolation takes the short path.
        if (rotation.dot(next) < 0.0F) next.set(-next.x, -next.y, -next.z, -next.w);
        rotation.set(next);
        updateAngles();
        if (synchronize && !level().isClientSide()) entityData.set(ORIENTATION, new Quaternionf(rotation));
    }

    /**
     * Non-finite input becomes zero. Only the server writes the synced copy, narrowed to floats.
     */
    private void setAngularVelocity(net.minecraft.world.phys.Vec3 value) {
        angularVelocity = finite(value) ? value : net.minecraft.world.phys.Vec3.ZERO;
        if (!level().isClientSide()) entityData.set(ANGULAR_VELOCITY,
                new org.joml.Vector3f((float) angularVelocity.x, (float) angularVelocity.y, (float) angularVelocity.z));
    }

    /**
     * The position is the cube center; the entity is placed half a box height below it. A
     * non-finite position drops the whole update. Laser beams are invalidated only if the center
     * moved or the rotation changed by more than the tolerance. The absolute dot is used because q
     * and -q are the same rotation.
     */
    public void physicsPose(net.minecraft.world.phys.Vec3 position, Quaternionf value,
            net.minecraft.world.phys.Vec3 linear, net.minecraft.world.phys.Vec3 angular) {
        if (!finite(position)) return;
        boolean geometryChanged = getBoundingBox().getCenter().distanceToSqr(position) > 0.00000000000001
                || Math.abs(rotation.dot(normalized(value))) < 1.0F - 0.0000001F;
        applyOrientation(value, true);
        double cubeHeight = makeBoundingBox().maxY - makeBoundingBox().minY;
        setPos(position.add(0.0, -cubeHeight * 0.5, 0.0));
        setBoundingBox(makeBoundingBox());
        net.minecraft.world.phys.Vec3 nextDelta = finite(linear) ? linear : net.minecraft.world.phys.Vec3.ZERO;
        // Movement is flagged for sync only when the velocity really changed.
        needsSync |= getDeltaMovement().distanceToSqr(nextDelta) > 0.00000000000001;
        setDeltaMovement(nextDelta);
        setAngularVelocity(angular);
        if (geometryChanged && (JustifyApi.lasers() || JustifyApi.portals()))
            LaserBeamNetwork.invalidate(level());
    }

    /**
     * Maps each basis axis through the portal pair. JOML's Matrix3f constructor fills column by
     * column, so the images of X, Y and Z become the columns of the portal's rotation.
     */
    public void transformPortal(PortalFrame from, PortalFrame to) {
        net.minecraft.world.phys.Vec3 x = from.transformVector(to, new net.minecraft.world.phys.Vec3(1.0, 0.0, 0.0));
        net.minecraft.world.phys.Vec3 y = from.transformVector(to, new net.minecraft.world.phys.Vec3(0.0, 1.0, 0.0));
        net.minecraft.world.phys.Vec3 z = from.transformVector(to, new net.minecraft.world.phys.Vec3(0.0, 0.0, 1.0));
        org.joml.Matrix3f matrix = new org.joml.Matrix3f(
                (float) x.x, (float) x.y, (float) x.z,
                (float) y.x, (float) y.y, (float) y.z,
                (float) z.x, (float) z.y, (float) z.z);
        Quaternionf transform = new Quaternionf().setFromNormalized(matrix);
        // Previous and target rotations get the same premultiplication, so render interpolation
        // and client easing continue in the exit frame instead of swinging back.
        previousRotation.premul(transform).normalize();
        targetRotation.premul(transform).normalize();
        applyOrientation(new Quaternionf(rotation).premul(transform), true);
        setAngularVelocity(from.transformVector(to, angularVelocity));
        setBoundingBox(makeBoundingBox());
        // The epoch bump tells clients to snap to the new orientation.
        if (!level().isClientSide()) entityData.set(ORIENTATION_EPOCH, entityData.get(ORIENTATION_EPOCH) + 1);
    }

    /**
     * Only clients react here. The rotation != null guard covers sync callbacks that arrive during
     * construction.
     */
    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> data) {
        super.onSyncedDataUpdated(data);
        if (level().isClientSide() && rotation != null) {
            if (ORIENTATION.equals(data)) {
                targetRotation.set(normalized(entityData.get(ORIENTATION)));
                // Flips the target into the current hemisphere so the slerp takes the short arc.
                if (rotation.dot(targetRotation) < 0.0F)
                    targetRotation.set(-targetRotation.x, -targetRotation.y, -targetRotation.z, -targetRotation.w);
                // The first sync, or a sync on the first ticks, snaps directly so a new cube does
                // not visibly spin in from identity.
                if (!synchronizedRotation || tickCount <= 1) {
                    applyOrientation(targetRotation, false);
                    previousRotation.set(rotation);
                    setBoundingBox(makeBoundingBox());
                }
                synchronizedRotation = true;
                // A single step, so the next tick reaches the target fully (1/1).
                rotationSteps = 1;
            } else if (ANGULAR_VELOCITY.equals(data)) angularVelocity = vector(entityData.get(ANGULAR_VELOCITY));
            else if (ORIENTATION_EPOCH.equals(data)) {
                applyOrientation(entityData.get(ORIENTATION), false);
                previousRotation.set(rotation);
                targetRotation.set(rotation);
                rotationSteps = 0;
                synchronizedRotation = true;
                setBoundingBox(makeBoundingBox());
            }
        }
    }

    /**
     * previousRotation is captured before super.tick, so orientation(tickDelta) blends last tick's
     * pose with this tick's pose.
     */
    @Override
    public void tick() {
        previousRotation.set(rotation);
        super.tick();
        if (level().isClientSide()) {
            if (rotationSteps > 0) {
                applyOrientation(new Quaternionf(rotation).slerp(targetRotation, 1.0F / rotationSteps), false);
                rotationSteps--;
                setBoundingBox(makeBoundingBox());
            }
            if (interpolationSteps > 0) {
                net.minecraft.world.phys.Vec3 next = position().lerp(interpolationTarget, 1.0 / interpolationSteps);
                // Only before any rotation sync does the cube ease yaw and pitch from the vanilla
                // interpolation values; afterwards the synced quaternion wins.
                if (!synchronizedRotation) applyOrientation(fromAngles(getYRot()
                        + Mth.wrapDegrees(targetYaw - getYRot()) / interpolationSteps,
                        getXRot() + (targetPitch - getXRot()) / interpolationSteps), false);
                setPos(next);
                interpolationSteps--;
            }
            return;
        }
        // Observing temporal cubes can remove this entity, so the removal check below must come
        // after it.
        TemporalCubes.observe(this);
        if (isRemoved()) return;
        groundedBeforeTick = onGround();
        verticalSpeedBeforeTick = getDeltaMovement().y;
        // While PortalCarry holds the cube, holder-driven carrying is skipped, but the cube is
        // still tracked in the rigid-body world.
        if (PortalCarry.isHeld(this)) {
            setAngularVelocity(net.minecraft.world.phys.Vec3.ZERO);
            checkInsideBlocks();
            RigidBodyWorld.track(this);
            return;
        }

        Player holder = holder();
        // A holder who died, became a spectator or went out of reach makes the cube release
        // itself.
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

    /**
     * Plays the landing sound only when the cube was airborne before the tick, is now grounded,
     * and was falling faster than 0.15 per tick.
     */
    public void physicsTickEnd() {
        if (isRemoved()) return;
        checkInsideBlocks();
        GelMotion.finish(this);
        if (!groundedBeforeTick && onGround() && verticalSpeedBeforeTick < -0.15)
            playSound(SoundEvents.NETHERITE_BLOCK_FALL, 0.45F, 0.8F);
    }

    private void carry(Player player) {
        setAngularVelocity(net.minecraft.world.phys.Vec3.ZERO);
        faceHolder(player);
        PortalCarryMotion.move(this, player, 1.8, 0.15);
        fallDistance = 0.0;
        needsSync = true;
    }

    /**
     * In the same space, the holder's own angles are used. Otherwise the angles come from the
     * direction PortalCarryMotion reports, with the same yaw/pitch convention as updateAngles.
     */
    public void faceHolder(Player player) {
        net.minecraft.world.phys.Vec3 dir = PortalCarryMotion.direction(this, player, player.getViewVector(1.0F));
        boolean sameSpace = PortalCarryMotion.sameSpace(this, player);
        float yaw = sameSpace ? player.getYRot() : (float) Math.toDegrees(Math.atan2(-dir.x, dir.z));
        float pitch = sameSpace ? player.getXRot() : (float) -Math.toDegrees(Math.asin(
                Mth.clamp(dir.y, -1.0, 1.0)));
        Quaternionf desired = heldOrientation(yaw, pitch);
        // Angle between the two rotations, 2·acos(|dot|); the absolute value treats q and -q
        // alike.
        double delta = 2.0 * Math.acos(Mth.clamp(Math.abs(rotation.dot(desired)), 0.0F, 1.0F));
        // Turn in steps of at most 5 degrees, stopping at the first blocked step.
        int steps = Math.max(1, (int) Math.ceil(Math.toDegrees(delta) / 5.0));
        // Each pass slerps 1/(steps-i) of what remains. For a 23° turn: ceil(4.6) = 5 steps, at
        // fractions 1/5, 1/4, 1/3, 1/2 and 1, each about 4.6°. A collision keeps the last pose
        // that fit.
        for (int i = 0; i < steps && !PortalCarryMotion.aligning(this); i++) {
            float remaining = 1.0F / (steps - i);
            if (!tryRotate(new Quaternionf(rotation).slerp(desired, remaining), true)) break;
        }
    }

    /**
     * Subclasses can override this to change the pose the cube is turned to while carried.
     */
    protected Quaternionf heldOrientation(float yaw, float pitch) {
        return fromAngles(yaw, pitch);
    }

    protected boolean tryRotate(float yaw, float pitch, boolean preserveCenter) {
        return tryRotate(fromAngles(yaw, pitch), preserveCenter);
    }

    /**
     * Applies the rotation and rebuilds the box. If the box then collides, rotation, spin and
     * position are all restored and false is returned. With preserveCenter, the bottom is moved so
     * that the old center stays put even though the rotated box height changed.
     */
    private boolean tryRotate(Quaternionf desired, boolean preserveCenter) {
        Quaternionf oldRotation = new Quaternionf(rotation);
        net.minecraft.world.phys.Vec3 oldAngular = angularVelocity;
        net.minecraft.world.phys.Vec3 oldPos = position();
        net.minecraft.world.phys.Vec3 oldCenter = physicalFrame(1.0F).center();
        applyOrientation(desired, true);
        setAngularVelocity(net.minecraft.world.phys.Vec3.ZERO);
        setBoundingBox(makeBoundingBox());
        if (preserveCenter) {
            double cubeHeight = getBoundingBox().maxY - getBoundingBox().minY;
            setPos(oldCenter.add(0.0, -cubeHeight * 0.5, 0.0));
        }
        if (!level().noCollision(this, getBoundingBox())) {
            applyOrientation(oldRotation, true);
            setAngularVelocity(oldAngular);
            setPos(oldPos);
            setBoundingBox(makeBoundingBox());
            return false;
        }
        needsSync = true;
        if (JustifyApi.lasers() || JustifyApi.portals()) LaserBeamNetwork.invalidate(level());
        return true;
    }

    /**
     * Nothing happens when the cube's box fits both the entry aperture and the exit box. Otherwise
     * one call moves each angle at most 5°, so repeated calls converge over several ticks, and a
     * blocked step changes nothing.
     */
    public void alignForPortal(PortalNetwork.Link link) {
        net.minecraft.world.phys.AABB exitBox = PortalAperture.exitBox(this, link, link.entry().center());
        net.minecraft.world.phys.AABB entryBox = getBoundingBox()
                .move(link.entry().center().subtract(getBoundingBox().getCenter()));
        if (PortalAperture.fits(entryBox, link.entry()) && PortalAperture.fits(exitBox, link.exit())) return;
        // Nudge yaw, pitch and roll by up to 5 degrees toward the nearest axis-aligned pose.
        float yaw = Math.round(getYRot() / 90.0F) * 90.0F;
        float pitch = Math.round(getXRot() / 90.0F) * 90.0F;
        Quaternionf base = fromAngles(getYRot(), getXRot());
        // base is inverted in place (the conjugate of a unit quaternion is its inverse), so roll
        // is the rotation left after yaw and pitch, read as an angle about Z.
        Quaternionf roll = base.conjugate().mul(rotation);
        float currentRoll = Mth.wrapDegrees((float) Math.toDegrees(2.0 * Math.atan2(roll.z, roll.w)));
        // Example: yaw 37 rounds to 0, so the step is clamped from -37 to -5, giving 32. A roll of
        // 12 likewise becomes 7.
        float nextYaw = getYRot() + Mth.clamp(Mth.wrapDegrees(yaw - getYRot()), -5.0F, 5.0F);
        float nextPitch = getXRot() + Mth.clamp(pitch - getXRot(), -5.0F, 5.0F);
        float nextRoll = currentRoll + Mth.clamp(-currentRoll, -5.0F, 5.0F);
        tryRotate(fromAngles(nextYaw, nextPitch).rotateZ((float) Math.toRadians(nextRoll)), true);
    }

    @Nullable
    public Player holder() {
        Entity entity = level().getEntity(entityData.get(HOLDER));
        return entity instanceof Player player ? player : null;
    }

    /**
     * Checks only the synced id, so a holder that has left the level still counts as holding until
     * release.
     */
    public boolean isHeld() { return entityData.get(HOLDER) != -1; }

    public void release() {
        if (isHeld()) PortalCarryMotion.forget(this);
        entityData.set(HOLDER, -1);
    }

    /**
     * On the server this toggles holding for the current holder and refuses others while the cube
     * is held. Sneaking turns the cube to the next quarter yaw. Otherwise the player picks it up
     * if within 5 blocks (25 squared) and not already carrying a cube. Every server path returns
     * CONSUME, even when nothing changed.
     */
    public InteractionResult interact(Player player, InteractionHand hand, net.minecraft.world.phys.Vec3 location) {
        if (player.isSpectator()) return InteractionResult.PASS;
        if (level().isClientSide()) return InteractionResult.SUCCESS;
        if (holder() == player) {
            release();
        } else if (isHeld()) {
            player.sendOverlayMessage(Component.translatable("message.justify_api.cube_occupied"));
        } else if (player.isShiftKeyDown()) {
            // Yaw 37 rounds to 0, so the target is 90; yaw 80 rounds to 90, so the target is 180.
            // Pitch resets to 0.
            tryRotate(Math.round(getYRot() / 90.0F) * 90.0F + 90.0F, 0.0F, false);
        } else if (!PortalCarryMotion.ownsCube(player) && distanceToSqr(player) <= 25.0) {
            entityData.set(HOLDER, player.getId());
            PortalCarryMotion.start(this, player);
            setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO);
            playSound(SoundEvents.NETHERITE_BLOCK_HIT, 0.4F, 1.25F);
        }
        return InteractionResult.CONSUME;
    }

    public InteractionResult interact(Player player, InteractionHand hand) {
        return interact(player, hand, net.minecraft.world.phys.Vec3.ZERO);
    }

    /**
     * Player hits count only when dealt directly, within 6 blocks (36 squared), and not against
     * someone else's held cube. A sneaking hit picks the cube up, and a normal hit kicks it.
     * Explosions drop the item. All other damage is ignored. Clients report true without acting.
     */
    @Override
    public boolean hurtCube(DamageSource source, float amount) {
        if (isRemoved() || isInvulnerableTo(source)) return false;
        if (level().isClientSide()) return true;
        if (source.getEntity() instanceof Player attacker && !attacker.isSpectator()) {
            if (source.getDirectEntity() != attacker || distanceToSqr(attacker) > 36.0) return false;
            if (isHeld() && holder() != attacker) return false;
            if (attacker.isShiftKeyDown()) {
                if (ChamberInventory.blockPickup(attacker)) return false;
                // Creative players remove the cube without getting an item. If the inventory is
                // full, the item drops at the cube.
                if (!attacker.getAbilities().instabuild) {
                    ItemStack stack = asItemStack();
                    if (!attacker.getInventory().add(stack)) spawnAtLocation((ServerLevel) level(), stack);
                }
                discard();
            } else {
                kick(attacker);
            }
            return true;
        }
        if (source.is(DamageTypeTags.IS_EXPLOSION)) {
            spawnAtLocation((ServerLevel) level(), asItemStack());
            discard();
            return true;
        }
        return false;
    }

    /**
     * Vec3.normalize gives a zero vector for near-zero length, so kicking while looking straight
     * down only lifts the cube by 0.16. hurtMarked makes the new velocity reach clients.
     */
    public void kick(Player player) {
        release();
        net.minecraft.world.phys.Vec3 view = player.getViewVector(1.0F);
        net.minecraft.world.phys.Vec3 horizontal = new net.minecraft.world.phys.Vec3(view.x, 0.0, view.z).normalize();
        double speed = player.isSprinting() ? 0.65 : 0.38;
        setDeltaMovement(horizontal.scale(speed).add(0.0, 0.16, 0.0));
        hurtMarked = true;
        needsSync = true;
        playSound(SoundEvents.NETHERITE_BLOCK_HIT, 0.6F, 0.7F);
    }

    /**
     * Pushes from other entities are ignored.
     */
    public void push(Entity other) {}

    @Override
    public boolean canBeCollidedWith(Entity other) {
        return !isRemoved();
    }

    public boolean canCollideWith(Entity other) {
        return (other.canBeCollidedWith(this) || other.isPushable()) && !isPassengerOfSameVehicle(other);
    }

    @Override
    public boolean isPushable() {
        return !isRemoved();
    }

    @Override
    public boolean isPickable() {
        return !isRemoved();
    }

    /**
     * Ignores the suggested step count and always covers the gap within one client tick.
     */
    @Override
    protected void interpolate(double x, double y, double z, float yaw, float pitch, int steps) {
        interpolationTarget = new net.minecraft.world.phys.Vec3(x, y, z);
        targetYaw = yaw;
        targetPitch = pitch;
        interpolationSteps = 1;
    }

    /**
     * Resets targets to the current pose so a pending interpolation cannot drag the cube back.
     */
    @Override
    protected void cancelCubeInterpolation() {
        interpolationSteps = 0;
        interpolationTarget = position();
        targetYaw = getYRot();
        targetPitch = getXRot();
    }

    public abstract ItemStack asItemStack();

    public ItemStack getPickResult() {
        return asItemStack();
    }

    /**
     * Holders are not saved, so a loaded cube always starts released.
     */
    @Override
    protected void readAdditionalSaveData(CompoundTag nbt) {
        temporalOriginal = nbt.read("TemporalOriginal", net.minecraft.core.UUIDUtil.CODEC).orElse(null);
        temporalIndependent = nbt.getBooleanOr("TemporalIndependent", false);
        release();
        // Yaw and pitch are saved here because applyOrientation rewrites them; they are restored
        // afterwards.
        float yaw = getYRot();
        float pitch = getXRot();
        // PhysicsRotation keys take priority. Edgeless safety cubes also accept a Roll quaternion,
        // and without either the pose is rebuilt from yaw and pitch. Missing or degenerate
        // components end as identity through normalized.
        String prefix = nbt.contains("PhysicsRotationW") ? "PhysicsRotation"
                : this instanceof EdgelessSafetyCubeEntity && nbt.contains("RollW") ? "Roll" : null;
        Quaternionf stored = prefix == null ? fromAngles(getYRot(), getXRot()) : new Quaternionf(
                nbt.getFloatOr(prefix + "X", 0.0F), nbt.getFloatOr(prefix + "Y", 0.0F),
                nbt.getFloatOr(prefix + "Z", 0.0F), nbt.getFloatOr(prefix + "W", 0.0F));
        applyOrientation(stored, true);
        setYRot(yaw);
        setXRot(pitch);
        previousRotation.set(rotation);
        targetRotation.set(rotation);
        // Previous and target are synced to the loaded pose and steps cleared, so a freshly loaded
        // cube neither interpolates nor spins.
        rotationSteps = 0;
        setAngularVelocity(new net.minecraft.world.phys.Vec3(
                nbt.getDoubleOr("PhysicsAngularX", 0.0), nbt.getDoubleOr("PhysicsAngularY", 0.0),
                nbt.getDoubleOr("PhysicsAngularZ", 0.0)));
        setBoundingBox(makeBoundingBox());
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag nbt) {
        // Optional fields are written only when set, matching the null/false defaults on read.
        if (temporalOriginal != null) nbt.store("TemporalOriginal", net.minecraft.core.UUIDUtil.CODEC, temporalOriginal);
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
     * The holder link and physics tracking are cleared before the base removal runs.
     */
    @Override
    public void remove(Entity.RemovalReason reason) {
        TemporalCubes.removed(this, reason);
        release();
        RigidBodyWorld.forget(this);
        super.remove(reason);
    }
}
