/*
 * Runs a turret factory's settings, its redstone-driven on/off state and a running clock used for
 * animation and sound. Screen settings go through setting(), which checks the range, re-evaluates
 * the state and syncs to clients. On the server, tick() starts the clock on the first tick and
 * polls the block's inputs every five ticks. The clock is split into elapsed ticks plus an anchor
 * game time, so it can stop and restart without losing time, and it survives saving because NBT
 * stores both values.
 */
package net.draviria.justifylasers.loader.forge.block.entity;

import java.util.function.Consumer;

import net.draviria.justifylasers.loader.forge.block.TurretFactoryBlock;
import net.draviria.justifylasers.loader.forge.platform.InventoryNbt;
import net.draviria.justifylasers.loader.forge.platform.LaserBlockEntity;
import net.draviria.justifylasers.loader.forge.platform.LaserScreenFactory;
import net.draviria.justifylasers.loader.forge.registry.ModPortals;
import net.draviria.justifylasers.loader.forge.screen.PortalAuthoringScreenHandler;
import net.draviria.justifylasers.loader.forge.screen.TurretFactoryScreenHandler;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

public final class TurretFactoryBlockEntity extends LaserBlockEntity implements LaserScreenFactory {
    /**
     * Hook run on client ticks in place of server logic; it does nothing until replaced.
     */
    public static Consumer<TurretFactoryBlockEntity> clientTicker = entity -> {};
    private boolean enabled = true;
    private boolean active = true;
    private boolean sounds = true;
    /**
     * Redstone mode used by update(): 0 runs always, 1 runs only with an enable input, and 2 runs
     * only without one.
     */
    private int control;
    // Running time is kept as the ticks accumulated so far plus the game time since the last anchor.
    private long elapsed, anchor = Long.MIN_VALUE;

    public TurretFactoryBlockEntity(BlockPos position, BlockState state) {
        super(ModPortals.TURRET_FACTORY_ENTITY, position, state);
    }

    /**
     * Reads the values shown on the screen; id 2 (active) can be read but not set, and unknown ids
     * read as 0.
     */
    public int value(int id) {
        return switch (id) {
            case 0 -> enabled ? 1 : 0;
            case 1 -> control;
            case 2 -> active ? 1 : 0;
            case 3 -> sounds ? 1 : 0;
            default -> 0;
        };
    }

    public boolean audible() {
        // Anchor stays at the Long.MIN_VALUE marker until the first server tick or an NBT load, so
        // sound waits for the clock to start.
        return sounds && active && anchor != Long.MIN_VALUE;
    }

    private long now() {
        return level == null ? 0 : level.getGameTime();
    }

    private long ticks() {
        // Example: elapsed 100, anchor 1000, game time 1040 gives 140; max() keeps the result from
        // falling below elapsed if the clock is behind the anchor.
        return elapsed + (active && anchor != Long.MIN_VALUE ? Math.max(0L, now() - anchor) : 0L);
    }

    public double animationSeconds(float partial) {
        // The partial-tick fraction is added only while active, so a stopped clock holds still.
        // Ticks are divided by 20 to get seconds: 140 ticks at partial 0.5 gives 7.025.
        return (ticks() + (active ? Mth.clamp(partial, 0.0f, 1.0f) : 0.0f)) / 20.0;
    }

    public void setting(int id, int value) {
        // Bad ids or values, including id 2, throw before any state changes.
        if (id == 0 && value >= 0 && value <= 1) enabled = value != 0;
        else if (id == 1 && value >= 0 && value <= 2) control = value;
        else if (id == 3 && value >= 0 && value <= 1) sounds = value != 0;
        else throw new IllegalArgumentException("Invalid factory control");
        update();
        sync();
    }

    private void update() {
        if (level == null || level.isClientSide) return;
        // Block inputs are read only when the mode uses them.
        boolean power = control != 0
            && ((TurretFactoryBlock) getBlockState().getBlock())
                .inputs(level, worldPosition, getBlockState().getValue(TurretFactoryBlock.FACING)).enable();
        boolean next = enabled && (control == 0 || control == 1 && power || control == 2 && !power);
        if (next != active) {
            // The time run so far goes into elapsed before the anchor moves, so the clock carries
            // on from the same value. Once inactive, ticks() stops adding time.
            elapsed = ticks();
            anchor = now();
            active = next;
            sync();
        }
    }

    public static void tick(Level level, BlockPos position, BlockState state, TurretFactoryBlockEntity entity) {
        if (level.isClientSide) {
            clientTicker.accept(entity);
            return;
        }
        // First server tick, whether new or not loaded from NBT: start the clock, then set the
        // state right away.
        if (entity.anchor == Long.MIN_VALUE) {
            entity.anchor = level.getGameTime();
            entity.update();
            entity.sync();
        } else if (level.getGameTime() % 5L == Math.floorMod(position.asLong(), 5))
            entity.update();
        // Marks the entity dirty every 100 ticks while running, so the saved Elapsed keeps up with
        // the clock.
        if (entity.active && level.getGameTime() % 100L == 0L) entity.setChanged();
    }

    private void sync() {
        setChanged();
        if (level != null) level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
    }

    @Override protected void writeLaserNbt(CompoundTag tag, InventoryNbt inventory) {
        tag.putBoolean("Enabled", enabled);
        tag.putBoolean("Active", active);
        tag.putBoolean("Sounds", sounds);
        tag.putInt("Control", control);
        // Saves the full current run plus the clock. On load, the clock becomes the anchor and
        // counting resumes from there.
        tag.putLong("Elapsed", ticks());
        tag.putLong("Clock", now());
    }

    @Override protected void readLaserNbt(CompoundTag tag, InventoryNbt inventory) {
        // An empty tag leaves the default state.
        if (tag.isEmpty()) return;
        enabled = tag.getBoolean("Enabled");
        active = tag.getBoolean("Active");
        control = Mth.clamp(tag.getInt("Control"), 0, 2);
        // Older data without Sounds keeps sound on.
        sounds = !tag.contains("Sounds") || tag.getBoolean("Sounds");
        // Elapsed and Clock are clamped to 0 through one trillion, which also clears the
        // not-started marker.
        elapsed = Math.max(0L, Math.min(1_000_000_000_000L, tag.getLong("Elapsed")));
        anchor = Math.max(0L, Math.min(1_000_000_000_000L, tag.getLong("Clock")));
    }

    public ClientboundBlockEntityDataPacket toUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override public BlockPos screenPosition() { return worldPosition; }
    @Override public void writeScreenOpeningData(ServerPlayer player, FriendlyByteBuf buffer) { buffer.writeBlockPos(worldPosition); }
    @Override public Component getDisplayName() { return Component.translatable("block.justify_portal_gun.turret_factory"); }

    @Override public AbstractContainerMenu createMenu(int id, Inventory inventory, Player player) {
        // Returns null for players that PortalAuthoringScreenHandler.permitted rejects, so no menu
        // opens.
        return PortalAuthoringScreenHandler.permitted(player) ? new TurretFactoryScreenHandler(id, inventory, this) : null;
    }

    @Override public AABB getRenderBoundingBox() {
        return ((TurretFactoryBlock) getBlockState().getBlock())
            .bounds(worldPosition, getBlockState().getValue(TurretFactoryBlock.FACING));
    }

    @Override public Packet getUpdatePacket() { return toUpdatePacket(); }
}
