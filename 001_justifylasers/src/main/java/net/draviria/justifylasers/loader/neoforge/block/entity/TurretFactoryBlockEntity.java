/*
 * Keeps the settings and running state of a turret factory block, along with a pausable animation
 * clock. Players change enabled, control mode and sounds through setting, and value exposes them
 * by index. After each change, and on a staggered fifth tick, the server recomputes active from
 * the mode and the block's redstone inputs. The clock stops while inactive: each state change
 * folds the running time into elapsed and restarts anchor at the current game time. The saved tag
 * carries the elapsed time and the server clock, so clients can continue the count.
 */
package net.draviria.justifylasers.loader.neoforge.block.entity;

import java.util.function.Consumer;

import net.draviria.justifylasers.loader.neoforge.block.TurretFactoryBlock;
import net.draviria.justifylasers.loader.neoforge.platform.InventoryNbt;
import net.draviria.justifylasers.loader.neoforge.platform.LaserBlockEntity;
import net.draviria.justifylasers.loader.neoforge.platform.LaserScreenFactory;
import net.draviria.justifylasers.loader.neoforge.registry.ModPortals;
import net.draviria.justifylasers.loader.neoforge.screen.PortalAuthoringScreenHandler;
import net.draviria.justifylasers.loader.neoforge.screen.TurretFactoryScreenHandler;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

public final class TurretFactoryBlockEntity extends LaserBlockEntity implements LaserScreenFactory {
    /**
     * Runs on every client-side tick in place of the server logic; it does nothing unless
     * replaced.
     */
    public static Consumer<TurretFactoryBlockEntity> clientTicker = entity -> {};

    private boolean enabled = true;
    private boolean active = true;
    private boolean sounds = true;
    private int control;
    private long elapsed;
    /**
     * Game time at which the current running stretch of the clock began. Long.MIN_VALUE means the
     * server has not ticked yet and no synced data has arrived, which keeps the clock at elapsed
     * and audible false.
     */
    private long anchor = Long.MIN_VALUE;

    public TurretFactoryBlockEntity(BlockPos pos, BlockState state) {
        super(ModPortals.TURRET_FACTORY_ENTITY, pos, state);
    }

    /**
     * Indexed read of the settings for the menu: 0 is enabled, 1 the control mode, 2 active and 3
     * sounds. All but control come back as 0 or 1, and any other index gives 0.
     */
    public int value(int index) {
        return switch (index) {
            case 0 -> enabled ? 1 : 0;
            case 1 -> control;
            case 2 -> active ? 1 : 0;
            case 3 -> sounds ? 1 : 0;
            default -> 0;
        };
    }

    public boolean audible() { return sounds && active && anchor != Long.MIN_VALUE; }

    private long now() { return level == null ? 0L : level.getGameTime(); }

    private long ticks() {
        // Time since anchor counts only while active and initialized, and is clamped to zero if
        // the current game time is behind anchor.
        long delta = active && anchor != Long.MIN_VALUE ? Math.max(0L, now() - anchor) : 0L;
        return elapsed + delta;
    }

    public double animationSeconds(float partial) {
        // The partial tick is added only while running, so a paused clock stays still between
        // frames. At 20 ticks per second, 40 ticks with partial 0.5 give 40.5 / 20 = 2.025
        // seconds.
        float fraction = active ? Mth.clamp(partial, 0.0f, 1.0f) : 0.0f;
        return (ticks() + fraction) / 20.0;
    }

    public void setting(int id, int value) {
        // Only ids 0, 1 and 3 with in-range values are accepted. Anything else, including id 2 for
        // the derived active flag, throws before any state changes.
        if (id == 0 && value >= 0 && value <= 1) enabled = value != 0;
        else if (id == 1 && value >= 0 && value <= 2) control = value;
        else if (id == 3 && value >= 0 && value <= 1) sounds = value != 0;
        else throw new IllegalArgumentException("Invalid factory control");
        update();
        sync();
    }

    private void update() {
        if (level == null || level.isClientSide()) return;
        Direction facing = getBlockState().getValue(TurretFactoryBlock.FACING);
        // Inputs are read only for modes 1 and 2; mode 0 ignores redstone.
        boolean powered = control != 0 && ((TurretFactoryBlock) getBlockState().getBlock())
            .inputs(level, worldPosition, facing).enable();
        // Mode 0 runs whenever enabled, mode 1 only while powered, and mode 2 only while
        // unpowered. For example, enabled with mode 2 and no signal gives true.
        boolean next = enabled && (control == 0 || control == 1 && powered || control == 2 && !powered);
        if (next == active) return;
        // Elapsed takes the running time before anchor moves; otherwise the last stretch would be
        // lost, or a paused gap would be counted on resuming.
        elapsed = ticks();
        anchor = now();
        active = next;
        sync();
    }

    public static void tick(Level level, BlockPos pos, BlockState state, TurretFactoryBlockEntity entity) {
        // Clients only run the hook; every state change happens on the server.
        if (level.isClientSide()) { clientTicker.accept(entity); return; }
        // The first server tick starts the clock and evaluates the mode at once instead of waiting
        // for the staggered check.
        if (entity.anchor == Long.MIN_VALUE) {
            entity.anchor = level.getGameTime();
            entity.update();
            entity.sync();
        } else if (level.getGameTime() % 5L == Math.floorMod(pos.asLong(), 5)) entity.update();
        // Marking dirty every 100 ticks while running lets saves capture the advancing clock,
        // which writeLaserNbt computes at write time.
        if (entity.active && level.getGameTime() % 100L == 0L) entity.setChanged();
    }

    private void sync() {
        setChanged();
        // Flag 2 sends the new state to clients through getUpdatePacket.
        if (level != null) level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 2);
    }

    @Override
    protected void writeLaserNbt(CompoundTag tag, InventoryNbt inventory) {
        tag.putBoolean("Enabled", enabled);
        tag.putBoolean("Active", active);
        tag.putBoolean("Sounds", sounds);
        tag.putInt("Control", control);
        // Elapsed is stored with the running part folded in, and Clock records the game time of
        // the write, so the reader restarts its anchor from that moment.
        tag.putLong("Elapsed", ticks());
        tag.putLong("Clock", now());
    }

    @Override
    protected void readLaserNbt(CompoundTag tag, InventoryNbt inventory) {
        // An empty tag leaves the current values untouched.
        if (tag.isEmpty()) return;
        enabled = tag.getBooleanOr("Enabled", false);
        active = tag.getBooleanOr("Active", false);
        control = Mth.clamp(tag.getIntOr("Control", 0), 0, 2);
        // Sounds defaults to on when the key is missing, unlike the other flags.
        sounds = !tag.contains("Sounds") || tag.getBooleanOr("Sounds", false);
        // Both times are clamped to between 0 and one trillion ticks, so a stored value cannot
        // make the clock negative or unbounded.
        elapsed = Math.max(0L, Math.min(1_000_000_000_000L, tag.getLongOr("Elapsed", 0L)));
        anchor = Math.max(0L, Math.min(1_000_000_000_000L, tag.getLongOr("Clock", 0L)));
    }

    @Override public ClientboundBlockEntityDataPacket getUpdatePacket() { return ClientboundBlockEntityDataPacket.create(this); }
    @Override public BlockPos screenPosition() { return worldPosition; }
    @Override public void writeScreenOpeningData(ServerPlayer player, FriendlyByteBuf buffer) { buffer.writeBlockPos(worldPosition); }
    @Override public Component getDisplayName() { return Component.translatable("block.justify_portal_gun.turret_factory"); }
    /**
     * Returning null opens no menu for a player that PortalAuthoringScreenHandler.permitted
     * rejects.
     */
    @Override public AbstractContainerMenu createMenu(int id, Inventory inventory, Player player) { return PortalAuthoringScreenHandler.permitted(player) ? new TurretFactoryScreenHandler(id, inventory, this) : null; }
    public AABB getRenderBoundingBox() { return ((TurretFactoryBlock) getBlockState().getBlock()).bounds(worldPosition, getBlockState().getValue(TurretFactoryBlock.FACING)); }
}
