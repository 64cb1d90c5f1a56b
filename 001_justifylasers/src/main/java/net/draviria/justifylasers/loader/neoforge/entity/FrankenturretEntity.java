/*
 * A hopping turret run by a server-side state machine over Motion. MOTION, STARTED (the game time
 * the motion began) and GAIT are synced so clients can read them. Each server tick first checks
 * whether the turret rests, meaning it is carried or on a floor button: then it withdraws and
 * hides. When it stops resting it emerges for 26 ticks. It tips when its up axis leans too far and
 * is marked airborne when off the ground. Otherwise it hops on a random timer. The hop fields
 * count in tickCount and are not saved; loading resets the timer, and motion is not stored.
 */
package net.draviria.justifylasers.loader.neoforge.entity;

import net.draviria.justifylasers.loader.neoforge.block.FloorButtonBlock;
import net.draviria.justifylasers.loader.neoforge.button.FloorButtonContact;
import net.draviria.justifylasers.loader.neoforge.funnel.FunnelMotion;
import net.draviria.justifylasers.loader.neoforge.gel.GelMotion;
import net.draviria.justifylasers.loader.neoforge.physics.RigidBodyWorld;
import net.draviria.justifylasers.loader.neoforge.platform.CubeEntity;
import net.draviria.justifylasers.loader.neoforge.platform.GameVersion;
import net.draviria.justifylasers.loader.neoforge.portal.PortalCarry;
import net.draviria.justifylasers.loader.neoforge.registry.ModPortals;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** A hopping turret: walks around, hides while carried or resting on a floor button, and tips over. */
public final class FrankenturretEntity extends PhysicalCubeEntity {

    /**
     * Synced by ordinal; motion() clamps any out-of-range value into the enum.
     */
    public enum Motion { WALK, WITHDRAW, HIDDEN, EMERGE, AIR, TIPPED, TRAPPED, CIRCLE }

    private static final EntityDataAccessor<Integer> MOTION = SynchedEntityData.defineId(
            FrankenturretEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Long> STARTED = SynchedEntityData.defineId(
            FrankenturretEntity.class, EntityDataSerializers.LONG);
    private static final EntityDataAccessor<Integer> GAIT = SynchedEntityData.defineId(
            FrankenturretEntity.class, EntityDataSerializers.INT);

    /**
     * tickCount at which the next hop may start.
     */
    private int nextHop = 20;
    /**
     * Starts at -100 so the first airborne check does not treat the turret as having just hopped.
     */
    private int lastHop = -100;
    private int nextSound = 60;
    /**
     * Position at the last hop, used to detect a turret stuck in place; null means there is no
     * earlier hop to compare.
     */
    private Vec3 lastHopPosition;

    public FrankenturretEntity(final EntityType<? extends FrankenturretEntity> type, final Level world) {
        super(type, world);
    }

    @Override
    protected void defineTrackedData(final CubeEntity.TrackedValues values) {
        super.defineTrackedData(values);
        values.add(MOTION, 0);
        values.add(STARTED, 0L);
        values.add(GAIT, 0);
    }

    @Override
    public Vec3 physicalHalfSize() {
        // Gives a physics box of 0.9 × 1.0 × 1.0 blocks.
        return new Vec3(0.45, 0.5, 0.5);
    }

    @Override
    public float physicalMass() {
        return 30.0F;
    }

    /** True while the turret is held, directly or through a portal carry. */
    public boolean carried() {
        return isHeld() || PortalCarry.isHeld(this);
    }

    public Motion motion() {
        // Example: a value of 9 clamps to 7, which is CIRCLE.
        final int ordinal = Mth.clamp(entityData.get(MOTION), 0, Motion.values().length - 1);
        return Motion.values()[ordinal];
    }

    public long motionStarted() {
        return entityData.get(STARTED);
    }

    public int gait() {
        return entityData.get(GAIT);
    }

    private void motion(final Motion next) {
        // Setting the current motion again is a no-op, so STARTED keeps the original start time
        // that the timed steps measure from.
        if (motion() == next) return;
        entityData.set(MOTION, next.ordinal());
        entityData.set(STARTED, level().getGameTime());
        if (next == Motion.WITHDRAW && ModPortals.CHAMBER_SOUNDS[5] != null)
            playSound(ModPortals.CHAMBER_SOUNDS[5], 0.45F, 1.0F);
    }

    /** Whether the turret touches the contact surface of a floor button below it. */
    public boolean onButton() {
        final AABB box = getBoundingBox();
        final Level world = level();
        // Scans every block from 0.8 below the box's bottom to 0.02 above it, across the box's
        // horizontal extent.
        for (final BlockPos pos : BlockPos.betweenClosed(
                BlockPos.containing(box.minX, box.minY - 0.8, box.minZ),
                BlockPos.containing(box.maxX, box.minY + 0.02, box.maxZ))) {
            final BlockState state = world.getBlockState(pos);
            if (!(state.getBlock() instanceof FloorButtonBlock)) continue;
            final int mode = state.getValue(FloorButtonBlock.VARIANT);
            final int size = state.getValue(FloorButtonBlock.SIZE);
            // Buttons whose VARIANT is 2 are skipped.
            if (mode == 2) continue;
            // The contact is measured at the button's origin, over its whole footprint.
            final BlockPos root = FloorButtonBlock.origin(pos, state);
            final AABB bounds = FloorButtonBlock.footprint(root, state.getValue(FloorButtonBlock.FACING), size);
            // Uses the center of the footprint at the root's height, with a reach of size / 2.0.
            final Vec3 center = new Vec3(
                    (bounds.minX + bounds.maxX) / 2.0, root.getY(), (bounds.minZ + bounds.maxZ) / 2.0);
            if (FloorButtonContact.touches(
                    this, center, mode,
                    FloorButtonBlock.surface(mode, state.getValue(FloorButtonBlock.PRESSED), size),
                    size / 2.0))
                return true;
        }
        return false;
    }

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide() || isRemoved()) return;
        final boolean resting = carried() || onButton();
        final long elapsed = level().getGameTime() - motionStarted();
        if (resting) {
            // WITHDRAW lasts 8 ticks of game time and then becomes HIDDEN.
            if (motion() != Motion.WITHDRAW && motion() != Motion.HIDDEN) motion(Motion.WITHDRAW);
            else if (motion() == Motion.WITHDRAW && elapsed >= 8) motion(Motion.HIDDEN);
            // Pushes the next hop 30 ticks out and forgets the last hop, so a turret that was just
            // released is not counted as stuck.
            nextHop = tickCount + 30;
            lastHopPosition = null;
            return;
        }
        // Leaving the resting state, the turret emerges first and only walks once that has played out.
        if (motion() == Motion.HIDDEN || motion() == Motion.WITHDRAW) {
            motion(Motion.EMERGE);
            // The hop timer is set to 27 ticks, just past the 26-tick emerge wait below.
            nextHop = tickCount + 27;
        }
        if (motion() == Motion.EMERGE && level().getGameTime() - motionStarted() < 26) return;
        // An up-axis y below 0.55 means a tilt of more than about 57°; the turret stays TIPPED
        // until it is upright and grounded, when the final branch sets WALK.
        if (physicalFrame(1.0F).up().y < 0.55) {
            motion(Motion.TIPPED);
            nextHop = tickCount + 25;
            return;
        }
        if (!onGround()) {
            // Right after a hop the turret is not yet counted as airborne.
            if (tickCount - lastHop > 12) motion(Motion.AIR);
            return;
        }
        // While a funnel carries it or gel coating 1 covers it, the turret does not walk.
        if (FunnelMotion.supported(this)
                || GelMotion.coating(this) == 1) return;
        if (tickCount >= nextHop) {
            final RandomSource random = level().getRandom();
            // Counts as blocked when it has moved less than √0.025 ≈ 0.16 blocks since the last
            // hop.
            final boolean blocked = lastHopPosition != null
                    && position().distanceToSqr(lastHopPosition) < 0.025;
            // A blocked turret turns 100°, while a free one turns 45° one time in five; each turn
            // goes left or right at random.
            if (blocked || random.nextInt(5) == 0)
                tryRotate(getYRot() + (blocked ? 100 : 45) * (random.nextBoolean() ? 1 : -1), 0.0F, false);
            lastHopPosition = position();
            lastHop = tickCount;
            // The next hop comes 32 to 55 ticks later.
            nextHop = tickCount + 32 + random.nextInt(24);
            final Vec3 forward = physicalFrame(1.0F).forward();
            final Vec3 velocity = getDeltaMovement();
            // The impulse is added only when horizontal speed is under 0.13, so hops do not stack.
            // It gives 0.07 forward and 0.18 up, marks the motion for sync and wakes the rigid
            // body.
            if (velocity.horizontalDistance() < 0.13) {
                setDeltaMovement(velocity.add(forward.scale(0.07)).add(0.0, 0.18, 0.0));
                hurtMarked = true;
                needsSync = true;
                RigidBodyWorld.wake(this);
            }
            // Picks gait 0, 1 or 2 for this hop.
            entityData.set(GAIT, random.nextInt(3));
            // Trapped when the last hop made no progress; otherwise one hop in six circles and the rest walk.
            motion(blocked ? Motion.TRAPPED : random.nextInt(6) == 0 ? Motion.CIRCLE : Motion.WALK);
            if (ModPortals.CHAMBER_SOUNDS[6] != null)
                playSound(ModPortals.CHAMBER_SOUNDS[6], 0.25F, 1.0F);
            // The ambient sound plays at most once per 120 to 219 ticks.
            if (tickCount >= nextSound && ModPortals.CHAMBER_SOUNDS[4] != null) {
                playSound(ModPortals.CHAMBER_SOUNDS[4], 0.4F, 1.0F);
                nextSound = tickCount + 120 + random.nextInt(100);
            }
            return;
        }
        // A grounded turret between hops leaves AIR, EMERGE or TIPPED for WALK.
        if (motion() == Motion.AIR || motion() == Motion.EMERGE || motion() == Motion.TIPPED)
            motion(Motion.WALK);
    }

    @Override
    public ItemStack asItemStack() {
        final ItemStack stack = new ItemStack(ModPortals.FRANKENTURRET_ITEM);
        if (hasCustomName()) GameVersion.setCustomName(stack, getCustomName());
        return stack;
    }

    @Override
    protected void addAdditionalSaveData(final CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putInt("FrankenGait", gait());
    }

    @Override
    protected void readAdditionalSaveData(final CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // A saved gait is clamped to 0–2. Motion is not saved, and the hop timer restarts 30 ticks
        // after load.
        entityData.set(GAIT, Mth.clamp(tag.getIntOr("FrankenGait", 0), 0, 2));
        nextHop = tickCount + 30;
        lastHopPosition = null;
    }
}
