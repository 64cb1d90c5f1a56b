/*
 * Runs a floor button that spans size × size cells, with this entity holding the state for all of
 * them. On even game ticks it destroys the button if any cell lost support. Otherwise it looks for
 * accepted entities in a box above the pad, holds the press through a release countdown, and when
 * the pressed state changes it records where the animation starts, pushes PRESSED and VARIANT into
 * each cell's block state, notifies neighbours and plays a sound. progress() turns that recorded
 * change into a smooth 0..1 value for rendering.
 */
package net.draviria.justifylasers.block.entity;

import net.draviria.justifylasers.block.FloorButtonBlock;
import net.draviria.justifylasers.button.FloorButtonContact;
import net.draviria.justifylasers.button.FloorButtonSettings;
import net.draviria.justifylasers.geometry.DeviceMount;
import net.draviria.justifylasers.platform.InventoryNbt;
import net.draviria.justifylasers.platform.LaserBlockEntity;
import net.draviria.justifylasers.platform.LaserScreenFactory;
import net.draviria.justifylasers.registry.ModPortals;
import net.draviria.justifylasers.screen.FloorButtonScreenHandler;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class FloorButtonBlockEntity extends LaserBlockEntity implements LaserScreenFactory {
    private FloorButtonSettings settings = FloorButtonSettings.DEFAULT;
    private boolean pressed;
    /**
     * Ticks left before the button lifts. It is refilled to releaseTicks while occupied and drops
     * by 2 per run because tick() only does work on every other game tick.
     */
    private int release;
    /**
     * Long.MIN_VALUE means no transition has been recorded; progress() then snaps straight to 0 or
     * 1.
     */
    private long changedAt = Long.MIN_VALUE;
    /**
     * The animation position at the moment of the last change, so a reversal starts from where the
     * pad actually was.
     */
    private float fromPress;

    public FloorButtonBlockEntity(BlockPos pos, BlockState state) {
        super(ModPortals.FLOOR_BUTTON_ENTITY, pos, state);
    }

    public FloorButtonSettings settings() {
        return this.settings;
    }

    public boolean pressed() {
        return this.pressed;
    }

    public int output() {
        return this.settings.output(this.pressed);
    }

    public Direction facing() {
        return this.getBlockState().getValue(FloorButtonBlock.FACING);
    }

    public int size() {
        return this.getBlockState().getValue(FloorButtonBlock.SIZE);
    }

    public Direction mount() {
        return DeviceMount.of(this.getBlockState());
    }

    public Vec3 center() {
        return FloorButtonBlock.center(this.worldPosition, this.getBlockState());
    }

    public void configure(FloorButtonSettings next) {
        // A mode change or disabling clears the press and the animation state, so no stale press
        // survives.
        boolean reset = next.mode() != this.settings.mode() || !next.enabled();
        this.settings = next;
        if (reset) {
            this.pressed = false;
            this.release = 0;
            this.changedAt = Long.MIN_VALUE;
            this.fromPress = 0.0f;
        }
        this.sync();
    }

    /**
     * Interpolates from fromPress toward 0 or 1. A full travel takes 11.25 ticks in mode 0 and 25
     * otherwise, scaled by the distance left; the 0.001 floor avoids dividing by zero. Example:
     * mode 0 going from 0.4 to 1 gives distance 0.6 and 6.75 ticks, so 3 ticks later t≈0.444 and
     * the result is ≈0.667.
     */
    public float progress(float delta) {
        if (this.level == null || this.changedAt == Long.MIN_VALUE) {
            return this.pressed ? 1.0f : 0.0f;
        }
        double duration = this.settings.mode() == 0 ? 11.25 : 25.0;
        double distance = Math.abs((this.pressed ? 1 : 0) - this.fromPress);
        double t = Mth.clamp(
                (this.level.getGameTime() - this.changedAt + (double) delta) / (duration * Math.max(0.001, distance)),
                0.0,
                1.0);
        return (float) (this.fromPress + ((this.pressed ? 1 : 0) - this.fromPress) * t);
    }

    public static void tick(Level level, BlockPos pos, BlockState state, FloorButtonBlockEntity blockEntity) {
        if ((level.getGameTime() & 1L) != 0L) {
            return;
        }
        // An unloaded cell ends the tick without changing anything; an unsupported cell destroys
        // the button at pos with drops.
        for (int i = 0; i < blockEntity.size() * blockEntity.size(); i++) {
            BlockPos cell = FloorButtonBlock.cell(pos, state, i);
            if (!level.hasChunkAt(cell)) {
                return;
            }
            if (!FloorButtonBlock.supported(level, cell, blockEntity.mount())) {
                level.destroyBlock(pos, true);
                return;
            }
        }
        boolean occupied = false;
        if (blockEntity.settings.enabled()) {
            Vec3 center = blockEntity.center();
            Vec3 local = DeviceMount.local(pos, center, blockEntity.mount());
            // The box is centred on the pad, reaches 0.46 × size on each side and runs from 0.02
            // to 1.1 in height, in local coordinates that DeviceMount.box maps for the mount.
            AABB box = DeviceMount.box(
                    pos,
                    new AABB(
                            local.x - blockEntity.size() * 0.46,
                            0.02,
                            local.z - blockEntity.size() * 0.46,
                            local.x + blockEntity.size() * 0.46,
                            1.1,
                            local.z + blockEntity.size() * 0.46),
                    blockEntity.mount());
            // The contact height depends on mode, current press state and size, and
            // FloorButtonContact.touches tests each candidate against it.
            double height = FloorButtonBlock.surface(blockEntity.settings.mode(), blockEntity.pressed, blockEntity.size());
            for (Entity e : level.getEntities(
                    (Entity) null,
                    box,
                    entity -> FloorButtonContact.accepts(entity, blockEntity.settings.mode()))) {
                if (FloorButtonContact.touches(
                        e,
                        center,
                        blockEntity.settings.mode(),
                        height,
                        blockEntity.size() / 2.0,
                        blockEntity.mount())) {
                    occupied = true;
                    break;
                }
            }
        }
        // Example with releaseTicks 10: once the entity leaves, release goes 8, 6, 4, 2, 0 over
        // five runs, so the button lifts about 10 game ticks later.
        boolean next = occupied;
        if (occupied) {
            blockEntity.release = blockEntity.settings.releaseTicks();
        } else if (blockEntity.release > 0) {
            blockEntity.release = Math.max(0, blockEntity.release - 2);
            next = blockEntity.release > 0;
        }
        if (next != blockEntity.pressed) {
            // progress(0) has to be sampled before pressed flips, so the new animation continues
            // from the current position.
            blockEntity.fromPress = blockEntity.progress(0.0f);
            blockEntity.pressed = next;
            blockEntity.changedAt = level.getGameTime();
            blockEntity.sync();
            if (blockEntity.settings.sounds()) {
                // The sound table holds two entries per mode: the press sound and then the release
                // sound. A null entry plays nothing.
                SoundEvent sound = ModPortals.FLOOR_BUTTON_SOUNDS[blockEntity.settings.mode() * 2 + (next ? 0 : 1)];
                if (sound != null) {
                    level.playSound(
                            null,
                            blockEntity.center().x,
                            blockEntity.center().y,
                            blockEntity.center().z,
                            sound,
                            SoundSource.BLOCKS,
                            0.75f,
                            1.0f);
                }
            }
        }
    }

    private void sync() {
        this.setChanged();
        if (this.level == null) {
            return;
        }
        // Only cells that are still this button type with the matching PART index and SIZE are
        // rewritten. Each one gets neighbour updates at the cell and at the block behind the mount
        // side, so redstone changes reach the supporting block too.
        for (int i = 0; i < this.size() * this.size(); i++) {
            BlockPos cell = FloorButtonBlock.cell(this.worldPosition, this.getBlockState(), i);
            BlockState cellState = this.level.getBlockState(cell);
            if (cellState.is(ModPortals.FLOOR_BUTTON)
                    && cellState.getValue(FloorButtonBlock.PART) == i
                    && cellState.getValue(FloorButtonBlock.SIZE) == this.size()) {
                this.level.setBlock(
                        cell,
                        cellState
                                .setValue(FloorButtonBlock.PRESSED, this.pressed)
                                .setValue(FloorButtonBlock.VARIANT, this.settings.mode()),
                        3);
                this.level.updateNeighborsAt(cell, ModPortals.FLOOR_BUTTON);
                this.level.updateNeighborsAt(cell.relative(this.mount().getOpposite()), ModPortals.FLOOR_BUTTON);
            }
        }
        this.level.sendBlockUpdated(this.worldPosition, this.getBlockState(), this.getBlockState(), 2);
    }

    @Override
    protected void writeLaserNbt(CompoundTag tag, InventoryNbt inventory) {
        tag.put("Settings", this.settings.write());
        tag.putBoolean("Pressed", this.pressed);
        tag.putInt("Release", this.release);
        tag.putLong("ChangedAt", this.changedAt);
        tag.putFloat("From", this.fromPress);
    }

    @Override
    protected void readLaserNbt(CompoundTag tag, InventoryNbt inventory) {
        this.settings = FloorButtonSettings.read(tag.getCompoundOrEmpty("Settings"));
        this.pressed = tag.getBooleanOr("Pressed", false);
        // Release is clamped to 0..1200, and a non-finite or out-of-range From is forced into 0..1
        // so progress() stays in range.
        this.release = Mth.clamp(tag.getIntOr("Release", 0), 0, 1200);
        this.changedAt = tag.contains("ChangedAt") ? tag.getLongOr("ChangedAt", 0L) : Long.MIN_VALUE;
        float from = tag.getFloatOr("From", 0.0f);
        this.fromPress = Float.isFinite(from) ? Mth.clamp(from, 0.0f, 1.0f) : 0.0f;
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
        return Component.translatable("block.justify_portal_gun.floor_button");
    }

    @Override
    public AbstractContainerMenu createMenu(int id, Inventory inv, Player player) {
        return new FloorButtonScreenHandler(id, inv, this);
    }

    /**
     * Uses the whole multi-cell footprint so the pad is not culled when only this cell is
     * off-screen.
     */
    public AABB getRenderBoundingBox() {
        return FloorButtonBlock.footprint(this.worldPosition, this.getBlockState()).inflate(0.05);
    }
}
