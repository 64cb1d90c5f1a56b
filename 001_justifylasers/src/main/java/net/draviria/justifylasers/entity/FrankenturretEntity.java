/*
 * Turret cube whose server tick drives a motion state, synced together with its start time and a
 * gait variant. Being held, carried through portals or resting on a floor button makes it
 * withdraw, then hide. Once free it emerges, waits, and then tips, flies or hops forward on
 * randomized timers with turns and sounds. Only the gait is saved; hop timers restart after
 * loading.
 */
package net.draviria.justifylasers.entity;

import net.draviria.justifylasers.platform.CubeEntity;
import net.draviria.justifylasers.platform.GameVersion;
import net.draviria.justifylasers.registry.ModPortals;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/** Hopping turret cube that withdraws while carried or resting on a floor button. */
public final class FrankenturretEntity extends PhysicalCubeEntity {
    /**
     * Synced by ordinal, so reordering the constants changes what clients read.
     */
    public enum Motion { WALK, WITHDRAW, HIDDEN, EMERGE, AIR, TIPPED, TRAPPED, CIRCLE }

    private static final EntityDataAccessor<Integer> MOTION = SynchedEntityData.defineId(
            FrankenturretEntity.class, EntityDataSerializers.INT);
    /**
     * Game time when the current motion began; phase durations are measured from it.
     */
    private static final EntityDataAccessor<Long> STARTED = SynchedEntityData.defineId(
            FrankenturretEntity.class, EntityDataSerializers.LONG);
    private static final EntityDataAccessor<Integer> GAIT = SynchedEntityData.defineId(
            FrankenturretEntity.class, EntityDataSerializers.INT);
    /**
     * These timers compare against tickCount; lastHop starts far back so the first airborne check
     * can switch to AIR.
     */
    private int nextHop = 20, lastHop = -100, nextSound = 60;
    private net.minecraft.world.phys.Vec3 lastHopPosition;

    public FrankenturretEntity(EntityType<? extends FrankenturretEntity> type, Level world) {
        super(type, world);
    }

    @Override
    protected void defineTrackedData(CubeEntity.TrackedValues values) {
        super.defineTrackedData(values);
        values.add(MOTION, 0);
        values.add(STARTED, 0L);
        values.add(GAIT, 0);
    }

    @Override
    public net.minecraft.world.phys.Vec3 physicalHalfSize() {
        return new net.minecraft.world.phys.Vec3(0.45, 0.50, 0.50);
    }

    @Override
    public float physicalMass() { return 30F; }

    public boolean carried() {
        return isHeld() || net.draviria.justifylasers.portal.PortalCarry.isHeld(this);
    }

    public Motion motion() {
        // Clamping maps an out-of-range synced value to the first or last motion instead of
        // throwing.
        return Motion.values()[Mth.clamp(entityData.get(MOTION), 0, Motion.values().length - 1)];
    }

    public long motionStarted() { return entityData.get(STARTED); }
    public int gait() { return entityData.get(GAIT); }

    private void motion(Motion next) {
        // Repeating the same motion keeps STARTED, so elapsed time counts from the first switch.
        if (motion() == next) return;
        entityData.set(MOTION, next.ordinal());
        entityData.set(STARTED, level().getGameTime());
        if (next == Motion.WITHDRAW && ModPortals.CHAMBER_SOUNDS[5] != null)
            playSound(ModPortals.CHAMBER_SOUNDS[5], 0.45F, 1F);
    }

    /** Whether this turret is in contact with a floor button it can press. */
    public boolean onButton() {
        net.minecraft.world.phys.AABB b = getBoundingBox();
        Level w = level();
        // Scans cells from 0.8 below the bottom of the box to just above it, across its whole
        // footprint.
        for (BlockPos p : BlockPos.betweenClosed(BlockPos.containing(b.minX, b.minY - .8, b.minZ),
                BlockPos.containing(b.maxX, b.minY + .02, b.maxZ))) {
            BlockState s = w.getBlockState(p);
            if (!(s.getBlock() instanceof net.draviria.justifylasers.block.FloorButtonBlock)) continue;
            int mode = s.getValue(net.draviria.justifylasers.block.FloorButtonBlock.VARIANT);
            int size = s.getValue(net.draviria.justifylasers.block.FloorButtonBlock.SIZE);
            // Variant 2 buttons are never pressed by a turret.
            if (mode == 2) continue;
            // The footprint built from the button's origin gives a center at the origin's height;
            // half the size is passed with the surface height to the contact test.
            BlockPos root = net.draviria.justifylasers.block.FloorButtonBlock.origin(p, s);
            AABB bounds = net.draviria.justifylasers.block.FloorButtonBlock.footprint(root,
                    s.getValue(net.draviria.justifylasers.block.FloorButtonBlock.FACING), size);
            net.minecraft.world.phys.Vec3 center = new net.minecraft.world.phys.Vec3(
                    (bounds.minX + bounds.maxX) / 2, root.getY(), (bounds.minZ + bounds.maxZ) / 2);
            if (net.draviria.justifylasers.button.FloorButtonContact.touches(this, center, mode,
                    net.draviria.justifylasers.block.FloorButtonBlock.surface(mode,
                            s.getValue(net.draviria.justifylasers.block.FloorButtonBlock.PRESSED), size),
                    size / 2D)) return true;
        }
        return false;
    }

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide() || isRemoved()) return;
        boolean resting = carried() || onButton();
        long elapsed = level().getGameTime() - motionStarted();
        // A resting turret enters WITHDRAW and turns HIDDEN once 8 ticks have passed in WITHDRAW.
        if (resting) {
            if (motion() == Motion.WITHDRAW || motion() == Motion.HIDDEN) {
                if (motion() == Motion.WITHDRAW && elapsed >= 8) motion(Motion.HIDDEN);
            } else motion(Motion.WITHDRAW);
            // Pushing nextHop 30 ticks out on every resting tick delays hopping after release.
            nextHop = tickCount + 30; lastHopPosition = null; return;
        }
        if (motion() == Motion.HIDDEN || motion() == Motion.WITHDRAW) {
            // Leaving rest starts EMERGE, which skips the rest of the tick for its first 26 ticks;
            // the first hop comes no sooner than 27 ticks later.
            motion(Motion.EMERGE); nextHop = tickCount + 27;
        }
        if (motion() == Motion.EMERGE && level().getGameTime() - motionStarted() < 26) return;
        // Counts as tipped once the up axis leans far from vertical.
        if (physicalFrame(1F).up().y < .55) { motion(Motion.TIPPED); nextHop = tickCount + 25; return; }
        // In the air it shows AIR only more than 12 ticks after a hop, so a hop's own jump keeps
        // its hop motion.
        if (!onGround()) { if (tickCount - lastHop > 12) motion(Motion.AIR); return; }
        // No hopping while a funnel supports it or gel coating 1 applies.
        if (net.draviria.justifylasers.funnel.FunnelMotion.supported(this)
            || net.draviria.justifylasers.gel.GelMotion.coating(this) == 1) return;
        if (tickCount < nextHop) {
            if (motion() == Motion.AIR || motion() == Motion.EMERGE || motion() == Motion.TIPPED)
                motion(Motion.WALK);
            return;
        }
        net.minecraft.util.RandomSource random = level().getRandom();
        // Counts as blocked when it moved less than about 0.16 blocks (squared distance 0.025)
        // since the last hop.
        boolean blocked = lastHopPosition != null && position().distanceToSqr(lastHopPosition) < 0.025D;
        // A blocked turret turns 100 degrees; otherwise there is a 1-in-5 chance of a 45-degree
        // turn. Either way the side is random.
        if (blocked || random.nextInt(5) == 0) tryRotate(getYRot() + (blocked ? 100 : 45)
                * (random.nextBoolean() ? 1 : -1), 0, false);
        lastHopPosition = position(); lastHop = tickCount;
        // The next hop comes 32 to 55 ticks later.
        nextHop = tickCount + 32 + random.nextInt(24);
        net.minecraft.world.phys.Vec3 forward = physicalFrame(1F).forward();
        net.minecraft.world.phys.Vec3 velocity = getDeltaMovement();
        // The impulse of 0.07 forward and 0.18 up is added only below 0.13 horizontal speed, so
        // hops don't stack; the entity is then flagged and woken so the rigid body moves.
        if (velocity.horizontalDistance() < 0.13D) {
            setDeltaMovement(velocity.add(forward.scale(0.07D)).add(0, 0.18D, 0));
            hurtMarked = true; needsSync = true;
            net.draviria.justifylasers.physics.RigidBodyWorld.wake(this);
        }
        entityData.set(GAIT, random.nextInt(3));
        // Blocked hops show TRAPPED; otherwise a 1-in-6 chance picks CIRCLE over WALK.
        motion(blocked ? Motion.TRAPPED : random.nextInt(6) == 0 ? Motion.CIRCLE : Motion.WALK);
        if (ModPortals.CHAMBER_SOUNDS[6] != null)
            playSound(ModPortals.CHAMBER_SOUNDS[6], 0.25F, 1F);
        // The ambient sound repeats at most every 120 to 219 ticks and is checked only on hop
        // ticks.
        if (tickCount >= nextSound && ModPortals.CHAMBER_SOUNDS[4] != null) {
            playSound(ModPortals.CHAMBER_SOUNDS[4], 0.4F, 1F);
            nextSound = tickCount + 120 + random.nextInt(100);
        }
    }

    @Override public ItemStack asItemStack() {
        ItemStack stack = new ItemStack(ModPortals.FRANKENTURRET_ITEM);
        if (hasCustomName()) GameVersion.setCustomName(stack, getCustomName());
        return stack;
    }

    @Override protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag); tag.putInt("FrankenGait", gait()); }
    @Override protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag); entityData.set(GAIT, Mth.clamp(
                tag.getIntOr("FrankenGait", 0), 0, 2));
        // The timers aren't saved, so loading restarts the hop wait and the blocked detection.
        nextHop = tickCount + 30; lastHopPosition = null; }
}
