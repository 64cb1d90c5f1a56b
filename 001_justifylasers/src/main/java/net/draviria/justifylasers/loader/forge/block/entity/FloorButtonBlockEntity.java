/*
 * Drives a floor button that covers a square of cells, turning entities standing on its pad into a
 * pressed state that is held for a release delay. On every second game tick, tick breaks the
 * button if a cell has lost its support, then senses qualifying entities over the pad and updates
 * the press and its countdown. Each flip records the current animation progress and the game time,
 * so progress() can interpolate the press animation. sync() then copies the pressed flag and the
 * mode into each body block and notifies its neighbours.
 */
package net.draviria.justifylasers.loader.forge.block.entity;

import net.draviria.justifylasers.loader.forge.block.FloorButtonBlock;
import net.draviria.justifylasers.loader.forge.button.FloorButtonContact;
import net.draviria.justifylasers.loader.forge.button.FloorButtonSettings;
import net.draviria.justifylasers.loader.forge.geometry.DeviceMount;
import net.draviria.justifylasers.loader.forge.platform.InventoryNbt;
import net.draviria.justifylasers.loader.forge.platform.LaserBlockEntity;
import net.draviria.justifylasers.loader.forge.platform.LaserScreenFactory;
import net.draviria.justifylasers.loader.forge.registry.ModPortals;
import net.draviria.justifylasers.loader.forge.screen.FloorButtonScreenHandler;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerPlayer;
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
     * Release countdown in game ticks. It is refilled from the settings while the pad is occupied
     * and drops by 2 on each evaluated tick, so the button stays pressed until it reaches 0.
     */
    private int release;
    /**
     * Game time of the last change of the pressed state. Long.MIN_VALUE means no animation has
     * started, and progress() then snaps straight to 0 or 1.
     */
    private long changedAt = Long.MIN_VALUE;
    /**
     * Animation progress (0..1) captured when the pressed state last flipped. It is the start
     * point of the interpolation in progress().
     */
    private float fromPress;

    public FloorButtonBlockEntity(BlockPos position, BlockState state) {
        super(ModPortals.FLOOR_BUTTON_ENTITY, position, state);
    }

    public FloorButtonSettings settings() {
        return settings;
    }

    public boolean pressed() {
        return pressed;
    }

    public int output() {
        return settings.output(pressed);
    }

    public Direction facing() {
        return getBlockState().getValue(FloorButtonBlock.FACING);
    }

    public int size() {
        return getBlockState().getValue(FloorButtonBlock.SIZE);
    }

    public Direction mount() {
        return DeviceMount.of(getBlockState());
    }

    public Vec3 center() {
        return FloorButtonBlock.center(worldPosition, getBlockState());
    }

    /**
     * A mode change or disabling resets the press, the countdown and the animation anchors, so the
     * new mechanism starts released with no stale animation. Other setting changes keep the
     * current press. sync() always runs, so block states pick up the new mode.
     */
    public void configure(FloorButtonSettings next) {
        var mechanismChanged = next.mode() != settings.mode() || !next.enabled();
        settings = next;
        if (mechanismChanged) {
            pressed = false;
            release = 0;
            changedAt = Long.MIN_VALUE;
            fromPress = 0;
        }
        sync();
    }

    /**
     * Interpolates from fromPress toward the target (1 pressed, 0 released) over a time scaled by
     * the distance left to travel. Example in mode 0: going from 0.5 to 1 takes 11.25 × 0.5 =
     * 5.625 ticks. Three ticks after the change, amount is 3 / 5.625 ≈ 0.533, giving 0.5 + 0.5 ×
     * 0.533 ≈ 0.767. The 0.001 floor keeps the divisor nonzero when the value is already at the
     * target.
     */
    public float progress(float partialTick) {
        if (level == null || changedAt == Long.MIN_VALUE) return pressed ? 1 : 0;
        var ticks = settings.mode() == 0 ? 11.25 : 25;
        var distance = Math.abs((pressed ? 1 : 0) - fromPress);
        var amount = Mth.clamp((level.getGameTime() - changedAt + (double) partialTick) / (ticks * Math.max(0.001, distance)), 0, 1);
        return (float) (fromPress + ((pressed ? 1 : 0) - fromPress) * amount);
    }

    public static void tick(Level level, BlockPos position, BlockState state, FloorButtonBlockEntity entity) {
        // Evaluated on every second tick only; the release countdown steps by 2 accordingly.
        if ((level.getGameTime() & 1) != 0) return;
        // Every one of the size×size cells must be loaded and supported. An unloaded cell skips
        // the whole tick, and an unsupported cell destroys the button with drops.
        for (var part = 0; part < entity.size() * entity.size(); part++) {
            var cell = FloorButtonBlock.cell(position, state, part);
            if (!level.hasChunkAt(cell)) return;
            if (!FloorButtonBlock.supported(level, cell, entity.mount())) {
                level.destroyBlock(position, true);
                return;
            }
        }

        // The sensor runs only while the button is enabled; a disabled button counts as
        // unoccupied.
        var occupied = false;
        if (entity.settings.enabled()) {
            var center = entity.center();
            var localCenter = DeviceMount.local(position, center, entity.mount());
            // The half-width is 0.46 per cell, so a size-2 button senses a 1.84-block square in
            // local space, from 0.02 to 1.1 above the mount. DeviceMount.box maps that box into
            // the world.
            var half = entity.size() * 0.46;
            var local = new AABB(localCenter.x - half, 0.02, localCenter.z - half, localCenter.x + half, 1.1, localCenter.z + half);
            var sensor = DeviceMount.box(position, local, entity.mount());
            var surface = FloorButtonBlock.surface(entity.settings.mode(), entity.pressed, entity.size());
            // The box query prefilters candidates with accepts. touches then tests each one
            // against the surface height for the current press state, and the first hit is enough.
            for (var contact : level.getEntities((Entity) null, sensor,
                    candidate -> FloorButtonContact.accepts(candidate, entity.settings.mode()))) {
                if (FloorButtonContact.touches(contact, center, entity.settings.mode(), surface, entity.size() / 2.0, entity.mount())) {
                    occupied = true;
                    break;
                }
            }
        }

        // Example with releaseTicks 10: while occupied, release stays 10. After the entity leaves,
        // the evaluations give 8, 6, 4, 2, 0, and the button releases at 0, about 10 ticks later.
        // With releaseTicks 0 it releases as soon as nothing touches it.
        var desired = occupied;
        if (occupied) entity.release = entity.settings.releaseTicks();
        else if (entity.release > 0) {
            entity.release = Math.max(0, entity.release - 2);
            desired = entity.release > 0;
        }

        if (desired == entity.pressed) return;
        // fromPress is captured before pressed flips, because progress() still aims at the old
        // target here. This lets a reversal mid-animation continue from its current point instead
        // of jumping.
        entity.fromPress = entity.progress(0);
        entity.pressed = desired;
        entity.changedAt = level.getGameTime();
        entity.sync();
        if (!entity.settings.sounds()) return;
        // Sounds are stored two per mode, with the even slot for the press and the odd slot for
        // the release. A null entry plays nothing.
        var sound = ModPortals.FLOOR_BUTTON_SOUNDS[entity.settings.mode() * 2 + (desired ? 0 : 1)];
        if (sound != null) {
            level.playSound(null, entity.center().x, entity.center().y, entity.center().z,
                    sound, SoundSource.BLOCKS, 0.75F, 1.0F);
        }
    }

    /**
     * Writes the pressed flag and the mode into each cell that still belongs to this button: the
     * same block, the expected part index and the same size. Foreign blocks are skipped.
     * Neighbours are notified at the cell and at the block opposite the mount direction. setBlock
     * flag 3 updates neighbours and clients, and the final sendBlockUpdated pushes this entity's
     * data to clients.
     */
    private void sync() {
        setChanged();
        if (level == null) return;
        for (var part = 0; part < size() * size(); part++) {
            var cell = FloorButtonBlock.cell(worldPosition, getBlockState(), part);
            var body = level.getBlockState(cell);
            if (!body.is(ModPortals.FLOOR_BUTTON) || body.getValue(FloorButtonBlock.PART) != part
                    || body.getValue(FloorButtonBlock.SIZE) != size()) continue;
            level.setBlock(cell, body.setValue(FloorButtonBlock.PRESSED, pressed)
                    .setValue(FloorButtonBlock.VARIANT, settings.mode()), 3);
            level.updateNeighborsAt(cell, ModPortals.FLOOR_BUTTON);
            level.updateNeighborsAt(cell.relative(mount().getOpposite()), ModPortals.FLOOR_BUTTON);
        }
        level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 2);
    }

    @Override
    protected void writeLaserNbt(CompoundTag tag, InventoryNbt nbt) {
        tag.put("Settings", settings.write());
        tag.putBoolean("Pressed", pressed);
        tag.putInt("Release", release);
        tag.putLong("ChangedAt", changedAt);
        tag.putFloat("From", fromPress);
    }

    /**
     * Release is clamped to 0..1200, and From to a finite value in 0..1. A missing ChangedAt falls
     * back to Long.MIN_VALUE, so progress() shows a settled state.
     */
    @Override
    protected void readLaserNbt(CompoundTag tag, InventoryNbt nbt) {
        settings = FloorButtonSettings.read(tag.getCompound("Settings"));
        pressed = tag.getBoolean("Pressed");
        release = Mth.clamp(tag.getInt("Release"), 0, 1200);
        changedAt = tag.contains("ChangedAt") ? tag.getLong("ChangedAt") : Long.MIN_VALUE;
        var from = tag.getFloat("From");
        fromPress = Float.isFinite(from) ? Mth.clamp(from, 0, 1) : 0;
    }

    public ClientboundBlockEntityDataPacket toUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public BlockPos screenPosition() {
        return worldPosition;
    }

    @Override
    public void writeScreenOpeningData(ServerPlayer player, FriendlyByteBuf buf) {
        buf.writeBlockPos(worldPosition);
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("block.justify_portal_gun.floor_button");
    }

    @Override
    public AbstractContainerMenu createMenu(int windowId, Inventory inventory, Player player) {
        return new FloorButtonScreenHandler(windowId, inventory, this);
    }

    /**
     * Render bounds cover the whole multi-cell footprint plus a 0.05 margin, rather than just this
     * block.
     */
    @Override
    public AABB getRenderBoundingBox() {
        return FloorButtonBlock.footprint(worldPosition, getBlockState()).inflate(0.05);
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return toUpdatePacket();
    }
}
