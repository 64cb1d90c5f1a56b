/*
 * Holds one portal gun or tag gun and fires it on a countdown while the pedestal is enabled and
 * redstone allows it. The server tick counts `remaining` down. When it runs out and the last turn
 * animation has finished, the tick works out a muzzle point ahead of the current facing. It then
 * hands the shot to `PortalNetwork` or `TagGunNetwork`, depending on the held item. A successful
 * shot records `firedAt` and adds a clockwise quarter turn, which both `facing()` and the
 * client-side `angle()` read. The setters and the firing path call `sync`, and NBT loading clamps
 * each value back into its valid range.
 */
package net.draviria.justifylasers.loader.forge.block.entity;

import java.util.List;
import java.util.UUID;

import net.draviria.justifylasers.loader.forge.gel.TagGunNetwork;
import net.draviria.justifylasers.loader.forge.item.PortalGunItem;
import net.draviria.justifylasers.loader.forge.item.TagGunItem;
import net.draviria.justifylasers.loader.forge.platform.InventoryNbt;
import net.draviria.justifylasers.loader.forge.platform.LaserBlockEntity;
import net.draviria.justifylasers.loader.forge.platform.LaserScreenFactory;
import net.draviria.justifylasers.loader.forge.portal.PortalNetwork;
import net.draviria.justifylasers.loader.forge.redstone.RedstoneSides;
import net.draviria.justifylasers.loader.forge.registry.ModPortals;
import net.draviria.justifylasers.loader.forge.screen.PortalPedestalScreenHandler;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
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
     * Length of the quarter-turn animation after a shot; `tick` also refuses to fire again until
     * this many ticks have passed since `firedAt`.
     */
    public static final int TURN_TICKS = 16;
    /**
     * Bounds that `configure` enforces by throwing and that `readLaserNbt` enforces by clamping.
     */
    public static final int MIN_INTERVAL = 20;
    public static final int MAX_INTERVAL = 12000;

    private final NonNullList<ItemStack> contents = NonNullList.withSize(1, ItemStack.EMPTY);
    private UUID owner;
    /**
     * `turn` counts clockwise quarter turns from the block's facing, kept in 0..3. `remaining` is
     * the ticks left before the next shot; it is reset to `interval` on insertion, removal,
     * configuration and whenever firing is blocked.
     */
    private int interval = 60, redstone = 1, turn, remaining = 60;
    private boolean orange, enabled = true, secondInput = true;
    /**
     * `Long.MIN_VALUE` marks "never fired", and both `angle` and `tick` check for it before
     * subtracting from the game time.
     */
    private long firedAt = Long.MIN_VALUE;

    public boolean secondInput() {
        return secondInput;
    }

    public void secondInput(boolean value) {
        this.secondInput = value;
        this.sync();
    }

    /**
     * When `secondInput` is on and the sampled redstone mode is true, the configured colour is
     * flipped. For example, `orange` true with mode true gives false.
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

    /**
     * Rotates the block's facing clockwise `turn` times, so NORTH with `turn` 2 gives SOUTH.
     */
    public Direction facing() {
        Direction facing = this.getBlockState().getValue(BlockStateProperties.HORIZONTAL_FACING);
        for (int index = 0; index < this.turn; index++) facing = facing.getClockWise();
        return facing;
    }

    /**
     * Progress runs from 0 to 1 over `TURN_TICKS` after a shot and is eased by 3p²−2p³. Because
     * `turn` was already advanced when firing, the model swings from the old heading to the new
     * one. For example, 8 ticks after a shot with delta 0, progress and smooth are both 0.5, so 45
     * degrees are still subtracted. With no level or no shot yet, progress is 1 and the angle sits
     * at the current turn.
     */
    public float angle(float delta) {
        double progress = this.level == null || this.firedAt == Long.MIN_VALUE ? 1.0
                : Mth.clamp((this.level.getGameTime() - this.firedAt + delta) / TURN_TICKS, 0.0F, 1.0F);
        double smooth = progress * progress * (3.0 - 2.0 * progress);
        return this.getBlockState().getValue(BlockStateProperties.HORIZONTAL_FACING).toYRot()
                + this.turn * 90 - (float) ((1.0 - smooth) * 90.0);
    }

    /**
     * Requires an empty slot and an accepted item, and throws otherwise. It stores a one-item copy
     * and records the inserting player as owner, which `tick` needs before it will fire.
     */
    public void insertGun(ItemStack stack, UUID player) {
        if (!this.gun().isEmpty() || !accepts(stack)) throw new IllegalArgumentException("Invalid pedestal insertion");
        this.contents.set(0, stack.copy());
        this.contents.get(0).setCount(1);
        this.owner = player;
        this.remaining = this.interval;
        this.sync();
    }

    /**
     * Returns the held stack, which is EMPTY if there was none. `owner` is left as it was, but
     * `tick` does nothing while the slot is empty.
     */
    public ItemStack removeGun() {
        ItemStack result = this.gun();
        this.contents.set(0, ItemStack.EMPTY);
        this.remaining = this.interval;
        this.sync();
        return result;
    }

    /**
     * Out-of-range values are rejected rather than clamped, and any accepted change restarts the
     * countdown from the new interval.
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

    public static void tick(Level world, BlockPos pos, BlockState state, PortalPedestalBlockEntity pedestal) {
        if (!(world instanceof ServerLevel server) || pedestal.gun().isEmpty() || pedestal.owner == null) return;
        boolean powered = world.hasNeighborSignal(pos);
        // Redstone mode 1 fires only while powered, mode 2 only while unpowered.
        if (!pedestal.enabled || pedestal.redstone == 1 && !powered || pedestal.redstone == 2 && powered) {
            // Holding the countdown at full while blocked means a shot comes only after a whole
            // unblocked interval. Mode 0 never blocks.
            pedestal.remaining = pedestal.interval;
            return;
        }
        // Pre-decrement means that with `remaining` at 60 the shot comes on the 60th unblocked
        // tick.
        if (--pedestal.remaining > 0) {
            pedestal.setChanged();
            return;
        }
        // While the previous turn is still animating, `remaining` keeps dropping to zero or below,
        // so every later tick retries until the animation ends.
        if (pedestal.firedAt != Long.MIN_VALUE && world.getGameTime() - pedestal.firedAt < TURN_TICKS) return;

        Direction facing = pedestal.facing();
        // The muzzle sits 0.69 above the block centre, pushed along the facing by 0.55 for a tag
        // gun or 0.50625 for a portal gun.
        Vec3 muzzle = Vec3.atCenterOf(pos).add(0.0, 0.69, 0.0)
                .add(Vec3.atLowerCornerOf(facing.getNormal()).scale(pedestal.paintGun() ? 0.55 : 0.50625));
        boolean fired = pedestal.paintGun()
                ? TagGunNetwork.firePedestal(server, pedestal.gun(), pedestal.effectiveOrange(), muzzle, facing, pos)
                : PortalNetwork.firePedestal(server, pedestal.owner, pedestal.gun(), pedestal.effectiveOrange(), muzzle, facing);
        // Only a successful shot turns the pedestal; a failed one still restarts the countdown
        // below.
        if (fired) {
            pedestal.firedAt = world.getGameTime();
            pedestal.turn = (pedestal.turn + 1) % 4;
        }
        pedestal.remaining = pedestal.interval;
        pedestal.sync();
    }

    /**
     * Flag 2 sends the new state to clients without a neighbour update, which makes
     * `getUpdatePacket` carry the saved fields there.
     */
    private void sync() {
        this.setChanged();
        if (this.level != null) this.level.sendBlockUpdated(this.worldPosition, this.getBlockState(), this.getBlockState(), 2);
    }

    @Override
    protected void writeLaserNbt(CompoundTag nbt, InventoryNbt inventory) {
        inventory.write(nbt, this.contents);
        if (this.owner != null) nbt.putUUID("Owner", this.owner);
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
        this.contents.set(0, ItemStack.EMPTY);
        inventory.read(nbt, this.contents);
        // Drops a loaded item that the pedestal would not accept through `insertGun`.
        if (!this.gun().isEmpty() && !accepts(this.gun())) this.contents.set(0, ItemStack.EMPTY);
        this.owner = nbt.hasUUID("Owner") ? nbt.getUUID("Owner") : null;
        this.interval = Mth.clamp(nbt.getInt("Interval"), MIN_INTERVAL, MAX_INTERVAL);
        this.redstone = Mth.clamp(nbt.getInt("Redstone"), 0, 2);
        // A missing key defaults to true, matching the field's initial value.
        this.secondInput = !nbt.contains("SecondInput") || nbt.getBoolean("SecondInput");
        this.orange = nbt.getBoolean("Orange");
        this.enabled = nbt.getBoolean("Enabled");
        this.turn = Math.floorMod(nbt.getInt("Turn"), 4);
        // `interval` must be read first because it bounds this clamp. A stored 0 or negative value
        // becomes 1, so the shot comes on the next unblocked tick.
        this.remaining = Mth.clamp(nbt.getInt("Remaining"), 1, this.interval);
        this.firedAt = nbt.contains("FiredAt") ? nbt.getLong("FiredAt") : Long.MIN_VALUE;
    }

    public ClientboundBlockEntityDataPacket toUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public BlockPos screenPosition() {
        return this.worldPosition;
    }

    @Override
    public void writeScreenOpeningData(ServerPlayer player, FriendlyByteBuf buf) {
        // The client menu reads this position to find the pedestal.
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
        // Extends half a block sideways and a full block up and down, beyond the block's own cell.
        return new AABB(this.worldPosition).inflate(0.5, 1.0, 0.5);
    }

    public Packet getUpdatePacket() {
        return this.toUpdatePacket();
    }
}
