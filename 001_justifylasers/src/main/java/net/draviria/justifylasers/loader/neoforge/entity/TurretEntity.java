package net.draviria.justifylasers.loader.neoforge.entity;

import net.draviria.justifylasers.loader.neoforge.gel.GelMotion;
import net.draviria.justifylasers.loader.neoforge.platform.CubeEntity;
import net.draviria.justifylasers.loader.neoforge.platform.DropperStorage;
import net.draviria.justifylasers.loader.neoforge.platform.GameVersion;
import net.draviria.justifylasers.loader.neoforge.portal.PortalCarry;
import net.draviria.justifylasers.loader.neoforge.registry.ModPortals;
import net.draviria.justifylasers.loader.neoforge.turret.TurretAudio;
import net.draviria.justifylasers.loader.neoforge.turret.TurretChorus;
import net.draviria.justifylasers.loader.neoforge.turret.TurretRay;
import net.draviria.justifylasers.loader.neoforge.turret.TurretVoices;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * A turret that is also a physics cube. Each server tick, think() runs a mode state machine that
 * picks targets, aims and fires, and publishes the results through synced data. Both sides then
 * ease the opening and the aim toward those synced values, so clients render smooth motion without
 * running think().
 */
public final class TurretEntity extends PhysicalCubeEntity {
    /**
     * The mode is stored as its ordinal in MODE and saved as "TurretMode", so reordering these
     * constants changes the meaning of synced values and of saved ones.
     */
    public enum Mode {IDLE, DEPLOYING, TRACKING, SEARCHING, RETRACTING, HELD, TIPPED, DISABLED}
    /**
     * Remaining laser-burn ticks, 0 when not burning; while it is above 0, tick() runs
     * tickLaserBurn() instead of think().
     */
    private static final EntityDataAccessor<Integer> LASER_BURN =
            SynchedEntityData.defineId(TurretEntity.class, EntityDataSerializers.INT);
    /**
     * Ordinal of the current Mode, read back through mode(), which clamps it.
     */
    private static final EntityDataAccessor<Integer> MODE = SynchedEntityData.defineId(
            TurretEntity.class, EntityDataSerializers.INT);
    /**
     * Synced and saved as "Different"; when set, the turret never targets or fires and follows the
     * oracle voice path in think().
     */
    private static final EntityDataAccessor<Boolean> DIFFERENT = SynchedEntityData.defineId(
            TurretEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * Synced and saved as "Wife"; when set, the turret uses a larger box and is held at IDLE with
     * a neutral aim.
     */
    private static final EntityDataAccessor<Boolean> WIFE = SynchedEntityData.defineId(
            TurretEntity.class, EntityDataSerializers.BOOLEAN);
    /** Chorus leader serial and this turret's part in the chorus. */
    private static final EntityDataAccessor<Integer> CHORUS = SynchedEntityData.defineId(
            TurretEntity.class, EntityDataSerializers.INT);
    /**
     * Set only through chorus(), which keeps it in -1..3 and at -1 whenever there is no leader.
     */
    private static final EntityDataAccessor<Integer> CHORUS_PART = SynchedEntityData.defineId(
            TurretEntity.class, EntityDataSerializers.INT);
    /** Chorus member parts; never persisted or tracked. */
    public int[] chorusMembers = new int[0];
    private int nextOracleLine = 1;
    /**
     * Game time before which a queued line may not start; speak() sets it and loading resets it to
     * 0.
     */
    private long nextVoice;
    private boolean wasCarried;
    /** Whether a carried turret goes back to tipped when it is let go. */
    private boolean carriedTipped;
    /** Set once repulsion gel hits the turret; keeps it tipped. */
    private boolean repulsionDisabled;
    /**
     * Index of the line being spoken, or -1 for silence; VOICE_START holds the game time it began.
     */
    private static final EntityDataAccessor<Integer> VOICE = SynchedEntityData.defineId(
            TurretEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Long> VOICE_START = SynchedEntityData.defineId(
            TurretEntity.class, EntityDataSerializers.LONG);
    private static final EntityDataAccessor<Boolean> DEFECTIVE = SynchedEntityData.defineId(
            TurretEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * Aim angles in radians, relative to the cube, written by the server; the local aimYaw and
     * aimPitch fields ease toward them each tick.
     */
    private static final EntityDataAccessor<Float> AIM_YAW = SynchedEntityData.defineId(
            TurretEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> AIM_PITCH = SynchedEntityData.defineId(
            TurretEntity.class, EntityDataSerializers.FLOAT);
    /**
     * Shot counter incremented by fire(); tick() on either side compares it with observedShots to
     * restart shotTick, which drives the flash and shot age.
     */
    private static final EntityDataAccessor<Integer> SHOTS = SynchedEntityData.defineId(
            TurretEntity.class, EntityDataSerializers.INT);
    /**
     * Damage type used for every bullet fire() lands.
     */
    public static final ResourceKey<DamageType> BULLET = ResourceKey.create(
            Registries.DAMAGE_TYPE, GameVersion.id("justify_portal_gun", "turret_bullet"));
    /**
     * modeTicks counts ticks in the current mode and is reset by mode(Mode). shotTick starts at
     * -999 so flashing() is false until the first shot.
     */
    private int modeTicks, shotTick = -999, observedShots;
    /**
     * open runs from 0 (closed) to 1 (deployed); each previous* value is the tick-start copy used
     * for partial-tick interpolation.
     */
    private float open, previousOpen, aimYaw, previousAimYaw, aimPitch, previousAimPitch;
    private float health = 20;
    /**
     * Current target, refreshed every fourth tick and revalidated on every tick in think().
     */
    private TurretRay.Aim target;
    public TurretEntity(EntityType<? extends TurretEntity> type, Level world) {super(type, world);}
    /**
     * CHORUS, CHORUS_PART and VOICE default to -1, meaning no chorus and no line playing.
     */
    @Override protected void defineTrackedData(CubeEntity.TrackedValues values) {
        super.defineTrackedData(values);
        values.add(MODE, 0); values.add(LASER_BURN, 0); values.add(DEFECTIVE, false);
        values.add(DIFFERENT, false); values.add(WIFE, false); values.add(CHORUS, -1);
        values.add(CHORUS_PART, -1);
        values.add(AIM_YAW, 0f); values.add(AIM_PITCH, 0f); values.add(SHOTS, 0); values.add(VOICE, -1);
        values.add(VOICE_START, 0L);
    }
    @Override public Vec3 physicalHalfSize() {
        return wife() ? new Vec3(0.383, 0.60, 0.67) : new Vec3(0.34, 0.60, 0.44);
    }
    @Override public float physicalMass() {return 12f;}
    /**
     * Clamps the synced ordinal into range before indexing: with eight modes, 9 maps to DISABLED
     * and -1 maps to IDLE.
     */
    public Mode mode() {return Mode.values()[Mth.clamp(entityData.get(MODE), 0, Mode.values().length - 1)];}
    public boolean different() {return entityData.get(DIFFERENT);}
    public boolean wife() {return entityData.get(WIFE);}
    /**
     * Turning the flag on clears the different and defective flags and forces IDLE; turning it off
     * changes nothing else.
     */
    public void wife(boolean value) {
        entityData.set(WIFE, value);
        if (value) {different(false); defective(false); entityData.set(MODE, Mode.IDLE.ordinal());}
    }
    /**
     * Turning this on also clears the defective flag and any custom name.
     */
    public void different(boolean value) {
        entityData.set(DIFFERENT, value);
        if (value) {defective(false); setCustomName(null);}
    }
    /** Serial of this turret's chorus leader, or -1 when not in a chorus. */
    public int chorusLeader() {return entityData.get(CHORUS);}
    public int chorusPart() {return entityData.get(CHORUS_PART);}
    public void chorus(int leader) {chorus(leader, -1);}
    /**
     * A negative leader leaves the chorus and resets the part to -1. Otherwise the part is
     * clamped, so 7 becomes 3, and the turret's own line is cut off.
     */
    public void chorus(int leader, int part) {
        entityData.set(CHORUS, leader);
        entityData.set(CHORUS_PART, leader < 0 ? -1 : Mth.clamp(part, -1, 3));
        if (leader >= 0) entityData.set(VOICE, -1);
    }
    /**
     * The wife name takes precedence over the different name when both flags are set.
     */
    @Override protected Component getTypeName() {
        return wife() ? Component.translatable("item.justify_portal_gun.turret_wife")
                : different() ? Component.translatable("item.justify_portal_gun.different_turret")
                : super.getTypeName();
    }
    /**
     * Counts both a normal hold and a portal carry.
     */
    public boolean carried() {return isHeld() || PortalCarry.isHeld(this);}
    public int voice() {return entityData.get(VOICE);}
    public long voiceStarted() {return entityData.get(VOICE_START);}
    /** Next oracle line to speak; starts at 1 because line 0 is spoken on pickup. */
    public int oracleProgress() {return nextOracleLine;}
    /**
     * Unknown line numbers are ignored. The gap before the next line is the recording length plus
     * 90 ticks for the different turret or 12 ticks otherwise: a 40-tick line started at time 1000
     * blocks new lines until 1130 or 1052.
     */
    private void speak(int line) {
        TurretVoices.Line recording = TurretVoices.line(line);
        if (recording == null) return;
        long now = level().getGameTime();
        entityData.set(VOICE, line);
        entityData.set(VOICE_START, now);
        // The oracle pauses longer between lines than the defective turret.
        nextVoice = now + recording.ticks() + (different() ? 90 : 12);
    }

    /** Non-defective turrets play the cue sound. Defective turrets speak a line instead:
     * pickup and disable interrupt at once, other cues wait for the previous line to end. */
    private void voice(TurretAudio.Cue cue) {
        if (!defective()) {TurretAudio.play(this, cue, 0.65f); return;}
        boolean interrupt = cue == TurretAudio.Cue.PICKUP || cue == TurretAudio.Cue.DISABLED;
        // A non-interrupting cue that arrives while a line is still playing is dropped, not
        // queued.
        if (interrupt || level().getGameTime() >= nextVoice) speak(TurretVoices.defective(cue, level().getRandom()));
    }
    /**
     * The different turret always stores a null name, whatever the caller passes.
     */
    @Override public void setCustomName(Component name) {super.setCustomName(different() ? null : name);}
    public boolean defective() {return entityData.get(DEFECTIVE);}
    public void defective(boolean value) {entityData.set(DEFECTIVE, value);}
    public boolean disabled() {return mode() == Mode.DISABLED;}
    /**
     * These three interpolate between the previous and current tick values using the render
     * partial tick.
     */
    public float opening(float delta) {return Mth.lerp(delta, previousOpen, open);}
    public float aimYaw(float delta) {return Mth.lerp(delta, previousAimYaw, aimYaw);}
    public float aimPitch(float delta) {return Mth.lerp(delta, previousAimPitch, aimPitch);}
    /** Muzzle flash for the two ticks after a shot. */
    public boolean flashing() {return !different() && !defective() && tickCount - shotTick < 2;}
    /**
     * Ticks since the last shot, plus the partial tick.
     */
    public float shotAge(float delta) {return tickCount - shotTick + delta;}
    public int shots() {return entityData.get(SHOTS);}
    public Vec3 eye() {
        // Barrel tip, rotated by the current aim and placed in the cube's frame.
        Vector3f offset = new Vector3f(0f, 0f, 0.1875f).rotateX(aimPitch(1f)).rotateY(aimYaw(1f));
        return physicalFrame(1f).toWorld(new Vec3(offset.x, 0.24375 + offset.y, 0.0625 + offset.z));
    }
    /**
     * Rotates local forward (0,0,1) by pitch and then yaw, as eye() does, then by the cube's
     * orientation to get a world-space unit vector.
     */
    public Vec3 direction(float delta) {
        Vector3f dir = new Vector3f(0f, 0f, 1f).rotateX(aimPitch(delta)).rotateY(aimYaw(delta));
        orientation(delta).transform(dir);
        return new Vec3(dir.x, dir.y, dir.z).normalize();
    }
    /**
     * Name checks ignore case and are skipped for the different turret. "Dinnerbone" is checked
     * before "grum", and both take precedence over the defective skin.
     */
    public String skin() {
        return different() ? "turret"
                : hasCustomName() && getCustomName().getString().equalsIgnoreCase("Dinnerbone") ? "turret_ice"
                : hasCustomName() && getCustomName().getString().equalsIgnoreCase("grum") ? "grum"
                : defective() ? "turret_defective" : "turret";
    }
    /**
     * Tracking fires at most once every 3 ticks; tipped firing uses max(4, interval), which is 4.
     */
    public int shotInterval() {
        return 3;
    }
    /**
     * Recoil and bullet damage both follow skin(), so a name tag changes them, for example to 2
     * damage per shot for the grum skin.
     */
    public float recoilStrength() {return switch (skin()) {case "grum" -> 1f; case "turret_ice" -> 0.65f; default -> 0.35f;};}
    public float bulletDamage() {
        return switch (skin()) {case "grum" -> 2f; case "turret_ice" -> 1.25f; default -> 0.75f;};
    }
    /**
     * Does nothing when the mode is unchanged, so the timer and cue are not restarted. IDLE and
     * TRACKING have no cue, and the different turret plays none.
     */
    private void mode(Mode next) {
        if (mode() == next) return;
        entityData.set(MODE, next.ordinal()); modeTicks = 0;
        TurretAudio.Cue sound = switch (next) {
            case DEPLOYING -> TurretAudio.Cue.DEPLOY;
            case SEARCHING -> TurretAudio.Cue.SEARCH;
            case RETRACTING -> TurretAudio.Cue.RETRACT;
            case HELD -> TurretAudio.Cue.PICKUP;
            case TIPPED -> TurretAudio.Cue.TIPPED;
            case DISABLED -> TurretAudio.Cue.DISABLED;
            default -> null;
        };
        if (sound != null && !different()) voice(sound);
    }
    /** Shuts the turret down for good and marks it removed in the dropper ledger. */
    public void disable() {
        if (different() || wife()) return;
        target = null; health = 0f; mode(Mode.DISABLED);
        if (level() instanceof ServerLevel world) {
            DropperStorage ledger = DropperStorage.get(world);
            if (ledger.data.markRemoved(getUUID())) ledger.setDirty();
        }
    }
    /**
     * Only a normal, live turret that is not already tipped changes mode; this clears its target.
     */
    private void tipped() {
        if (!different() && !wife() && !disabled() && mode() != Mode.TIPPED) {
            target = null; mode(Mode.TIPPED);
        }
    }
    /**
     * Server side only, and only when GelMotion.coating reports 1. A carried turret is not tipped
     * yet; it is flagged so that letting it go lands it in TIPPED.
     */
    public void repulsionBounce() {
        if (different() || level().isClientSide() || GelMotion.coating(this) != 1) return;
        repulsionDisabled = true;
        if (carried()) {carriedTipped = true; return;}
        tipped();
    }
    @Override public void tick() {
        // Copied before super.tick() so the interpolation start matches this tick's starting
        // state.
        previousOpen = open; previousAimYaw = aimYaw; previousAimPitch = aimPitch;
        super.tick();
        if (isRemoved()) return;
        if (!level().isClientSide()) {
            if (laserBurnTicks() > 0) {
                tickLaserBurn();
                // tickLaserBurn() may discard the entity on its last tick.
                if (isRemoved()) return;
            } else think();
        }
        int shots = entityData.get(SHOTS);
        if (shots != observedShots) {observedShots = shots; shotTick = tickCount;}
        // Closes a little slower than it opens.
        float desired = different() ? 0f : switch (mode()) {case IDLE, RETRACTING, DISABLED -> 0f; default -> 1f;};
        // Each step is capped at +0.1 or -0.08, so opening fully takes about 10 ticks and closing
        // fully about 13.
        open = Mth.clamp(open + Mth.clamp(desired - open, -0.08f, 0.1f), 0f, 1f);
        // Closes 35% of the remaining gap each tick: a 1.0-radian gap shrinks to 0.65, then to
        // about 0.42.
        aimYaw += (entityData.get(AIM_YAW) - aimYaw) * 0.35f;
        aimPitch += (entityData.get(AIM_PITCH) - aimPitch) * 0.35f;
    }
    /**
     * Server-only state machine. The order of steps is wife, then voice upkeep, then the different
     * path, then disabled, then held, then tipped, then targeting.
     */
    private void think() {
        // The wife is decorative: it never targets, fires or speaks.
        if (wife()) {
            target = null; entityData.set(AIM_YAW, 0f); entityData.set(AIM_PITCH, 0f);
            entityData.set(VOICE, -1); entityData.set(MODE, Mode.IDLE.ordinal());
            return;
        }
        // The mode timer pauses while carried.
        if (!carried()) modeTicks++;
        // Clear the voice once the current line has finished.
        if (voice() >= 0 && level().getGameTime() >= voiceStarted() + TurretVoices.line(voice()).ticks() + 12L) {
            entityData.set(VOICE, -1);
        }
        // Read once so the held state stays the same through the rest of this tick.
        boolean held = carried();
        if (different()) {
            // The different turret never targets, tips, fires or deploys.
            target = null; entityData.set(AIM_YAW, 0f); entityData.set(AIM_PITCH, 0f); health = 20;
            carriedTipped = false; repulsionDisabled = false;
            if (mode() != Mode.IDLE) mode(Mode.IDLE);
            TurretChorus.tick(this);
            // Pickup speaks line 0, then the oracle lines follow in order while held.
            if (held && !wasCarried) speak(0);
            if (!held) entityData.set(VOICE, -1);
            wasCarried = held;
            // Chorus members never advance the oracle lines themselves.
            if (held && chorusLeader() < 0 && nextOracleLine < 11 && level().getGameTime() >= nextVoice) {
                speak(nextOracleLine++);
            }
            return;
        }
        if (disabled()) return;
        // Touching repulsion gel tips the turret.
        if (GelMotion.coating(this) == 1) repulsionDisabled = true;
        if (held) {
            // Recorded only on entering HELD, before the mode changes, so it captures whether the
            // turret was tipped or gel-coated when it was picked up.
            if (mode() != Mode.HELD) carriedTipped = mode() == Mode.TIPPED || repulsionDisabled;
            mode(Mode.HELD); target = null; entityData.set(AIM_YAW, 0f); entityData.set(AIM_PITCH, 0f); return;
        }
        // When released, the turret goes back to TIPPED if that was recorded, and otherwise starts
        // SEARCHING.
        if (mode() == Mode.HELD) {mode(carriedTipped ? Mode.TIPPED : Mode.SEARCHING); carriedTipped = false;}
        // Gel keeps the turret tipped for good. Otherwise it rights itself once it is on the
        // ground with its up axis at y >= 0.55.
        if (repulsionDisabled) tipped();
        else if (mode() == Mode.TIPPED && onGround() && physicalFrame(1f).up().y >= 0.55)
            mode(Mode.SEARCHING);
        if (mode() == Mode.TIPPED) {
            // After 60 uncarried ticks tipped, the turret shuts down permanently.
            if (modeTicks >= 60) {disable(); return;}
            // Erratic sweep with different sine and cosine rates, firing every fourth tick
            // whatever is in line.
            entityData.set(AIM_YAW, (float) Math.sin(tickCount * 0.8) * 0.9f);
            entityData.set(AIM_PITCH, (float) Math.cos(tickCount * 0.5) * 0.6f);
            if (tickCount % Math.max(4, shotInterval()) == 0) fire(direction(1f));
            return;
        }
        // An airborne turret drops its target and does nothing else.
        if (!onGround()) {target = null; return;}
        // Acquisition runs only on ticks where tickCount % 4 equals the entity id % 4, which
        // spreads the ray casts of many turrets across ticks.
        if (tickCount % 4 == getId() % 4) target = TurretRay.acquire(this);
        // Between acquisitions, a kept target that TurretRay.target no longer accepts is dropped.
        if (target != null && !TurretRay.target(target.target())) target = null;
        if (target != null) {
            if (mode() == Mode.IDLE || mode() == Mode.RETRACTING || mode() == Mode.SEARCHING) mode(Mode.DEPLOYING);
            // The conjugate orientation maps the world direction into the cube frame. A target
            // along local +x gives yaw atan2(1,0) = π/2 and pitch 0, which direction() turns back
            // into +x.
            Vector3f dir = orientation(1f).conjugate().transform(new Vector3f((float)target.direction().x,
                    (float)target.direction().y, (float)target.direction().z));
            entityData.set(AIM_YAW, (float)Math.atan2(dir.x, dir.z));
            // The clamp keeps asin from returning NaN when float rounding pushes y past ±1.
            entityData.set(AIM_PITCH, (float)-Math.asin(Mth.clamp(dir.y, -1f, 1f)));
            // Deploying lasts 12 ticks before tracking begins.
            if (mode() == Mode.DEPLOYING && modeTicks >= 12) mode(Mode.TRACKING);
            // Fires only when the eased barrel is within about 5.7 degrees (dot > 0.995) of the
            // target direction.
            if (mode() == Mode.TRACKING && tickCount % shotInterval() == 0 && direction(1f).dot(target.direction()) > 0.995)
                fire(direction(1f));
        } else {
            if (mode() == Mode.TRACKING || mode() == Mode.DEPLOYING) mode(Mode.SEARCHING);
            if (mode() == Mode.SEARCHING) {
                // With no target, it sweeps ±0.75 radians for 80 ticks, retracts for 15 ticks,
                // then goes idle.
                entityData.set(AIM_YAW, (float)Math.sin(modeTicks * 0.06) * 0.75f);
                entityData.set(AIM_PITCH, 0f);
                if (modeTicks >= 80) mode(Mode.RETRACTING);
            }
            if (mode() == Mode.RETRACTING) {
                entityData.set(AIM_YAW, 0f); entityData.set(AIM_PITCH, 0f);
                if (modeTicks >= 15) mode(Mode.IDLE);
            }
        }
    }
    /**
     * The counter rises even for a dry fire, which restarts shotTick. A live shot traces 32 blocks
     * from the barrel tip and damages the first entity hit, crediting this turret.
     */
    private void fire(Vec3 direction) {
        if (carried() || different() || wife() || disabled()) return;
        entityData.set(SHOTS, entityData.get(SHOTS) + 1);
        // Defective turrets only dry fire.
        if (defective()) {voice(TurretAudio.Cue.DRY_FIRE); return;}
        TurretAudio.play(this, TurretAudio.Cue.FIRE, 0.32f);
        TurretRay.Trace trace = TurretRay.trace(this, eye(), direction, 32.0);
        if (trace.hit() != null) trace.hit().hurt(new DamageSource(level().registryAccess()
                .lookupOrThrow(Registries.DAMAGE_TYPE).getOrThrow(BULLET), this), bulletDamage());
    }
    @Override public void physicsTickEnd() {
        super.physicsTickEnd();
        if (isRemoved() || isHeld() || PortalCarry.isHeld(this)) return;
        // Landing with its up axis below y = 0.55 (tilted about 57 degrees or more) tips the
        // turret; carried turrets are skipped.
        if (onGround() && physicalFrame(1f).up().y < 0.55) tipped();
    }
    @Override public InteractionResult interact(Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // The different turret can't be renamed.
        if (different() && stack.is(Items.NAME_TAG)) return InteractionResult.FAIL;
        Component name = GameVersion.customName(stack);
        // Only a name tag carrying a name works, and a spectator can't use one. The server applies
        // the name and takes one tag unless the player is in creative mode.
        if (stack.is(Items.NAME_TAG) && name != null && !player.isSpectator()) {
            if (!level().isClientSide()) {
                setCustomName(name);
                if (!player.getAbilities().instabuild) stack.shrink(1);
            }
            // The client reports SUCCESS and the server CONSUME.
            return level().isClientSide() ? InteractionResult.SUCCESS : InteractionResult.CONSUME;
        }
        return super.interact(player, hand);
    }
    public int laserBurnTicks() {return entityData.get(LASER_BURN);}
    /** Sets the turret burning for 60 ticks; it smokes, then explodes. */
    public void igniteLaser() {
        if (level().isClientSide() || isRemoved() || laserBurnTicks() > 0) return;
        entityData.set(LASER_BURN, 60); entityData.set(MODE, Mode.DISABLED.ordinal()); target = null;
        chorus(-1); entityData.set(VOICE, -1);
        igniteForSeconds(4f);
    }
    /**
     * Starting from 60, the first call leaves 59 and smoke puffs at 56, 52 and so on down to 0. On
     * the sixtieth call it explodes, marks the turret removed in the ledger and discards it.
     */
    private void tickLaserBurn() {
        int remaining = laserBurnTicks() - 1; entityData.set(LASER_BURN, remaining);
        igniteForSeconds(2f);
        if (!(level() instanceof ServerLevel world)) return;
        Vec3 center = physicalFrame(1f).center();
        if (remaining % 4 == 0) world.sendParticles(ParticleTypes.SMOKE, center.x, center.y + 0.35, center.z, 3, 0.16, 0.30, 0.16, 0.015);
        if (remaining > 0) return;
        world.sendParticles(ParticleTypes.EXPLOSION, center.x, center.y, center.z, 1, 0, 0, 0, 0);
        world.sendParticles(ParticleTypes.LARGE_SMOKE, center.x, center.y, center.z, 22, 0.35, 0.40, 0.35, 0.07);
        world.playSound(null, blockPosition(), BuiltInRegistries.SOUND_EVENT.getValue(GameVersion.id("minecraft", "entity.generic.explode")),
                SoundSource.BLOCKS, 0.8f, 1.15f);
        DropperStorage ledger = DropperStorage.get(world);
        if (ledger.data.markRemoved(getUUID())) ledger.setDirty();
        discard();
    }
    /**
     * Damage counts only when a player hits directly; projectiles and other causes are ignored.
     * The server then returns false, the client true.
     */
    @Override public boolean hurtCube(DamageSource source, float amount) {
        if (isInvulnerableTo(source) || isRemoved()) return false;
        // Only direct attacks by a player damage the turret.
        if (source.getDirectEntity() instanceof Player && source.getDirectEntity() == source.getEntity())
            return super.hurtCube(source, amount);
        return level().isClientSide();
    }
    @Override public void release() {
        if (different() && isHeld()) {wasCarried = false; entityData.set(VOICE, -1);}
        super.release();
    }
    /**
     * Restores from item data: oracle progress defaults to 1 and is clamped to 1..11, and the
     * disabled flag brings the turret back shut down.
     */
    public void restoreItem(ItemStack stack) {
        CompoundTag tag = GameVersion.itemData(stack);
        restoreBurn(tag);
        if (different()) {
            nextOracleLine = Mth.clamp(tag.contains("OracleNextLine") ? tag.getIntOr("OracleNextLine", 0) : 1, 1, 11);
            health = 20f; entityData.set(MODE, Mode.IDLE.ordinal());
        } else if (tag.getBooleanOr("TurretDisabled", false)) {
            health = 0f; entityData.set(MODE, Mode.DISABLED.ordinal());
        }
    }
    @Override public ItemStack asItemStack() {
        // The item kind follows the same precedence as the flags: wife, then different, then
        // defective.
        ItemStack item = new ItemStack(wife() ? ModPortals.TURRET_WIFE_ITEM
                : different() ? ModPortals.DIFFERENT_TURRET_ITEM
                : defective() ? ModPortals.DEFECTIVE_TURRET_ITEM : ModPortals.TURRET_ITEM);
        if (laserBurnTicks() > 0) {
            CompoundTag tag = GameVersion.itemData(item);
            tag.putInt("LaserBurn", laserBurnTicks());
            GameVersion.setItemData(item, tag);
        }
        if (disabled()) {
            CompoundTag tag = GameVersion.itemData(item);
            tag.putBoolean("TurretDisabled", true);
            GameVersion.setItemData(item, tag);
        }
        if (different()) {
            // The item keeps the oracle's progress.
            CompoundTag tag = GameVersion.itemData(item);
            tag.putInt("OracleNextLine", nextOracleLine);
            GameVersion.setItemData(item, tag);
        }
        if (hasCustomName()) GameVersion.setCustomName(item, getCustomName());
        return item;
    }
    @Override protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putInt("LaserBurn", laserBurnTicks());
        tag.putBoolean("Wife", wife());
        tag.putBoolean("Different", different());
        tag.putBoolean("Defective", defective());
        tag.putBoolean("Disabled", disabled());
        tag.putBoolean("RepulsionDisabled", repulsionDisabled);
        // The mode is saved as its ordinal, but readAdditionalSaveData restores only DISABLED or
        // TIPPED from it.
        tag.putFloat("TurretHealth", health); tag.putInt("TurretMode", mode().ordinal());
        tag.putInt("TurretTimer", modeTicks);
        if (different()) tag.putInt("OracleNextLine", nextOracleLine);
    }
    private void restoreBurn(CompoundTag tag) {
        // Clamped to 0..60 so a saved value can't lengthen the burn.
        entityData.set(LASER_BURN, Mth.clamp(tag.getIntOr("LaserBurn", 0), 0, 60));
        if (laserBurnTicks() > 0) igniteForSeconds(4f);
    }
    @Override protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        restoreBurn(tag);
        // Each setter clears other flags, so the calls go in this order; defective is kept only
        // when the different flag ends up off.
        wife(tag.getBooleanOr("Wife", false));
        different(tag.getBooleanOr("Different", false));
        defective(!different() && tag.getBooleanOr("Defective", false));
        health = tag.contains("TurretHealth") ? Mth.clamp(tag.getFloatOr("TurretHealth", 0f), 0f, 20f) : 20f;
        // The disabled flag takes precedence; a saved TIPPED stays TIPPED, and every other mode
        // restarts as IDLE.
        entityData.set(MODE, tag.getBooleanOr("Disabled", false) ? Mode.DISABLED.ordinal()
                : tag.getIntOr("TurretMode", 0) == Mode.TIPPED.ordinal() ? Mode.TIPPED.ordinal() : Mode.IDLE.ordinal());
        // Clamped to 0..60 so a restored tipped timer never passes the 60-tick shutdown limit.
        modeTicks = Mth.clamp(tag.getIntOr("TurretTimer", 0), 0, 60);
        if (different()) {entityData.set(MODE, Mode.IDLE.ordinal()); health = 20f;}
        // Chorus membership and carry state are not restored; they start fresh after loading.
        chorus(-1); carriedTipped = false; wasCarried = false;
        repulsionDisabled = !different() && tag.getBooleanOr("RepulsionDisabled", false);
        nextOracleLine = Mth.clamp(tag.contains("OracleNextLine") ? tag.getIntOr("OracleNextLine", 0) : 1, 1, 11);
        nextVoice = 0; entityData.set(VOICE, -1);
    }
}
