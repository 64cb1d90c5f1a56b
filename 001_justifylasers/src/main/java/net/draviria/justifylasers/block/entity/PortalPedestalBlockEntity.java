/*
 * Holds a single portal gun or tag gun and fires it on a repeating countdown from the server tick,
 * gated by an enabled flag and a redstone mode. Each eligible tick lowers remaining. At zero, once
 * the previous turn swing has ended, it builds a muzzle point along the current facing and hands
 * the shot to TagGunNetwork or PortalNetwork. A successful shot advances the pedestal a quarter
 * turn clockwise and records firedAt, which drives the swing computed in angle. Setting changes
 * and shots go through sync, which marks the entity dirty and pushes a block update that carries
 * getUpdatePacket to clients.
 */
package net.draviria.justifylasers.block.entity;

import java.util.List;
import java.util.UUID;

import net.draviria.justifylasers.gel.TagGunNetwork;
import net.draviria.justifylasers.item.PortalGunItem;
import net.draviria.justifylasers.item.TagGunItem;
import net.draviria.justifylasers.platform.InventoryNbt;
import net.draviria.justifylasers.platform.LaserBlockEntity;
import net.draviria.justifylasers.platform.LaserScreenFactory;
import net.draviria.justifylasers.portal.PortalNetwork;
import net.draviria.justifylasers.redstone.RedstoneSides;
import net.draviria.justifylasers.registry.ModPortals;
import net.draviria.justifylasers.screen.PortalPedestalScreenHandler;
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
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class PortalPedestalBlockEntity extends LaserBlockEntity implements LaserScreenFactory {
    /**
     * Length in ticks of the quarter-turn swing after a shot, and also the shortest gap tick
     * allows between two shots.
     */
    public static final int TURN_TICKS = 16;

    /**
     * Allowed firing interval in game ticks; configure rejects values outside this range and
     * readLaserNbt clamps into it.
     */
    public static final int MIN_INTERVAL = 20;
    public static final int MAX_INTERVAL = 12000;

    /**
     * Single slot whose index 0 is the mounted gun, empty when no gun is mounted.
     */
    private final NonNullList<ItemStack> contents = NonNullList.withSize(1, ItemStack.EMPTY);
    private UUID owner;
    private int interval = 60;
    // 0 ignores redstone, 1 fires only while powered, 2 fires only while unpowered
    private int redstone = 1;
    /**
     * Quarter turns clockwise from the block's horizontal facing, kept in 0..3.
     */
    private int turn;
    /**
     * Ticks left before the next shot; it is reset to interval on insert, removal,
     * reconfiguration, each shot attempt and whenever the gate blocks firing.
     */
    private int remaining = 60;
    private boolean orange;
    private boolean enabled = true;
    private boolean secondInput = true;
    /**
     * Game time of the last successful shot; Long.MIN_VALUE means none, which angle and tick treat
     * as a finished swing.
     */
    private long firedAt = Long.MIN_VALUE;

    public boolean secondInput() {
        return this.secondInput;
    }

    public void secondInput(boolean value) {
        this.secondInput = value;
        sync();
    }

    public boolean effectiveOrange() {
        // The configured colour is inverted when secondInput is on and the RedstoneSides sample
        // for this position reports mode(); with secondInput off, orange is returned unchanged.
        return this.orange ^ (this.secondInput && RedstoneSides.sample(this.level, List.of(this.worldPosition)).mode());
    }

    public PortalPedestalBlockEntity(BlockPos pos, BlockState state) {
        super(ModPortals.PEDESTAL_ENTITY, pos, state);
    }

    public ItemStack gun() {
        return this.contents.get(0);
    }

    public static boolean accepts(ItemStack stack) {
        return stack.getItem() instanceof PortalGunItem || stack.getItem() instanceof TagGunItem;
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

    public Direction facing() {
        Direction direction = this.getBlockState().getValue(BlockStateProperties.HORIZONTAL_FACING);
        // Example: a block facing north with turn 2 rotates clockwise twice and yields south.
        for (int i = 0; i < this.turn; i++) {
            direction = direction.getClockWise();
        }
        return direction;
    }

    public float angle(float delta) {
        // Progress runs from 0 to 1 over TURN_TICKS after a shot, with delta as the partial tick;
        // without a level or a recorded shot it is 1, the resting angle.
        double progress = this.level == null || this.firedAt == Long.MIN_VALUE ? 1.0
                : Mth.clamp((this.level.getGameTime() - this.firedAt + delta) / (float) TURN_TICKS, 0.0F, 1.0F);
        // Smoothstep easing: at progress 0.5 smooth is 0.5, so the result trails the new heading
        // by 45 degrees; at 0 it trails by the full 90, which is the heading before turn advanced.
        double smooth = progress * progress * (3.0 - 2.0 * progress);
        return this.getBlockState().getValue(BlockStateProperties.HORIZONTAL_FACING).toYRot() + this.turn * 90
                - (float) ((1.0 - smooth) * 90.0);
    }

    public void insertGun(ItemStack stack, UUID player) {
        // Callers must check that the slot is empty and that accepts(stack) holds; otherwise this
        // throws.
        if (!this.gun().isEmpty() || !accepts(stack)) {
            throw new IllegalArgumentException("Invalid pedestal insertion");
        }
        // The pedestal keeps its own one-item copy, and the caller's stack is not shrunk here.
        this.contents.set(0, stack.copy());
        this.contents.get(0).setCount(1);
        // The inserting player becomes the owner passed to PortalNetwork; tick does nothing while
        // owner is null.
        this.owner = player;
        this.remaining = this.interval;
        sync();
    }

    public ItemStack removeGun() {
        ItemStack result = this.gun();
        this.contents.set(0, ItemStack.EMPTY);
        this.remaining = this.interval;
        sync();
        return result;
    }

    public void configure(int interval, int redstone, boolean orange, boolean enabled) {
        // These are the bounds that readLaserNbt clamps to; here out-of-range input throws
        // instead.
        if (interval < MIN_INTERVAL || interval > MAX_INTERVAL || redstone < 0 || redstone > 2) {
            throw new IllegalArgumentException("Invalid pedestal settings");
        }
        this.interval = interval;
        this.redstone = redstone;
        this.orange = orange;
        this.enabled = enabled;
        // Restarting the countdown means a new setting waits a full interval before the next shot.
        this.remaining = interval;
        sync();
    }

    public static void tick(Level world, BlockPos pos, BlockState state, PortalPedestalBlockEntity be) {
        // Only the server fires, and only when a gun and an owner are both present.
        if (!(world instanceof ServerLevel server) || be.gun().isEmpty() || be.owner == null) {
            return;
        }
        boolean powered = world.hasNeighborSignal(pos);
        // A disabled or redstone-blocked pedestal holds its countdown at a full interval, so the
        // first shot comes one whole interval after the gate opens.
        if (!be.enabled || (be.redstone == 1 && !powered) || (be.redstone == 2 && powered)) {
            be.remaining = be.interval;
            return;
        }
        // Example: with interval 60, 59 ticks return here and the 60th eligible tick goes on to
        // the shot.
        if (--be.remaining > 0) {
            be.setChanged();
            return;
        }
        // wait until the previous turn animation has finished
        if (be.firedAt != Long.MIN_VALUE && world.getGameTime() - be.firedAt < TURN_TICKS) {
            // Remaining keeps falling below zero while this waits, so the shot happens on the
            // first tick after the swing ends.
            return;
        }
        Direction facing = be.facing();
        // The muzzle sits 0.69 above the block centre and is pushed out along the facing, by 0.55
        // for a tag gun and 0.50625 for a portal gun.
        Vec3 muzzle = Vec3.atCenterOf(pos).add(0.0, 0.69, 0.0)
                .add(Vec3.atLowerCornerOf(facing.getUnitVec3i()).scale(be.paintGun() ? 0.55 : 0.50625));
        boolean fired = be.paintGun()
                ? TagGunNetwork.firePedestal(server, be.gun(), be.effectiveOrange(), muzzle, facing, pos)
                : PortalNetwork.firePedestal(server, be.owner, be.gun(), be.effectiveOrange(), muzzle, facing);
        // Only a successful shot rotates the pedestal and starts the swing; a failed one still
        // restarts the countdown below.
        if (fired) {
            be.firedAt = world.getGameTime();
            // Turn advances after facing() was read, so the next shot aims a quarter turn
            // clockwise of this one.
            be.turn = (be.turn + 1) % 4;
        }
        be.remaining = be.interval;
        be.sync();
    }

    private void sync() {
        this.setChanged();
        if (this.level != null) {
            // Flag 2 sends the update to clients; old and new state are the same, so the effect is
            // to resend this entity's data.
            this.level.sendBlockUpdated(this.worldPosition, this.getBlockState(), this.getBlockState(), 2);
        }
    }

    @Override
    protected void writeLaserNbt(CompoundTag nbt, InventoryNbt inventory) {
        inventory.write(nbt, this.contents);
        // Owner is written only when set, so reading data without it restores null.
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
        // Clearing first leaves the slot empty unless inventory.read fills it.
        this.contents.set(0, ItemStack.EMPTY);
        inventory.read(nbt, this.contents);
        // A stored item that is neither a portal gun nor a tag gun is discarded.
        if (!this.gun().isEmpty() && !accepts(this.gun())) {
            this.contents.set(0, ItemStack.EMPTY);
        }
        this.owner = nbt.read("Owner", UUIDUtil.CODEC).orElse(null);
        // Interval must be read before remaining, whose clamp uses it; a missing Interval reads 0
        // and becomes MIN_INTERVAL.
        this.interval = Mth.clamp(nbt.getIntOr("Interval", 0), MIN_INTERVAL, MAX_INTERVAL);
        this.redstone = Mth.clamp(nbt.getIntOr("Redstone", 0), 0, 2);
        // Missing flags read false, although enabled otherwise starts true. A missing SecondInput
        // reads true, as on a new pedestal.
        this.secondInput = nbt.getBooleanOr("SecondInput", true);
        this.orange = nbt.getBooleanOr("Orange", false);
        this.enabled = nbt.getBooleanOr("Enabled", false);
        // floorMod keeps turn in 0..3 even for a negative stored value, so -1 becomes 3.
        this.turn = Math.floorMod(nbt.getIntOr("Turn", 0), 4);
        // A missing Remaining becomes 1, so an eligible pedestal fires on its next tick.
        this.remaining = Mth.clamp(nbt.getIntOr("Remaining", 0), 1, this.interval);
        // An absent FiredAt restores the never-fired sentinel rather than game time 0.
        this.firedAt = nbt.contains("FiredAt") ? nbt.getLongOr("FiredAt", 0L) : Long.MIN_VALUE;
    }

    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        // Built from this entity's update tag; the block updates sent by sync deliver it to
        // clients.
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public BlockPos screenPosition() {
        return this.worldPosition;
    }

    @Override
    public void writeScreenOpeningData(ServerPlayer player, FriendlyByteBuf buf) {
        // Only the pedestal's position is sent as screen opening data.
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

    public AABB getRenderBoundingBox() {
        // Widened by half a block sideways and a full block vertically, so rendering that reaches
        // that far outside the block is not culled.
        return new AABB(this.worldPosition).inflate(0.5, 1.0, 0.5);
    }
}
