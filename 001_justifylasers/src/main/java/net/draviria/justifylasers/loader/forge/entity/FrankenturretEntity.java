/*
 * A hopping turret built on the physical cube, driven on the server by a small animation state
 * machine whose state, start time and gait variant are synced to clients. Each tick it hides while
 * carried or standing on a floor button, emerges when freed, reports being tipped or airborne, and
 * otherwise hops forward at random intervals, turning randomly or hard when the last hop barely
 * moved it. Hops add an impulse, wake the rigid body, pick a gait and play chamber sounds. The
 * motion setter stamps the game time only on a real change, so the elapsed-time checks measure
 * from entering each state; the hop timers are not saved and are reset on load.
 */
package net.draviria.justifylasers.loader.forge.entity;

import net.draviria.justifylasers.loader.forge.block.FloorButtonBlock;
import net.draviria.justifylasers.loader.forge.button.FloorButtonContact;
import net.draviria.justifylasers.loader.forge.funnel.FunnelMotion;
import net.draviria.justifylasers.loader.forge.gel.GelMotion;
import net.draviria.justifylasers.loader.forge.physics.RigidBodyWorld;
import net.draviria.justifylasers.loader.forge.platform.CubeEntity;
import net.draviria.justifylasers.loader.forge.platform.GameVersion;
import net.draviria.justifylasers.loader.forge.portal.PortalCarry;
import net.draviria.justifylasers.loader.forge.registry.ModPortals;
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

public final class FrankenturretEntity extends PhysicalCubeEntity {
    /**
     * Animation states; the ordinal is what goes over the network in MOTION.
     */
    public enum Motion { WALK, WITHDRAW, HIDDEN, EMERGE, AIR, TIPPED, TRAPPED, CIRCLE }
    private static final EntityDataAccessor<Integer> MOTION = SynchedEntityData.defineId(
            FrankenturretEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Long> STARTED = SynchedEntityData.defineId(
            FrankenturretEntity.class, EntityDataSerializers.LONG);
    private static final EntityDataAccessor<Integer> GAIT = SynchedEntityData.defineId(
            FrankenturretEntity.class, EntityDataSerializers.INT);
    /**
     * Hop timers, all in this entity's tickCount: next hop due, tick of the last hop, next idle
     * sound due.
     */
    private int nextHop = 20, lastHop = -100, nextSound = 60;
    /**
     * Position at the last hop, used to detect being stuck; null after resting or loading so the
     * first hop is never judged trapped.
     */
    private Vec3 lastHopPosition;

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

    /**
     * Slightly narrower in x than in the other axes, and heavier than default at 30.
     */
    @Override public Vec3 physicalHalfSize() { return new Vec3(0.45, 0.5, 0.5); }
    @Override public float physicalMass() { return 30f; }
    public boolean carried() { return isHeld() || PortalCarry.isHeld(this); }
    /**
     * Clamps the synced ordinal so an out-of-range value maps to the first or last state instead
     * of throwing.
     */
    public Motion motion() { return Motion.values()[Mth.clamp(
            this.entityData.get(MOTION), 0, Motion.values().length - 1)]; }
    public long motionStarted() { return this.entityData.get(STARTED); }
    public int gait() { return this.entityData.get(GAIT); }
    /**
     * Setting the current state again changes nothing, so repeated calls never restart the state's
     * timer or replay the withdraw sound.
     */
    private void motion(Motion next) {
        if (motion() != next) {
            this.entityData.set(MOTION, next.ordinal());
            this.entityData.set(STARTED, level().getGameTime());
            if (next == Motion.WITHDRAW && ModPortals.CHAMBER_SOUNDS[5] != null)
                playSound(ModPortals.CHAMBER_SOUNDS[5], 0.45f, 1f);
        }
    }

    public boolean onButton() {
        AABB box = getBoundingBox(); Level world = level();
        // Scans blocks from 0.8 below the feet up to 0.02 above them across the footprint, so a
        // button just under the turret counts even before it sinks in.
        for (BlockPos pos : BlockPos.betweenClosed(
                BlockPos.containing(box.minX, box.minY - .8, box.minZ),
                BlockPos.containing(box.maxX, box.minY + .02, box.maxZ))) {
            BlockState state = world.getBlockState(pos);
            if (!(state.getBlock() instanceof FloorButtonBlock)) continue;
            int mode = state.getValue(FloorButtonBlock.VARIANT);
            int size = state.getValue(FloorButtonBlock.SIZE);
            // Buttons of variant 2 are ignored.
            if (mode == 2) continue;
            BlockPos root = FloorButtonBlock.origin(pos, state);
            AABB faces = FloorButtonBlock.footprint(root, state.getValue(FloorButtonBlock.FACING), size);
            // The contact test uses the centre of the button's full footprint at its root height,
            // not the scanned block.
            Vec3 center = new Vec3((faces.minX + faces.maxX) / 2, root.getY(), (faces.minZ + faces.maxZ) / 2);
            if (FloorButtonContact.touches(this, center, mode, FloorButtonBlock.surface(mode,
                    state.getValue(FloorButtonBlock.PRESSED), size), size / 2d)) return true;
        }
        return false;
    }

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide || isRemoved()) return;
        // Resting means held by a player or a portal, or standing on a button.
        boolean resting = carried() || onButton();
        long elapsed = level().getGameTime() - motionStarted();
        if (resting) {
            // Withdraw lasts 8 game ticks and then becomes hidden; any other state starts
            // withdrawing.
            if (motion() == Motion.WITHDRAW || motion() == Motion.HIDDEN) {
                if (motion() == Motion.WITHDRAW && elapsed >= 8) motion(Motion.HIDDEN);
            } else motion(Motion.WITHDRAW);
            // Pushing the hop 30 ticks ahead keeps it from hopping the moment it is freed.
            this.nextHop = this.tickCount + 30;
            this.lastHopPosition = null; return;
        }
        if (motion() == Motion.HIDDEN || motion() == Motion.WITHDRAW) {
            // The hop is put 27 ticks out, just past the 26-tick emerge lock below, so it hops
            // right after emerging.
            motion(Motion.EMERGE); this.nextHop = this.tickCount + 27;
        }
        if (motion() == Motion.EMERGE && level().getGameTime() - motionStarted() < 26) return;
        // Tipped when the up axis has a y component below 0.55, i.e. leaning more than about 57
        // degrees from vertical.
        if (physicalFrame(1f).up().y < .55) {
            motion(Motion.TIPPED); this.nextHop = this.tickCount + 25; return;
        }
        if (!onGround()) {
            // The 12-tick grace after its own hop keeps a normal hop from switching to the
            // airborne state.
            if (this.tickCount - this.lastHop > 12) motion(Motion.AIR); return;
        }
        // No hopping while a funnel carries it or a gel coating of 1 is applied.
        if (FunnelMotion.supported(this) || GelMotion.coating(this) == 1) return;
        if (this.tickCount >= this.nextHop) {
            RandomSource random = level().random;
            // Trapped when the last hop moved it less than about 0.16 blocks (squared distance
            // 0.025).
            boolean trapped = this.lastHopPosition != null && position().distanceToSqr(this.lastHopPosition) < .025;
            // A trapped turret always turns 100 degrees; otherwise it turns 45 degrees one time in
            // five, to a random side.
            if (trapped || random.nextInt(5) == 0) tryRotate(getYRot()
                    + (trapped ? 100 : 45) * (random.nextBoolean() ? 1 : -1), 0, false);
            this.lastHopPosition = position(); this.lastHop = this.tickCount;
            // Next hop falls 32 to 55 ticks later.
            this.nextHop = this.tickCount + 32 + random.nextInt(24);
            Vec3 forward = physicalFrame(1f).forward(); Vec3 velocity = getDeltaMovement();
            // The impulse is skipped while it is still moving faster than 0.13 horizontally, so
            // hops cannot stack speed.
            if (velocity.horizontalDistance() < .13) {
                setDeltaMovement(velocity.add(forward.scale(.07)).add(0, .18, 0));
                // Marks the velocity for sync to clients and wakes the rigid body so the impulse
                // takes effect.
                this.hurtMarked = true; this.hasImpulse = true; RigidBodyWorld.wake(this);
            }
            this.entityData.set(GAIT, random.nextInt(3));
            // Trapped hops use the trapped state; otherwise one hop in six circles and the rest
            // walk.
            motion(trapped ? Motion.TRAPPED : random.nextInt(6) == 0 ? Motion.CIRCLE : Motion.WALK);
            if (ModPortals.CHAMBER_SOUNDS[6] != null) playSound(
                    ModPortals.CHAMBER_SOUNDS[6], .25f, 1f);
            // The idle sound plays at most once every 120 to 219 ticks, checked only on hop ticks.
            if (this.tickCount >= this.nextSound && ModPortals.CHAMBER_SOUNDS[4] != null) {
                playSound(ModPortals.CHAMBER_SOUNDS[4], .4f, 1f);
                this.nextSound = this.tickCount + 120 + random.nextInt(100);
            }
        } else if (motion() == Motion.AIR || motion() == Motion.EMERGE || motion() == Motion.TIPPED) {
            // Between hops, landing or recovering returns these states to walking; tipped stays
            // until the upright check above passes.
            motion(Motion.WALK);
        }
    }

    @Override
    public ItemStack asItemStack() {
        ItemStack stack = new ItemStack(ModPortals.FRANKENTURRET_ITEM);
        if (hasCustomName()) GameVersion.setCustomName(stack, getCustomName());
        return stack;
    }

    @Override protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag); tag.putInt("FrankenGait", gait());
    }
    @Override protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // Gait is clamped to the three variants; the hop timers and trap position are not saved,
        // so loading restarts them as after resting.
        this.entityData.set(GAIT, Mth.clamp(tag.getInt("FrankenGait"), 0, 2));
        this.nextHop = this.tickCount + 30; this.lastHopPosition = null;
    }
}
