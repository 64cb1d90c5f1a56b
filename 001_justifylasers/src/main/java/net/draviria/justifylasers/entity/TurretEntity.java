/*
 * Runs a turret on top of the physical cube: a server-side state machine in think() picks targets,
 * writes synced aim angles and a mode, and fires traces that damage what they hit. On both sides,
 * tick() eases the open amount and aim toward those synced values for rendering. Mode, aim, shot
 * count, voice line and burn state live in synced entity data so clients see them; modeTicks,
 * health and the carry flags are server-side fields. The wife, different and defective flags
 * override normal behaviour, and a laser burn replaces think() with a countdown to an explosion
 * and discard. State is written to save data and to the item stack from asItemStack, and is read
 * back by readAdditionalSaveData and restoreItem.
 */
package net.draviria.justifylasers.entity;

import net.draviria.justifylasers.gel.GelMotion;
import net.draviria.justifylasers.platform.CubeEntity;
import net.draviria.justifylasers.platform.DropperStorage;
import net.draviria.justifylasers.platform.GameVersion;
import net.draviria.justifylasers.portal.PortalCarry;
import net.draviria.justifylasers.registry.ModPortals;
import net.draviria.justifylasers.turret.TurretAudio;
import net.draviria.justifylasers.turret.TurretChorus;
import net.draviria.justifylasers.turret.TurretRay;
import net.draviria.justifylasers.turret.TurretVoices;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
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

/** The Turret: a physical cube that deploys, tracks targets and fires at them. Repulsion gel tips it
 *  over; a tipped turret sprays shots and then disables itself. */
public final class TurretEntity extends PhysicalCubeEntity {
    /**
     * Ordinals are stored in the synced MODE int and saved as TurretMode, so reordering the
     * constants changes what existing saved and synced values mean.
     */
    public enum Mode { IDLE, DEPLOYING, TRACKING, SEARCHING, RETRACTING, HELD, TIPPED, DISABLED }
    private static final EntityDataAccessor<Integer> LASER_BURN = SynchedEntityData.defineId(TurretEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> MODE = SynchedEntityData.defineId(TurretEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> DIFFERENT = SynchedEntityData.defineId(TurretEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> WIFE = SynchedEntityData.defineId(TurretEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Integer> CHORUS = SynchedEntityData.defineId(TurretEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> CHORUS_PART = SynchedEntityData.defineId(TurretEntity.class, EntityDataSerializers.INT);
    public int[] chorusMembers = new int[0];
    private int nextOracleLine = 1;
    /**
     * Game time before which a defective turret's non-priority cue, or the next numbered line, is
     * not spoken.
     */
    private long nextVoice;
    private boolean wasCarried;
    private boolean carriedTipped;
    /**
     * Set when the repulsion gel coating reads 1; think() then tips the turret on every tick, and
     * the flag is saved.
     */
    private boolean repulsionDisabled;
    private static final EntityDataAccessor<Integer> VOICE = SynchedEntityData.defineId(TurretEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Long> VOICE_START = SynchedEntityData.defineId(TurretEntity.class, EntityDataSerializers.LONG);
    private static final EntityDataAccessor<Boolean> DEFECTIVE = SynchedEntityData.defineId(TurretEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Float> AIM_YAW = SynchedEntityData.defineId(TurretEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> AIM_PITCH = SynchedEntityData.defineId(TurretEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Integer> SHOTS = SynchedEntityData.defineId(TurretEntity.class, EntityDataSerializers.INT);
    public static final ResourceKey<DamageType> BULLET = ResourceKey.create(Registries.DAMAGE_TYPE, GameVersion.id("justify_portal_gun", "turret_bullet"));
    private int modeTicks;
    /**
     * Starts far in the past so flashing() is false and shotAge() is large until a shot is
     * observed.
     */
    private int shotTick = -999;
    /**
     * Last SHOTS value seen; a change marks shotTick on both server and client.
     */
    private int observedShots;
    /**
     * Deployment amount from 0 (closed) to 1 (open); the previous-tick copies let the renderer
     * interpolate.
     */
    private float open;
    private float previousOpen;
    private float aimYaw;
    private float previousAimYaw;
    private float aimPitch;
    private float previousAimPitch;
    /**
     * Only set to 20 or 0 by state changes in this class, saved as TurretHealth and clamped to
     * 0..20 on load.
     */
    private float health = 20;
    /**
     * Server-side aim result, refreshed every fourth tick by TurretRay.acquire.
     */
    private TurretRay.Aim target;

    public TurretEntity(EntityType<? extends TurretEntity> type, Level world) { super(type, world); }
    @Override protected void defineTrackedData(CubeEntity.TrackedValues d) {
        // Chorus and chorus part default to -1 for no chorus, and voice to -1 for no line playing.
        super.defineTrackedData(d); d.add(MODE, 0); d.add(LASER_BURN, 0); d.add(DEFECTIVE, false); d.add(DIFFERENT, false); d.add(WIFE, false); d.add(CHORUS, -1); d.add(CHORUS_PART, -1); d.add(AIM_YAW, 0f); d.add(AIM_PITCH, 0f); d.add(SHOTS, 0); d.add(VOICE, -1); d.add(VOICE_START, 0L); }
    @Override public Vec3 physicalHalfSize() { return wife() ? new Vec3(0.383, 0.6, 0.67) : new Vec3(0.34, 0.6, 0.44); }
    @Override public float physicalMass() { return 12f; }
    /**
     * Clamps the synced ordinal, so an out-of-range value maps to the nearest valid mode instead
     * of throwing.
     */
    public Mode mode() { return Mode.values()[Mth.clamp(entityData.get(MODE), 0, Mode.values().length - 1)]; }
    public boolean different() { return entityData.get(DIFFERENT); }
    public boolean wife() { return entityData.get(WIFE); }
    /**
     * Enabling wife clears the other variant flags and forces IDLE directly, bypassing mode(Mode)
     * so no cue plays.
     */
    public void wife(boolean wife) {
        entityData.set(WIFE, wife);
        if (wife) { different(false); defective(false); entityData.set(MODE, Mode.IDLE.ordinal()); }
    }
    /**
     * Also drops the custom name; setCustomName then refuses any name while the flag stays set.
     */
    public void different(boolean value) { entityData.set(DIFFERENT, value); if (value) { defective(false); setCustomName(null); } }
    public int chorusLeader() { return entityData.get(CHORUS); }
    public int chorusPart() { return entityData.get(CHORUS_PART); }
    public void chorus(int leader) { chorus(leader, -1); }
    /**
     * Part is clamped to -1..3. Leaving a chorus (leader below 0) resets part to -1, and joining
     * one cuts off the current voice line.
     */
    public void chorus(int leader, int part) { entityData.set(CHORUS, leader); entityData.set(CHORUS_PART, leader < 0 ? -1 : Mth.clamp(part, -1, 3)); if (leader >= 0) entityData.set(VOICE, -1); }
    @Override protected Component getTypeName() { return wife() ? Component.translatable("item.justify_portal_gun.turret_wife") : different() ? Component.translatable("item.justify_portal_gun.different_turret") : super.getTypeName(); }
    public boolean carried() { return isHeld() || PortalCarry.isHeld(this); }
    public int voice() { return entityData.get(VOICE); }
    public long voiceStarted() { return entityData.get(VOICE_START); }
    public int oracleProgress() { return nextOracleLine; }
    /**
     * Unknown line numbers are ignored. The next voice waits for the line's length plus a gap of
     * 90 ticks for a different turret, or 12 otherwise. Example: a 40-tick line at time 1000 on a
     * different turret blocks speech until 1130.
     */
    private void speak(int line) { TurretVoices.Line voice = TurretVoices.line(line); if (voice == null) return; long now = level().getGameTime(); entityData.set(VOICE, line); entityData.set(VOICE_START, now); nextVoice = now + voice.ticks() + (different() ? 90 : 12); }
    /**
     * Normal turrets play the cue sound at 0.65 volume. Defective turrets speak a random line
     * instead: pickup and disabled cues interrupt at once, and others wait for nextVoice.
     */
    private void voice(TurretAudio.Cue cue) {
        if (!defective()) { TurretAudio.play(this, cue, 0.65f); return; }
        boolean priority = cue == TurretAudio.Cue.PICKUP || cue == TurretAudio.Cue.DISABLED;
        if (priority || level().getGameTime() >= nextVoice) speak(TurretVoices.defective(cue, level().getRandom()));
    }
    @Override public void setCustomName(Component name) { super.setCustomName(different() ? null : name); }
    public boolean defective() { return entityData.get(DEFECTIVE); }
    public void defective(boolean value) { entityData.set(DEFECTIVE, value); }
    public boolean disabled() { return mode() == Mode.DISABLED; }
    /**
     * These three interpolate between the previous and current tick values using the partial tick
     * delta.
     */
    public float opening(float delta) { return Mth.lerp(delta, previousOpen, open); }
    public float aimYaw(float delta) { return Mth.lerp(delta, previousAimYaw, aimYaw); }
    public float aimPitch(float delta) { return Mth.lerp(delta, previousAimPitch, aimPitch); }
    /** Only a normal turret flashes, for two ticks after a shot; different and defective turrets do not. */
    public boolean flashing() { return !different() && !defective() && tickCount - shotTick < 2; }
    /**
     * Ticks since the last observed shot plus the partial tick; the renderer can use it for shot
     * effects.
     */
    public float shotAge(float delta) { return tickCount - shotTick + delta; }
    public int shots() { return entityData.get(SHOTS); }
    /** Muzzle position in world space. */
    public Vec3 eye() { Vector3f eye = new Vector3f(0, 0, 0.1875f).rotateX(aimPitch(1)).rotateY(aimYaw(1)); return physicalFrame(1).toWorld(new Vec3(eye.x, 0.24375 + eye.y, 0.0625 + eye.z)); }
    /** World-space direction of the barrel. */
    public Vec3 direction(float delta) { Vector3f d = new Vector3f(0, 0, 1).rotateX(aimPitch(delta)).rotateY(aimYaw(delta)); orientation(delta).transform(d); return new Vec3(d.x, d.y, d.z).normalize(); }
    /**
     * Different turrets always use the base skin. Two specific custom names, matched
     * case-insensitively, take precedence over the defective skin.
     */
    public String skin() { return different() ? "turret" : hasCustomName() && getCustomName().getString().equalsIgnoreCase("Dinnerbone") ? "turret_ice" : hasCustomName() && getCustomName().getString().equalsIgnoreCase("grum") ? "grum" : defective() ? "turret_defective" : "turret"; }
    /**
     * A tracking turret fires on ticks divisible by 3; the tipped spray uses at least 4.
     */
    public int shotInterval() { return 3; }
    /**
     * Recoil and damage are keyed by skin. Example: at the default 0.75 damage, one shot every 3
     * ticks gives about 6.7 hits in 20 ticks, roughly 5 damage per second if every shot hits.
     */
    public float recoilStrength() { return switch (skin()) { case "grum" -> 1.0f; case "turret_ice" -> 0.65f; default -> 0.35f; }; }
    public float bulletDamage() { return switch (skin()) { case "grum" -> 2.0f; case "turret_ice" -> 1.25f; default -> 0.75f; }; }
    /**
     * Setting the current mode again does nothing, so modeTicks is not reset. Each real change
     * restarts modeTicks and plays a cue; IDLE and TRACKING have no cue, and different turrets
     * stay silent.
     */
    private void mode(Mode next) { if (mode() == next) return; entityData.set(MODE, next.ordinal()); modeTicks = 0; TurretAudio.Cue cue = switch (next) {case DEPLOYING -> TurretAudio.Cue.DEPLOY;case SEARCHING -> TurretAudio.Cue.SEARCH;case RETRACTING -> TurretAudio.Cue.RETRACT;case HELD -> TurretAudio.Cue.PICKUP; case TIPPED -> TurretAudio.Cue.TIPPED; case DISABLED -> TurretAudio.Cue.DISABLED;default -> null;}; if (cue != null && !different()) voice(cue); }
    /**
     * Ignored for the different and wife variants. The dropper ledger is marked dirty only when
     * markRemoved reports that it removed this UUID.
     */
    public void disable() { if (different() || wife()) return; target = null; health = 0; mode(Mode.DISABLED); if (level() instanceof net.minecraft.server.level.ServerLevel world) { var ledger = DropperStorage.get(world); if (ledger.data.markRemoved(getUUID())) ledger.setDirty(); } }
    /**
     * Repeat calls while already tipped return early, so the 60-tick spray timer keeps running
     * instead of restarting.
     */
    private void tipped() { if (different() || wife() || disabled() || mode() == Mode.TIPPED) return; target = null; mode(Mode.TIPPED); }
    /** Tips the turret when it bounces on repulsion gel, or marks it to tip once it is put down. */
    public void repulsionBounce() { if (different() || level().isClientSide()) return; if (GelMotion.coating(this) == 1) { repulsionDisabled = true; if (carried()) carriedTipped = true; else tipped(); } }
    /**
     * Previous values are saved before super.tick() so interpolation spans exactly one tick. On
     * the server, a burning turret runs only the burn countdown and never think().
     */
    @Override public void tick() {
        previousOpen = open; previousAimYaw = aimYaw; previousAimPitch = aimPitch; super.tick(); if (isRemoved()) return; if (!level().isClientSide()) { if (laserBurnTicks() > 0) { tickLaserBurn(); if (isRemoved()) return; } else think(); }
        int shots = entityData.get(SHOTS);
        // Clients learn of shots only through the synced counter, so each increment restarts the
        // local flash timer.
        if (shots != observedShots) { observedShots = shots; shotTick = tickCount; }
        float desired = different() ? 0 : switch (mode()) { case IDLE, RETRACTING, DISABLED -> 0; default -> 1; };
        // Opening rises at most 0.10 per tick and closing falls at most 0.08: from closed it is
        // fully open in 10 ticks, and from open it is closed in 13.
        open = Mth.clamp(open + Mth.clamp(desired - open, -0.08f, 0.10f), 0, 1);
        // The aim closes 35% of the remaining gap each tick; a 1.0 rad gap becomes 0.65 after one
        // tick and about 0.42 after two.
        aimYaw += (entityData.get(AIM_YAW) - aimYaw) * 0.35f; aimPitch += (entityData.get(AIM_PITCH) - aimPitch) * 0.35f;
    }
    private void think() {
        // The wife variant is forced back to a centred, silent IDLE state on every tick.
        if (wife()) { target = null; entityData.set(AIM_YAW, 0f); entityData.set(AIM_PITCH, 0f); entityData.set(VOICE, -1); entityData.set(MODE, Mode.IDLE.ordinal()); return; }
        // modeTicks pauses while the turret is carried. A voice line is cleared 12 ticks after it
        // ends.
        if (!carried()) modeTicks++; if (voice() >= 0 && level().getGameTime() >= voiceStarted() + TurretVoices.line(voice()).ticks() + 12) entityData.set(VOICE, -1);
        boolean carried = carried();
        if (different()) { target = null; entityData.set(AIM_YAW, 0f); entityData.set(AIM_PITCH, 0f); health = 20; carriedTipped = false; repulsionDisabled = false; if (mode() != Mode.IDLE) mode(Mode.IDLE); TurretChorus.tick(this); if (carried && !wasCarried) speak(0); if (!carried) entityData.set(VOICE, -1); wasCarried = carried; if (carried && chorusLeader() < 0 && nextOracleLine < 11 && level().getGameTime() >= nextVoice) speak(nextOracleLine++); return; }
        // A disabled turret stays inert until it is removed or restored from data.
        if (disabled()) return;
        if (GelMotion.coating(this) == 1) repulsionDisabled = true;
        // While the turret is carried it holds HELD with a centred aim, and no target or firing
        // logic runs.
        if (carried) {
            // Remember whether the turret was tipped, or hit by repulsion gel, when it was picked up.
            if (mode() != Mode.HELD) carriedTipped = mode() == Mode.TIPPED || repulsionDisabled;
            mode(Mode.HELD); target = null; entityData.set(AIM_YAW, 0f); entityData.set(AIM_PITCH, 0f); return; }
        // On being put down, the turret resumes the tipped countdown if it was tipped when picked
        // up; otherwise it starts searching.
        if (mode() == Mode.HELD) { mode(carriedTipped ? Mode.TIPPED : Mode.SEARCHING); carriedTipped = false; }
        // The gel flag keeps the turret tipped. Otherwise a tipped turret that lands with its up
        // vector at least 0.55 vertical recovers to SEARCHING.
        if (repulsionDisabled) tipped();
        else if (mode() == Mode.TIPPED && onGround() && physicalFrame(1).up().y >= 0.55) mode(Mode.SEARCHING);
        // A tipped turret sweeps its aim along sine curves and fires with no target on ticks
        // divisible by 4, about 15 shots, until 60 ticks pass and it disables itself.
        if (mode() == Mode.TIPPED) { if (modeTicks >= 60) { disable(); return; } entityData.set(AIM_YAW, (float) Math.sin(tickCount * 0.8) * 0.9f); entityData.set(AIM_PITCH, (float) Math.cos(tickCount * 0.5) * 0.6f); if (tickCount % Math.max(4, shotInterval()) == 0) fire(direction(1)); return; }
        // Only a grounded turret looks for targets.
        if (!onGround()) { target = null; return; }
        // Acquisition is staggered by entity id, so turrets spread their traces over four ticks.
        // Between refreshes, the held target is dropped once TurretRay.target no longer accepts
        // it.
        if (tickCount % 4 == getId() % 4) target = TurretRay.acquire(this);
        if (target != null && !TurretRay.target(target.target())) target = null;
        if (target != null) {
            // A target found while idle, retracting or searching starts a new deploy, which
            // restarts modeTicks.
            if (mode() == Mode.IDLE || mode() == Mode.RETRACTING || mode() == Mode.SEARCHING) mode(Mode.DEPLOYING);
            // The world-space target direction is rotated into the cube's frame by the inverse
            // orientation. Yaw comes from atan2(x, z) and pitch from -asin(y); for example, local
            // (1, 0, 0) gives yaw π/2 and pitch 0.
            Vector3f local = orientation(1).conjugate().transform(new Vector3f((float) target.direction().x, (float) target.direction().y, (float) target.direction().z));
            entityData.set(AIM_YAW, (float) Math.atan2(local.x, local.z)); entityData.set(AIM_PITCH, (float) -Math.asin(Mth.clamp(local.y, -1, 1)));
            // Deploying lasts 12 ticks before tracking, and so firing, can begin.
            if (mode() == Mode.DEPLOYING && modeTicks >= 12) mode(Mode.TRACKING);
            // The eased barrel must point within about 5.7 degrees of the target (dot product
            // above 0.995) before a shot is fired.
            if (mode() == Mode.TRACKING && tickCount % shotInterval() == 0 && direction(1).dot(target.direction()) > 0.995) fire(direction(1));
        } else {
            // After losing its target, the turret sweeps ±0.75 rad for 80 ticks, retracts for 15,
            // and then idles.
            if (mode() == Mode.TRACKING || mode() == Mode.DEPLOYING) mode(Mode.SEARCHING);
            if (mode() == Mode.SEARCHING) { entityData.set(AIM_YAW, (float) Math.sin(modeTicks * 0.06) * 0.75f); entityData.set(AIM_PITCH, 0f); if (modeTicks >= 80) mode(Mode.RETRACTING); }
            if (mode() == Mode.RETRACTING) { entityData.set(AIM_YAW, 0f); entityData.set(AIM_PITCH, 0f); if (modeTicks >= 15) mode(Mode.IDLE); }
        }
    }
    /**
     * The shot counter rises even for defective turrets so clients still see the shot; they then
     * only voice a dry fire. Normal shots trace up to 32 blocks from the muzzle and hurt the first
     * entity hit with the bullet damage type, credited to this turret.
     */
    private void fire(Vec3 direction) { if (carried() || different() || wife() || disabled()) return; entityData.set(SHOTS, entityData.get(SHOTS) + 1); if (defective()) { voice(TurretAudio.Cue.DRY_FIRE); return; } TurretAudio.play(this, TurretAudio.Cue.FIRE, 0.32f); TurretRay.Trace trace = TurretRay.trace(this, eye(), direction, 32); if (trace.hit() != null) { DamageSource source = new DamageSource(level().registryAccess().lookupOrThrow(Registries.DAMAGE_TYPE).getOrThrow(BULLET), this); trace.hit().hurt(source, bulletDamage()); } }
    /**
     * After each physics step, a free turret that is grounded and tilted so its up vector's y
     * drops below 0.55 (about 57 degrees from vertical) tips over.
     */
    @Override public void physicsTickEnd() { super.physicsTickEnd(); if (isRemoved() || isHeld() || PortalCarry.isHeld(this)) return; if (onGround() && physicalFrame(1).up().y < 0.55) tipped(); }
    /**
     * Different turrets refuse name tags. A named tag renames the turret on the server and is used
     * up unless the player can build instantly; the client reports SUCCESS and the server CONSUME.
     */
    @Override public InteractionResult interact(Player player, net.minecraft.world.InteractionHand hand) { ItemStack held = player.getItemInHand(hand); if (different() && held.is(Items.NAME_TAG)) return InteractionResult.FAIL; Component name = GameVersion.customName(held); if (held.is(Items.NAME_TAG) && name != null && !player.isSpectator()) { if (!level().isClientSide()) { setCustomName(name); if (!player.getAbilities().instabuild) held.shrink(1); } return level().isClientSide() ? InteractionResult.SUCCESS : InteractionResult.CONSUME; } return super.interact(player, hand); }
    public int laserBurnTicks() { return entityData.get(LASER_BURN); }
    /** Sets the turret burning after a laser hit; it is disabled at once and explodes when the burn runs out. */
    public void igniteLaser() { if (level().isClientSide() || isRemoved() || laserBurnTicks() > 0) return; entityData.set(LASER_BURN, 60); entityData.set(MODE, Mode.DISABLED.ordinal()); target = null; chorus(-1); entityData.set(VOICE, -1); igniteForSeconds(4); }
    /**
     * The burn starts at 60 ticks. Each tick it renews the fire and puts out smoke every fourth
     * tick; at zero it spawns explosion particles and sound, marks the ledger, and discards the
     * entity, after which tick() returns.
     */
    private void tickLaserBurn() { int remaining = laserBurnTicks() - 1; entityData.set(LASER_BURN, remaining); igniteForSeconds(2); if (!(level() instanceof net.minecraft.server.level.ServerLevel world)) return; Vec3 chassis = physicalFrame(1).center(); if (remaining % 4 == 0) world.sendParticles(ParticleTypes.SMOKE, chassis.x, chassis.y + 0.35, chassis.z, 3, 0.16, 0.30, 0.16, 0.015); if (remaining > 0) return; world.sendParticles(ParticleTypes.EXPLOSION, chassis.x, chassis.y, chassis.z, 1, 0, 0, 0, 0); world.sendParticles(ParticleTypes.LARGE_SMOKE, chassis.x, chassis.y, chassis.z, 22, 0.35, 0.40, 0.35, 0.07); world.playSound(null, blockPosition(), BuiltInRegistries.SOUND_EVENT.getValue(GameVersion.id("minecraft", "entity.generic.explode")), SoundSource.BLOCKS, 0.8f, 1.15f); var ledger = DropperStorage.get(world); if (ledger.data.markRemoved(getUUID())) ledger.setDirty(); discard(); }
    @Override public boolean hurtCube(DamageSource source, float amount) {
        // Only direct damage from a player reaches the cube; any other damage is ignored.
        if (isInvulnerableTo(source) || isRemoved()) return false;
        // The direct entity must also be the causing entity, so a projectile fired by a player
        // does not pass.
        if (source.getDirectEntity() instanceof Player && source.getDirectEntity() == source.getEntity()) return super.hurtCube(source, amount);
        // On the client, other damage reports true, while the server returns false.
        if (level().isClientSide()) return true;
        return false;
    }
    @Override public void release() { if (different() && isHeld()) { wasCarried = false; entityData.set(VOICE, -1); } super.release(); }
    /**
     * Applies data from the item used to place the turret: oracle progress (default 1, clamped to
     * 1..11) for different turrets, or the disabled flag for the rest.
     */
    public void restoreItem(ItemStack stack) { CompoundTag tag = GameVersion.itemData(stack); restoreBurn(tag); if (different()) { nextOracleLine = Mth.clamp(tag.contains("OracleNextLine") ? tag.getIntOr("OracleNextLine", 0) : 1, 1, 11); health = 20; entityData.set(MODE, Mode.IDLE.ordinal()); } else if (tag.getBooleanOr("TurretDisabled", false)) { health = 0; entityData.set(MODE, Mode.DISABLED.ordinal()); } }
    /**
     * The item type follows the precedence wife, then different, then defective, then normal; burn
     * time, disabled state, oracle progress and the custom name go into the stack.
     */
    @Override public ItemStack asItemStack() { ItemStack stack = new ItemStack(wife() ? ModPortals.TURRET_WIFE_ITEM : different() ? ModPortals.DIFFERENT_TURRET_ITEM : defective() ? ModPortals.DEFECTIVE_TURRET_ITEM : ModPortals.TURRET_ITEM); if (laserBurnTicks() > 0) { CompoundTag tag = GameVersion.itemData(stack); tag.putInt("LaserBurn", laserBurnTicks()); GameVersion.setItemData(stack, tag); } if (disabled()) { CompoundTag tag = GameVersion.itemData(stack); tag.putBoolean("TurretDisabled", true); GameVersion.setItemData(stack, tag); } if (different()) { CompoundTag tag = GameVersion.itemData(stack); tag.putInt("OracleNextLine", nextOracleLine); GameVersion.setItemData(stack, tag); } if (hasCustomName()) GameVersion.setCustomName(stack, getCustomName()); return stack; }
    @Override protected void addAdditionalSaveData(CompoundTag tag) { super.addAdditionalSaveData(tag); tag.putInt("LaserBurn", laserBurnTicks()); tag.putBoolean("Wife", wife()); tag.putBoolean("Different", different()); tag.putBoolean("Defective", defective()); tag.putBoolean("Disabled", disabled()); tag.putBoolean("RepulsionDisabled", repulsionDisabled); tag.putFloat("TurretHealth", health); tag.putInt("TurretMode", mode().ordinal()); tag.putInt("TurretTimer", modeTicks); if (different()) tag.putInt("OracleNextLine", nextOracleLine); }
    private void restoreBurn(CompoundTag tag) { entityData.set(LASER_BURN, Mth.clamp(tag.getIntOr("LaserBurn", 0), 0, 60)); if (laserBurnTicks() > 0) igniteForSeconds(4); }
    /**
     * Flags are read in order: wife first, then different, and defective only when not different.
     * Mode is restored only as DISABLED, TIPPED or IDLE, and modeTicks is clamped to 0..60, so a
     * tipped turret resumes its countdown.
     */
    @Override protected void readAdditionalSaveData(CompoundTag tag) { super.readAdditionalSaveData(tag); restoreBurn(tag); wife(tag.getBooleanOr("Wife", false)); different(tag.getBooleanOr("Different", false)); defective(!different() && tag.getBooleanOr("Defective", false)); health = tag.contains("TurretHealth") ? Mth.clamp(tag.getFloatOr("TurretHealth", 0), 0, 20) : 20; entityData.set(MODE, tag.getBooleanOr("Disabled", false) ? Mode.DISABLED.ordinal() : tag.getIntOr("TurretMode", 0) == Mode.TIPPED.ordinal() ? Mode.TIPPED.ordinal() : Mode.IDLE.ordinal()); modeTicks = Mth.clamp(tag.getIntOr("TurretTimer", 0), 0, 60); if (different()) { entityData.set(MODE, Mode.IDLE.ordinal()); health = 20; }
        // Chorus membership, carry state and voice playback do not survive loading.
        chorus(-1); carriedTipped = false; wasCarried = false;
        // Different turrets never keep the gel flag.
        repulsionDisabled = !different() && tag.getBooleanOr("RepulsionDisabled", false);
        // Resetting nextVoice lets the next line play as soon as the turret is carried.
        nextOracleLine = Mth.clamp(tag.contains("OracleNextLine") ? tag.getIntOr("OracleNextLine", 0) : 1, 1, 11); nextVoice = 0; entityData.set(VOICE, -1); }
}
