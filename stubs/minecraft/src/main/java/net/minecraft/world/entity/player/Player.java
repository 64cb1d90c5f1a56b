// Stand-in for Minecraft's net.minecraft.world.entity.player.Player: only the members the program calls.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import java.util.OptionalInt;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemStackWithSlot;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public abstract class Player extends LivingEntity {
    private final GameProfile gameProfile;
    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    private boolean shiftKeyDown, sprinting;
    public final InventoryMenu inventoryMenu;
    public AbstractContainerMenu containerMenu;

    public Player(Level level, GameProfile gameProfile) {
        super(EntityTypes.PLAYER, level);
        this.gameProfile = gameProfile;
        setUUID(gameProfile.id());
        inventoryMenu = new InventoryMenu(inventory, !level.isClientSide(), this);
        containerMenu = inventoryMenu;
    }

    public GameProfile getGameProfile() { return gameProfile; }

    @Override
    public Component getName() { return Component.literal(gameProfile.name()); }

    public Inventory getInventory() { return inventory; }

    public Abilities getAbilities() { return abilities; }

    public boolean isCreative() { return abilities.instabuild; }

    @Override
    public boolean isSpectator() { return false; }

    public boolean mayBuild() { return abilities.mayBuild; }

    public PermissionSet permissions() { return PermissionSet.NO_PERMISSIONS; }

    @Override
    public boolean isShiftKeyDown() { return shiftKeyDown; }

    public void setShiftKeyDown(boolean shiftKeyDown) { this.shiftKeyDown = shiftKeyDown; }

    @Override
    public boolean isSprinting() { return sprinting; }

    public void setSprinting(boolean sprinting) { this.sprinting = sprinting; }

    /** Only a server player opens menus; elsewhere nothing opens and no container id is given. */
    public OptionalInt openMenu(MenuProvider provider) { return OptionalInt.empty(); }

    /** How far the player reaches blocks: the game's block_interaction_range base value (the stand-in has no attributes). */
    public double blockInteractionRange() { return 4.5; }

    /** How far the player reaches entities: the game's entity_interaction_range base value. */
    public double entityInteractionRange() { return 3.0; }

    /** Whether the box lies within the player's entity reach from its eyes, plus buffer. */
    public boolean isWithinEntityInteractionRange(AABB box, double buffer) {
        double reach = entityInteractionRange() + buffer;
        return box.distanceToSqr(getEyePosition()) < reach * reach;
    }

    /** Whether the block lies within the player's block reach from its eyes, plus buffer. */
    public boolean isWithinBlockInteractionRange(BlockPos pos, double buffer) {
        double reach = blockInteractionRange() + buffer;
        return new AABB(pos).distanceToSqr(getEyePosition()) < reach * reach;
    }

    /** How fast the player breaks the block: the speed of the item in its main hand. */
    public float getDestroySpeed(BlockState state) {
        return inventory.getSelectedItem().getDestroySpeed(state);
    }

    /** A right click on the entity with the hand: the entity answers it (spectators click nothing). */
    public InteractionResult interactOn(Entity entity, InteractionHand hand) {
        if (isSpectator()) return InteractionResult.PASS;
        return entity.interact(this, hand);
    }

    /** A punch: the target takes the player's attack damage (the game's attack_damage base value, 1). */
    public void attack(Entity target) {
        target.hurt(damageSources().playerAttack(this), 1.0F);
    }

    public void sendOverlayMessage(Component message) {
    }

    public void sendSystemMessage(Component message) {
    }

    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> inventory.getSelectedItem();
            case OFFHAND -> inventory.getItem(Inventory.SLOT_OFFHAND);
            default -> inventory.getItem(36 + slot.ordinal() - EquipmentSlot.FEET.ordinal());
        };
    }

    @Override
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        inventory.setItem(switch (slot) {
            case MAINHAND -> inventory.getSelectedSlot();
            case OFFHAND -> Inventory.SLOT_OFFHAND;
            default -> 36 + slot.ordinal() - EquipmentSlot.FEET.ordinal();
        }, stack);
    }

    /** Throws the stack out in front of the eyes; returns the new item entity, or null when nothing was thrown. */
    public ItemEntity drop(ItemStack stack, boolean throwRandomly) {
        if (stack.isEmpty()) return null;
        ItemEntity item = new ItemEntity(level(), getX(), getEyeY() - 0.3, getZ(), stack);
        item.setPickUpDelay(40);
        item.setThrower(this);
        item.setDeltaMovement(getViewVector(1.0F).scale(0.3));
        if (!level().isClientSide()) level().addFreshEntity(item);
        return item;
    }

    @Override
    public void aiStep() {
        super.aiStep();
        if (!level().isClientSide() && !isSpectator() && isAlive()) {
            for (Entity entity : level().getEntities(this, getBoundingBox().inflate(1.0, 0.5, 1.0), other -> !other.isRemoved())) {
                entity.playerTouch(this);
            }
        }
    }

    /** Flying keeps the vertical speed from gravity and damps it like the game's creative flight. */
    @Override
    public void travel(Vec3 input) {
        if (abilities.flying && !isPassenger()) {
            double y = getDeltaMovement().y;
            super.travel(input);
            Vec3 motion = getDeltaMovement();
            setDeltaMovement(motion.x, y * 0.6, motion.z);
        } else {
            super.travel(input);
        }
    }

    @Override
    protected double getDefaultGravity() { return abilities.flying ? 0.0 : super.getDefaultGravity(); }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        inventory.save(output.list("Inventory", ItemStackWithSlot.CODEC));
        output.putInt("SelectedItemSlot", inventory.getSelectedSlot());
        output.putBoolean("Flying", abilities.flying);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        inventory.load(input.listOrEmpty("Inventory", ItemStackWithSlot.CODEC));
        inventory.setSelectedSlot(input.getIntOr("SelectedItemSlot", 0));
        abilities.flying = input.getBooleanOr("Flying", false);
    }
}
