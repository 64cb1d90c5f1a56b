// Stand-in for Minecraft's net.minecraft.world.entity.LivingEntity: only the members the program calls.
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

/**
 * Keeps health as a plain field capped at a fixed 20, where the game uses synched data and the
 * max-health attribute, and runs a much simpler tick in which effects count down, tiny motion is
 * dropped, then steering, jumping and travel run.
 */
public abstract class LivingEntity extends Entity implements ItemOwner {
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private final Map<MobEffect, MobEffectInstance> effects = new HashMap<>();
    private float health = getMaxHealth();
    private boolean dead;
    private int noJumpDelay;
    public float xxa, yya, zza, yHeadRot, yHeadRotO, yBodyRot, yBodyRotO;
    public int deathTime;
    protected boolean jumping;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        health = input.getFloatOr("Health", getMaxHealth());
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        output.putFloat("Health", health);
    }

    // Health and damage

    public float getMaxHealth() { return 20.0F; }

    public float getHealth() { return health; }

    public void setHealth(float health) { this.health = Math.max(0.0F, Math.min(health, getMaxHealth())); }

    public boolean isDeadOrDying() { return health <= 0.0F; }

    @Override
    public boolean isAlive() { return !isRemoved() && !isDeadOrDying(); }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // Takes the full amount off health, with no armour, resistance or the invulnerability
        // ticks the game grants after a hit.
        if (isInvulnerableTo(source) || isDeadOrDying() || amount <= 0.0F) return false;
        setHealth(health - amount);
        hurtMarked = true;
        if (isDeadOrDying()) die(source);
        return true;
    }

    /**
     * Only marks death and zeroes health; the game's version also drops loot and experience.
     */
    public void die(DamageSource source) {
        if (isRemoved() || dead) return;
        dead = true;
        setHealth(0.0F);
    }

    @Override
    protected void onBelowWorld() {
        hurt(damageSources().fellOutOfWorld(), 4.0F);
    }

    protected void tickDeath() {
        if (++deathTime >= 20 && !isRemoved()) remove(RemovalReason.KILLED);
    }

    @Override
    public boolean causeFallDamage(double distance, float multiplier, DamageSource source) {
        int damage = (int) Math.ceil((distance - 3.0) * multiplier);
        if (damage <= 0 || !(level() instanceof ServerLevel server)) return false;
        hurtServer(server, source, damage);
        return true;
    }

    // Effects and equipment

    public boolean hasEffect(MobEffect effect) { return effects.containsKey(effect); }

    /**
     * Replaces any instance of the same effect and always reports success; the game keeps the
     * stronger or longer one and can refuse an effect.
     */
    public boolean addEffect(MobEffectInstance instance) {
        effects.put(instance.getEffect(), instance);
        return true;
    }

    public ItemStack getItemBySlot(EquipmentSlot slot) { return equipment.getOrDefault(slot, ItemStack.EMPTY); }

    public void setItemSlot(EquipmentSlot slot, ItemStack stack) { equipment.put(slot, stack); }

    public ItemStack getItemInHand(InteractionHand hand) {
        return getItemBySlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        setItemSlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack);
    }

    public ItemStack getMainHandItem() { return getItemInHand(InteractionHand.MAIN_HAND); }

    public ItemStack getOffhandItem() { return getItemInHand(InteractionHand.OFF_HAND); }

    /** The stack being used (drawn, eaten, aimed); nothing is ever in use in the stand-in. */
    public ItemStack getUseItem() { return ItemStack.EMPTY; }

    /**
     * Always right; the game's mobs can be left-handed.
     */
    public HumanoidArm getMainArm() { return HumanoidArm.RIGHT; }

    /**
     * Does nothing here; the game starts the arm-swing animation.
     */
    public void swing(InteractionHand hand) {
    }

    // State

    public boolean isFallFlying() { return false; }

    public boolean isSleeping() { return false; }

    public void setJumping(boolean jumping) { this.jumping = jumping; }

    /** The game's movement speed base value, 0.1, with sprinting's modifier of +30%. */
    public float getSpeed() { return (float) (0.1 * (isSprinting() ? 1.3 : 1.0)); }

    @Override
    public void setYHeadRot(float yaw) { yHeadRot = yaw; }

    @Override
    public void setYBodyRot(float yaw) { yBodyRot = yaw; }

    @Override
    public boolean isPushable() { return isAlive() && !isSpectator(); }

    @Override
    public boolean isPickable() { return !isRemoved(); }

    /** True where this side simulates the entity's own steering and movement: the side that is authoritative for it. */
    public boolean isEffectiveAi() { return isLocalInstanceAuthoritative(); }

    protected boolean isImmobile() { return isDeadOrDying(); }

    // Movement

    @Override
    public float maxUpStep() { return 0.6F; }

    @Override
    protected double getDefaultGravity() { return 0.08; }

    public double getEffectiveGravity() {
        double gravity = getGravity();
        return getDeltaMovement().y <= 0.0 && hasEffect(MobEffects.SLOW_FALLING) ? Math.min(gravity, 0.01) : gravity;
    }

    @Override
    public void baseTick() {
        super.baseTick();
        yHeadRotO = yHeadRot;
        yBodyRotO = yBodyRot;
    }

    @Override
    public void tick() {
        super.tick();
        effects.values().removeIf(MobEffectInstance::tickDown);
        aiStep();
        if (isDeadOrDying()) tickDeath();
    }

    public void aiStep() {
        if (noJumpDelay > 0) noJumpDelay--;
        Vec3 motion = getDeltaMovement();
        // Where this side does not run the entity's movement (a server player moved by his client), its motion decays.
        if (!isEffectiveAi()) motion = motion.scale(0.98);
        double x = motion.x, y = motion.y, z = motion.z;
        // Tiny leftovers of motion are dropped; the vertical test comes last.
        if (Math.abs(x) < 0.003D) x = 0.0;
        if (Math.abs(z) < 0.003D) z = 0.0;
        if (Math.abs(y) < 0.003D) y = 0.0;
        setDeltaMovement(x, y, z);
        if (isImmobile()) {
            jumping = false;
            xxa = zza = 0.0F;
        } else if (isEffectiveAi()) {
            serverAiStep();
        }
        if (jumping && onGround() && noJumpDelay == 0) {
            jumpFromGround();
            noJumpDelay = 10;
        }
        if (isEffectiveAi()) travel(new Vec3(xxa, yya, zza));
    }

    protected void serverAiStep() {
    }

    protected float getJumpPower() { return 0.42F; }

    public void jumpFromGround() {
        Vec3 motion = getDeltaMovement();
        setDeltaMovement(motion.x, Math.max(getJumpPower(), motion.y), motion.z);
        if (isSprinting()) {
            double yaw = Math.toRadians(getYRot());
            addDeltaMovement(new Vec3(-Math.sin(yaw) * 0.2, 0.0, Math.cos(yaw) * 0.2));
        }
    }

    /** Applies input, moves, then gravity and drag: air keeps 0.91 horizontally and 0.98 vertically. */
    public void travel(Vec3 input) {
        // Uses the default block friction 0.6 whatever block is below, unlike the game, which
        // reads it from the block underfoot.
        float block = 0.6F, friction = onGround() ? block * 0.91F : 0.91F;
        float acceleration = onGround() ? getSpeed() * (0.21600002F / (block * block * block)) : 0.02F;
        moveRelative(acceleration, input);
        move(MoverType.SELF, getDeltaMovement());
        Vec3 motion = getDeltaMovement();
        setDeltaMovement(motion.x * friction, (motion.y - getEffectiveGravity()) * 0.98, motion.z * friction);
    }

    public void moveRelative(float amount, Vec3 input) {
        double length = input.lengthSqr();
        if (length < 1.0E-7) return;
        Vec3 scaled = (length > 1.0 ? input.normalize() : input).scale(amount);
        double yaw = Math.toRadians(getYRot()), sin = Math.sin(yaw), cos = Math.cos(yaw);
        addDeltaMovement(new Vec3(scaled.x * cos - scaled.z * sin, scaled.y, scaled.z * cos + scaled.x * sin));
    }
}
