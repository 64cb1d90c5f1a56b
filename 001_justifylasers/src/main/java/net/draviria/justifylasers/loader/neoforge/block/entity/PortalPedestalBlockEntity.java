/*
 * Holds one portal gun or tag gun and, on the server tick, counts down a configurable interval,
 * then fires it from a point in front of the block and turns the firing direction a quarter turn
 * clockwise. configure, insertGun and removeGun change state and restart the countdown, and each
 * of them calls sync. sync marks the entity dirty and sends a block update, so clients receive the
 * NBT written for getUpdatePacket. For rendering, angle eases the quarter turn over TURN_TICKS
 * after each shot, and tick waits for that turn to finish before firing again. Tag guns fire
 * through TagGunNetwork and portal guns through PortalNetwork.
 */
package net.draviria.justifylasers.loader.neoforge.block.entity;

import java.util.List;
import java.util.UUID;

import net.draviria.justifylasers.loader.neoforge.gel.TagGunNetwork;
import net.draviria.justifylasers.loader.neoforge.item.PortalGunItem;
import net.draviria.justifylasers.loader.neoforge.item.TagGunItem;
import net.draviria.justifylasers.loader.neoforge.platform.InventoryNbt;
import net.draviria.justifylasers.loader.neoforge.platform.LaserBlockEntity;
import net.draviria.justifylasers.loader.neoforge.platform.LaserScreenFactory;
import net.draviria.justifylasers.loader.neoforge.portal.PortalNetwork;
import net.draviria.justifylasers.loader.neoforge.redstone.RedstoneSides;
import net.draviria.justifylasers.loader.neoforge.registry.ModPortals;
import net.draviria.justifylasers.loader.neoforge.screen.PortalPedestalScreenHandler;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.NonNullList;
import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class PortalPedestalBlockEntity extends LaserBlockEntity implements LaserScreenFactory {

    /**
     * Length of the turn animation in game ticks; tick also refuses to fire again until this many
     * ticks have passed since firedAt.
     */
    public static final int TURN_TICKS = 16;

    /**
     * Lower bound enforced by configure and by clamping on load; with MAX_INTERVAL this spans one
     * second to ten minutes at 20 ticks per second.
     */
    public static final int MIN_INTERVAL = 20;

    public static final int MAX_INTERVAL = 12000;

    /**
     * Single slot: index 0 holds the gun, or an empty stack when there is none.
     */
    private final NonNullList<ItemStack> contents =
            NonNullList.withSize(1, ItemStack.EMPTY);

    /**
     * Player recorded by insertGun; tick does nothing while this is null, and a portal gun shot is
     * made on this player's behalf through PortalNetwork.
     */
    private UUID owner;

    private int interval = 60;

    /** 0 Off, 1 High, 2 Low. */
    private int redstone = 1;

    /**
     * Quarter turns clockwise from the block's facing, kept in 0..3 and advanced only after a
     * successful shot.
     */
    private int turn;

    /**
     * Ticks left before the next firing attempt; reset to interval on insert, remove, configure,
     * after every attempt and while firing is blocked.
     */
    private int remaining = 60;

    /**
     * Base colour choice; effectiveOrange may invert it.
     */
    private boolean orange;

    private boolean enabled = true;

    /**
     * When true, the redstone sample taken by effectiveOrange can flip the colour.
     */
    private boolean secondInput = true;

    /**
     * Game time of the last successful shot; Long.MIN_VALUE means never fired, which angle treats
     * as a finished turn and tick as no wait.
     */
    private long firedAt = Long.MIN_VALUE;

    public boolean secondInput() {
        return this.secondInput;
    }

    public void secondInput(boolean value) {
        this.secondInput = value;
        this.sync();
    }

    /**
     * XOR flips the stored colour when secondInput is on and the sample's mode is true: orange
     * false with mode true gives true, orange true with mode true gives false.
     */
    public boolean effectiveOrange() {
        return this.orange ^ (this.secondInput && RedstoneSides.sample(this.level, List.of(this.worldPosition)).mode());
    }

    public PortalPedestalBlockEntity(BlockPos pos, BlockState state) {
        super(ModPortals.PEDESTAL_ENTITY, pos, state);
    }

    public ItemStack gun() {
        return this.contents.get(0);
    }

    public static boolean accepts(ItemStack stack) {
        return stack.getItem() instanceof PortalGunItem
                || stack.getItem() instanceof TagGunItem;
    }

    public boolean paintGun() {
        return this.gun().getItem() instanceof TagGunItem;
    }

    public int interval() {
        return this.interval;
    }

    public int redstone() {
        return this.redstone;
    }

    public boolean orange() {
        return this.orange;
    }

    public boolean enabled() {
        return this.enabled;
    }

    public int remaining() {
        return this.remaining;
    }

    public long firedAt() {
        return this.firedAt;
    }

    /**
     * Applies turn clockwise steps to the block's facing, e.g. NORTH with turn 2 gives SOUTH.
     */
    public Direction facing() {
        Direction direction = this.getBlockState().getValue(BlockStateProperties.HORIZONTAL_FACING);

        for (int i = 0; i < this.turn; i++) {
            direction = direction.getClockWise();
        }

        return direction;
    }

    /**
     * Animated turntable angle (degrees) about the pedestal's Y axis.
     */
    public float angle(float delta) {
        // t runs from 0 to 1 over TURN_TICKS after firedAt, using the partial tick delta; it is
        // 1.0 with no level or before any shot, so the pedestal rests at its full angle.
        double t = this.level == null || this.firedAt == Long.MIN_VALUE ? 1.0
                : Mth.clamp((this.level.getGameTime() - this.firedAt + delta) / (float) TURN_TICKS, 0.0F, 1.0F);
        // Smoothstep 3t² − 2t³: t = 0.25 gives 0.15625, t = 0.5 gives 0.5, t = 1 gives 1.
        double smooth = t * t * (3.0 - 2.0 * t);

        // turn is advanced at the moment of firing, so right after a shot (smooth 0) the angle
        // sits 90 degrees behind facing + turn·90 and eases forward to it.
        return this.getBlockState().getValue(BlockStateProperties.HORIZONTAL_FACING).toYRot() + this.turn * 90
                - (float) ((1.0 - smooth) * 90.0);
    }

    /**
     * Throws unless the slot is empty and the stack is a portal or tag gun; stores a one-item
     * copy, records the owner and restarts the countdown.
     */
    public void insertGun(ItemStack stack, UUID player) {
        if (!this.gun().isEmpty() || !accepts(stack)) {
            throw new IllegalArgumentException("Invalid pedestal insertion");
        }

        this.contents.set(0, stack.copy());
        this.contents.get(0).setCount(1);
        this.owner = player;
        this.remaining = this.interval;
        this.sync();
    }

    /**
     * Returns whatever was in the slot, possibly an empty stack, and leaves the owner unchanged.
     */
    public ItemStack removeGun() {
        ItemStack result = this.gun();
        this.contents.set(0, ItemStack.EMPTY);
        this.remaining = this.interval;
        this.sync();

        return result;
    }

    /**
     * All arguments are checked before any field changes, so invalid settings throw and leave the
     * pedestal as it was.
     */
    public void configure(int interval, int redstone, boolean orange, boolean enabled) {
        if (interval < MIN_INTERVAL || interval > MAX_INTERVAL || redstone < 0 || redstone > 2) {
            throw new IllegalArgumentException("Invalid pedestal settings");
        }

        this.interval = interval;
        this.redstone = redstone;
        this.orange = orange;
        this.enabled = enabled;
        this.remaining = interval;
        this.sync();
    }

    /**
     * Runs only on the server; with no gun or no owner it returns early and the countdown stays
     * where it is.
     */
    public static void tick(Level world, BlockPos pos, BlockState state, PortalPedestalBlockEntity be) {
        if (!(world instanceof ServerLevel server) || be.gun().isEmpty() || be.owner == null) {
            return;
        }

        boolean powered = world.hasNeighborSignal(pos);

        // Mode 1 needs a neighbour signal, mode 2 needs none, mode 0 ignores redstone; while
        // blocked or disabled the countdown is held at the full interval.
        if (!be.enabled || be.redstone == 1 && !powered || be.redstone == 2 && powered) {
            be.remaining = be.interval;
            return;
        }

        // Per-tick countdown only marks the entity dirty; clients are updated by sync after a
        // firing attempt.
        if (--be.remaining > 0) {
            be.setChanged();
            return;
        }

        // While the previous turn is still animating, skip; remaining stays at or below zero, so
        // the attempt repeats on each following tick until the turn completes.
        if (be.firedAt != Long.MIN_VALUE && world.getGameTime() - be.firedAt < TURN_TICKS) {
            return;
        }

        Direction facing = be.facing();
        // Muzzle is the block centre raised 0.69 and pushed along the facing by 0.55 for a tag gun
        // or 0.50625 otherwise.
        Vec3 muzzle = Vec3.atCenterOf(pos)
                .add(0.0, 0.69, 0.0)
                .add(Vec3.atLowerCornerOf(facing.getUnitVec3i()).scale(be.paintGun() ? 0.55 : 0.50625));
        boolean fired = be.paintGun()
                ? TagGunNetwork.firePedestal(server, be.gun(), be.effectiveOrange(), muzzle, facing, pos)
                : PortalNetwork.firePedestal(server, be.owner, be.gun(), be.effectiveOrange(), muzzle, facing);

        // Only a successful shot records the time and rotates; a failed shot still restarts the
        // countdown below.
        if (fired) {
            be.firedAt = world.getGameTime();
            be.turn = (be.turn + 1) % 4;
        }

        be.remaining = be.interval;
        be.sync();
    }

    /**
     * setChanged marks the entity for saving; sendBlockUpdated with UPDATE_CLIENTS sends the
     * getUpdatePacket data to clients.
     */
    private void sync() {
        this.setChanged();

        if (this.level != null) {
            this.level.sendBlockUpdated(this.worldPosition, this.getBlockState(), this.getBlockState(), Block.UPDATE_CLIENTS);
        }
    }

    @Override
    protected void writeLaserNbt(CompoundTag nbt, InventoryNbt inventory) {
        inventory.write(nbt, this.contents);

        // Owner is written only when set; readLaserNbt turns its absence back into null.
        if (this.owner != null) {
            nbt.store("Owner", UUIDUtil.CODEC, this.owner);
        }

        nbt.putInt("Interval", this.interval);
        nbt.putInt("Redstone", this.redstone);
        nbt.putBoolean("Orange", this.orange);
        nbt.putBoolean("Enabled", this.enabled);
        nbt.putBoolean("SecondInput", this.secondInput);
        nbt.putInt("Turn", this.turn);
        nbt.putInt("Remaining", this.remaining);
        nbt.putLong("FiredAt", this.firedAt);
    }

    @Override
    protected void readLaserNbt(CompoundTag nbt, InventoryNbt inventory) {
        // Slot is cleared first so data without an item leaves it empty; any stored item that is
        // not an accepted gun is then dropped.
        this.contents.set(0, ItemStack.EMPTY);
        inventory.read(nbt, this.contents);

        if (!this.gun().isEmpty() && !accepts(this.gun())) {
            this.contents.set(0, ItemStack.EMPTY);
        }

        this.owner = nbt.read("Owner", UUIDUtil.CODEC).isPresent() ? nbt.read("Owner", UUIDUtil.CODEC).orElseThrow() : null;
        // Missing keys read as 0. Interval becomes MIN_INTERVAL, redstone becomes mode 0, and
        // missing booleans become false, except SecondInput, which is true as on a new pedestal.
        this.interval = Mth.clamp(nbt.getIntOr("Interval", 0), MIN_INTERVAL, MAX_INTERVAL);
        this.redstone = Mth.clamp(nbt.getIntOr("Redstone", 0), 0, 2);
        this.secondInput = nbt.getBooleanOr("SecondInput", true);
        this.orange = nbt.getBooleanOr("Orange", false);
        this.enabled = nbt.getBooleanOr("Enabled", false);
        // floorMod keeps turn in 0..3 even for negative values, e.g. -1 becomes 3.
        this.turn = Math.floorMod(nbt.getIntOr("Turn", 0), 4);
        // Clamped to 1..interval, so a loaded pedestal never starts with an expired or oversized
        // countdown.
        this.remaining = Mth.clamp(nbt.getIntOr("Remaining", 0), 1, this.interval);
        // No FiredAt key means the pedestal is treated as never having fired.
        this.firedAt = nbt.contains("FiredAt") ? nbt.getLongOr("FiredAt", 0L) : Long.MIN_VALUE;
    }

    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public BlockPos screenPosition() {
        return this.worldPosition;
    }

    @Override
    public void writeScreenOpeningData(ServerPlayer player, FriendlyByteBuf buf) {
        buf.writeBlockPos(this.worldPosition);
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("block.justify_portal_gun.portal_pedestal");
    }

    @Override
    public AbstractContainerMenu createMenu(int id, Inventory inventory, Player player) {
        return new PortalPedestalScreenHandler(id, inventory, this);
    }

    /**
     * Covers the block plus half a block on each horizontal side and one block above and below.
     */
    public AABB getRenderBoundingBox() {
        return new AABB(this.worldPosition).inflate(0.5, 1.0, 0.5);
    }
}
