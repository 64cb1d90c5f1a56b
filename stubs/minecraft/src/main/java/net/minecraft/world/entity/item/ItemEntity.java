// Stand-in for Minecraft's net.minecraft.world.entity.item.ItemEntity: only the members the program calls.
package net.minecraft.world.entity.item;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

public class ItemEntity extends Entity {
    private static final int LIFETIME = 6000;
    /** The stack is a synched value, so a client's copy of the entity holds it too. */
    private static final EntityDataAccessor<ItemStack> DATA_ITEM = SynchedEntityData.defineId(ItemEntity.class, EntityDataSerializers.ITEM_STACK);
    private int age;
    private int pickupDelay;
    private Entity owner;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) {
        super(type, level);
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        this(EntityTypes.ITEM, level);
        setPos(x, y, z);
        setYRot((float) (Math.random() * 360.0));
        setDeltaMovement(Math.random() * 0.2 - 0.1, 0.2, Math.random() * 0.2 - 0.1);
        setItem(stack);
    }

    public ItemStack getItem() { return getEntityData().get(DATA_ITEM); }

    public void setItem(ItemStack stack) { getEntityData().set(DATA_ITEM, stack); }

    /** The entity that threw or dropped the item, if any. */
    public Entity getOwner() { return owner; }

    public void setThrower(Entity thrower) { owner = thrower; }

    public void setPickUpDelay(int ticks) { pickupDelay = ticks; }

    public void setDefaultPickUpDelay() { pickupDelay = 10; }

    public boolean hasPickUpDelay() { return pickupDelay > 0; }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(DATA_ITEM, ItemStack.EMPTY);
    }

    @Override
    protected double getDefaultGravity() { return 0.04; }

    /** Falls, slides with 0.98 air drag (0.6 * 0.98 on the ground), ages and despawns after five minutes. */
    @Override
    public void tick() {
        if (getItem().isEmpty()) {
            discard();
            return;
        }
        // Unlike the game, nearby stacks of the same item never merge here, and ground friction is
        // a fixed 0.6 rather than the block's own.
        super.tick();
        if (pickupDelay > 0) pickupDelay--;
        applyGravity();
        move(MoverType.SELF, getDeltaMovement());
        double friction = onGround() ? 0.6 * 0.98 : 0.98;
        Vec3 motion = getDeltaMovement();
        setDeltaMovement(motion.x * friction, motion.y * 0.98, motion.z * friction);
        age++;
        if (!level().isClientSide() && age >= LIFETIME) discard();
    }

    @Override
    public void playerTouch(Player player) {
        if (level().isClientSide() || pickupDelay > 0 || isRemoved()) return;
        player.getInventory().add(getItem());
        if (getItem().isEmpty()) discard();
    }

    /**
     * Any damage removes it here; the game gives items 5 health and lets some items survive fire
     * or explosions.
     */
    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        if (isInvulnerableTo(source)) return false;
        discard();
        return true;
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        output.putInt("Age", age);
        output.putInt("PickupDelay", pickupDelay);
        if (!getItem().isEmpty()) output.store("Item", ItemStack.CODEC, getItem());
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        age = input.getIntOr("Age", 0);
        pickupDelay = input.getIntOr("PickupDelay", 0);
        setItem(input.read("Item", ItemStack.CODEC).orElse(ItemStack.EMPTY));
        if (getItem().isEmpty()) discard();
    }
}
