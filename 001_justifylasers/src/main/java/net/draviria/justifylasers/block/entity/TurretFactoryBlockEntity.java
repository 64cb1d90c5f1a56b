/*
 * Tracks whether a turret factory is running and how long it has run, for its animation and
 * sounds. The server decides active from the enabled flag, the control mode and the block's
 * redstone inputs on a staggered five-tick schedule, and pushes each change to clients. Running
 * time is banked ticks plus game time since anchor, so the clock pauses while inactive and resumes
 * without a jump.
 */
package net.draviria.justifylasers.block.entity;

import java.util.function.Consumer;

import net.draviria.justifylasers.block.TurretFactoryBlock;
import net.draviria.justifylasers.platform.InventoryNbt;
import net.draviria.justifylasers.platform.LaserBlockEntity;
import net.draviria.justifylasers.platform.LaserScreenFactory;
import net.draviria.justifylasers.registry.ModPortals;
import net.draviria.justifylasers.screen.PortalAuthoringScreenHandler;
import net.draviria.justifylasers.screen.TurretFactoryScreenHandler;
import net.minecraft.core.BlockPos;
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
     * Runs on each client tick in place of the server logic; the default does nothing.
     */
    public static Consumer<TurretFactoryBlockEntity> clientTicker = be -> { };

    private boolean enabled = true;
    private boolean active = true;
    private boolean sounds = true;
    /**
     * Control mode: 0 ignores redstone, 1 runs only while powered, 2 runs only while unpowered.
     */
    private int control;
    private long elapsed;
    // Long.MIN_VALUE marks a clock that has not been started yet
    private long anchor = Long.MIN_VALUE;

    public TurretFactoryBlockEntity(BlockPos pos, BlockState state) {
        super(ModPortals.TURRET_FACTORY_ENTITY, pos, state);
    }

    /**
     * Booleans read as 1 or 0 and unknown keys as 0; key 2 is the derived active state, which
     * setting refuses to change.
     */
    public int value(final int key) {
        return switch (key) {
            case 0 -> enabled ? 1 : 0;
            case 1 -> control;
            case 2 -> active ? 1 : 0;
            case 3 -> sounds ? 1 : 0;
            default -> 0;
        };
    }

    /**
     * A factory stays quiet while anchor still holds the unstarted marker.
     */
    public boolean audible() {
        return sounds && active && anchor != Long.MIN_VALUE;
    }

    private long now() {
        return level == null ? 0L : level.getGameTime();
    }

    /**
     * While active, adds the time since anchor, floored at zero. Example: elapsed 100, anchor 400
     * and game time 460 give 160.
     */
    private long ticks() {
        return elapsed + (active && anchor != Long.MIN_VALUE
                ? Math.max(0L, now() - anchor)
                : 0L);
    }

    /**
     * The partial tick counts only while running, so a stopped animation holds still; 160 ticks
     * with delta 0.5 gives 160.5 / 20 = 8.025 seconds.
     */
    public double animationSeconds(final float delta) {
        return (ticks() + (active ? Mth.clamp(delta, 0.0F, 1.0F) : 0.0F)) / 20.0D;
    }

    public void setting(final int key, final int value) {
        if (key == 0 && value >= 0 && value <= 1) {
            enabled = value != 0;
        } else if (key == 1 && value >= 0 && value <= 2) {
            control = value;
        } else if (key == 3 && value >= 0 && value <= 1) {
            sounds = value != 0;
        } else {
            // Values outside each key's range and any other key, including the read-only key 2,
            // throw before anything is saved or sent.
            throw new IllegalArgumentException("Invalid factory control");
        }
        update();
        sync();
    }

    private void update() {
        if (level == null || level.isClientSide()) return;
        boolean power = control != 0 && ((TurretFactoryBlock) getBlockState().getBlock())
                .inputs(level, worldPosition, getBlockState().getValue(TurretFactoryBlock.FACING))
                .enable();
        boolean next = enabled && (control == 0 || (control == 1 && power) || (control == 2 && !power));
        if (next == active) return;
        // Banks the span that just ended and restarts the clock before flipping active, so ticks()
        // neither loses nor double-counts it.
        elapsed = ticks();
        anchor = now();
        active = next;
        sync();
    }

    public static void tick(final Level level, final BlockPos pos, final BlockState state,
                            final TurretFactoryBlockEntity be) {
        if (level.isClientSide()) {
            clientTicker.accept(be);
            return;
        }
        // The first server tick starts the clock and settles active at once, instead of waiting
        // for its staggered slot.
        if (be.anchor == Long.MIN_VALUE) {
            be.anchor = level.getGameTime();
            be.update();
            be.sync();
        } else if (level.getGameTime() % 5L == Math.floorMod(pos.asLong(), 5)) {
            // spread the power checks of different factories over the ticks
            be.update();
        }
        // Marks the entity dirty every 100 running ticks so saves keep storing a recent clock.
        if (be.active && level.getGameTime() % 100L == 0L) be.setChanged();
    }

    private void sync() {
        setChanged();
        if (level != null) level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 2);
    }

    @Override
    protected void writeLaserNbt(final CompoundTag tag, final InventoryNbt inv) {
        tag.putBoolean("Enabled", enabled);
        tag.putBoolean("Active", active);
        tag.putBoolean("Sounds", sounds);
        tag.putInt("Control", control);
        // Elapsed stores the full running total and Clock the save's game time, which becomes
        // anchor on load.
        tag.putLong("Elapsed", ticks());
        tag.putLong("Clock", now());
    }

    @Override
    protected void readLaserNbt(final CompoundTag tag, final InventoryNbt inv) {
        if (tag.isEmpty()) return;
        enabled = tag.getBooleanOr("Enabled", false);
        active = tag.getBooleanOr("Active", false);
        control = Mth.clamp(tag.getIntOr("Control", 0), 0, 2);
        // Sounds default to on when the key is absent; the other flags default to off.
        sounds = !tag.contains("Sounds") || tag.getBooleanOr("Sounds", false);
        elapsed = Math.max(0L, Math.min(1_000_000_000_000L, tag.getLongOr("Elapsed", 0L)));
        // Clamping to zero or above means a loaded anchor never equals the unstarted marker.
        anchor = Math.max(0L, Math.min(1_000_000_000_000L, tag.getLongOr("Clock", 0L)));
    }

    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() { return ClientboundBlockEntityDataPacket.create(this); }

    @Override public BlockPos screenPosition() { return worldPosition; }
    @Override
    public void writeScreenOpeningData(final ServerPlayer player, final FriendlyByteBuf buf) {
        buf.writeBlockPos(worldPosition);
    }

    @Override public Component getDisplayName() { return Component.translatable("block.justify_portal_gun.turret_factory"); }

    @Override
    public AbstractContainerMenu createMenu(final int id, final Inventory inv, final Player player) {
        // Players who are not permitted get null, so no menu opens.
        return PortalAuthoringScreenHandler.permitted(player)
                ? new TurretFactoryScreenHandler(id, inv, this)
                : null;
    }

    public AABB getRenderBoundingBox() {
        return ((TurretFactoryBlock) getBlockState().getBlock())
                .bounds(worldPosition, getBlockState().getValue(TurretFactoryBlock.FACING));
    }
}
