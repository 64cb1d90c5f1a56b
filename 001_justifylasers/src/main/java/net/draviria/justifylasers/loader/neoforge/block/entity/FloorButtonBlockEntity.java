/*
 * Drives a multi-cell pressure plate. Every other game tick, tick() checks that each cell of the
 * size-by-size footprint still has support, looks for an accepted entity touching the plate, and
 * keeps the plate pressed through a release countdown. When the state changes, it records the
 * current animation progress and the game time, which progress() later interpolates from. sync()
 * then writes PRESSED and VARIANT into every matching cell block and notifies neighbours so they
 * see output(). configure() replaces the settings and clears the press state when the mode changes
 * or the button is disabled.
 */
package net.draviria.justifylasers.loader.neoforge.block.entity;

import net.draviria.justifylasers.loader.neoforge.block.FloorButtonBlock;
import net.draviria.justifylasers.loader.neoforge.button.FloorButtonContact;
import net.draviria.justifylasers.loader.neoforge.button.FloorButtonSettings;
import net.draviria.justifylasers.loader.neoforge.geometry.DeviceMount;
import net.draviria.justifylasers.loader.neoforge.platform.InventoryNbt;
import net.draviria.justifylasers.loader.neoforge.platform.LaserBlockEntity;
import net.draviria.justifylasers.loader.neoforge.platform.LaserScreenFactory;
import net.draviria.justifylasers.loader.neoforge.registry.ModPortals;
import net.draviria.justifylasers.loader.neoforge.screen.FloorButtonScreenHandler;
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
     * Remaining hold time in ticks after contact ends. It is refreshed to releaseTicks while
     * something touches the plate and lowered by 2 on each checked tick.
     */
    private int release;
    /**
     * Game time of the last press or release. Long.MIN_VALUE means no change has happened yet, so
     * progress() snaps straight to the end value.
     */
    private long changedAt = Long.MIN_VALUE;
    /**
     * Animation progress from 0 to 1 captured at the last change, so a reversal mid-travel
     * continues from where the plate was.
     */
    private float fromPress;

    public FloorButtonBlockEntity(BlockPos pos, BlockState state) { super(ModPortals.FLOOR_BUTTON_ENTITY, pos, state); }

    public FloorButtonSettings settings() { return settings; }

    public boolean pressed() { return pressed; }

    public int output() { return settings.output(pressed); }

    public Direction facing() { return getBlockState().getValue(FloorButtonBlock.FACING); }

    public int size() { return getBlockState().getValue(FloorButtonBlock.SIZE); }

    public Direction mount() { return DeviceMount.of(getBlockState()); }

    public Vec3 center() { return FloorButtonBlock.center(worldPosition, getBlockState()); }

    public void configure(FloorButtonSettings next) {
        // A mode switch or disabling drops any held press and animation, because duration and
        // surface height depend on the mode. Changing other fields keeps the current press.
        boolean reset = next.mode() != settings.mode() || !next.enabled();
        settings = next;
        if (reset) {
            pressed = false;
            release = 0;
            changedAt = Long.MIN_VALUE;
            fromPress = 0.0F;
        }
        sync();
    }

    /**
     * Moves at a constant rate toward the target, so a partial trip takes a proportional share of
     * the full duration (11.25 ticks for mode 0, 25 otherwise). Example: in mode 0, pressed with
     * fromPress 0.5, the trip spans 5.625 ticks. At 2 elapsed ticks plus delta 0.25, t is 0.4 and
     * the result is 0.7. The 0.001 floor keeps the divisor above zero when the plate already sits
     * at its target.
     */
    public float progress(float delta) {
        if (level == null || changedAt == Long.MIN_VALUE) return pressed ? 1.0F : 0.0F;
        double duration = settings.mode() == 0 ? 11.25 : 25.0;
        double distance = Math.abs((pressed ? 1 : 0) - fromPress);
        double t = Mth.clamp((level.getGameTime() - changedAt + (double) delta) / (duration * Math.max(0.001, distance)), 0.0, 1.0);
        return (float) (fromPress + ((pressed ? 1 : 0) - fromPress) * t);
    }

    public static void tick(Level level, BlockPos pos, BlockState state, FloorButtonBlockEntity blockEntity) {
        // Runs every second tick, so the release countdown below steps by 2.
        if ((level.getGameTime() & 1L) != 0) return;
        for (int i = 0; i < blockEntity.size() * blockEntity.size(); i++) {
            BlockPos cell = FloorButtonBlock.cell(pos, state, i);
            // An unloaded cell skips the whole tick, contact detection included, so support is
            // never judged from a missing chunk.
            if (!level.hasChunkAt(cell)) return;
            if (!FloorButtonBlock.supported(level, cell, blockEntity.mount())) {
                // Any unsupported cell breaks the whole button at its origin with drops. It
                // returns at once because this entity is being removed.
                level.destroyBlock(pos, true);
                return;
            }
        }

        boolean next = false;
        if (blockEntity.settings.enabled()) {
            Vec3 center = blockEntity.center();
            Vec3 local = DeviceMount.local(pos, center, blockEntity.mount());
            // The search box covers the footprint, 0.46 blocks each way per unit of size, from
            // just above the mount face to 1.1 up. It is built in mount-local space and turned by
            // DeviceMount. FloorButtonContact then does the exact test against the surface height
            // for the current pressed state.
            AABB box = DeviceMount.box(pos, new AABB(local.x - blockEntity.size() * 0.46, 0.02, local.z - blockEntity.size() * 0.46,
                    local.x + blockEntity.size() * 0.46, 1.1, local.z + blockEntity.size() * 0.46), blockEntity.mount());
            double height = FloorButtonBlock.surface(blockEntity.settings.mode(), blockEntity.pressed, blockEntity.size());
            for (Entity entity : level.getEntities((Entity) null, box, e -> FloorButtonContact.accepts(e, blockEntity.settings.mode()))) {
                if (FloorButtonContact.touches(entity, center, blockEntity.settings.mode(), height, blockEntity.size() / 2.0, blockEntity.mount())) {
                    next = true;
                    break;
                }
            }
        }
        // Example with releaseTicks 5: after contact ends, the countdown goes 3, then 1, then 0.
        // The plate stays down for two more checked ticks and releases on the third. With
        // releaseTicks 0 it releases on the first tick without contact.
        if (next) blockEntity.release = blockEntity.settings.releaseTicks();
        else if (blockEntity.release > 0) {
            blockEntity.release = Math.max(0, blockEntity.release - 2);
            next = blockEntity.release > 0;
        }
        if (next == blockEntity.pressed) return;
        // Progress must be read before pressed flips, because progress() interpolates toward the
        // current pressed value.
        blockEntity.fromPress = blockEntity.progress(0.0F);
        blockEntity.pressed = next;
        blockEntity.changedAt = level.getGameTime();
        blockEntity.sync();
        if (blockEntity.settings.sounds()) {
            // The sound table holds two entries per mode, press then release. A null entry plays
            // nothing.
            SoundEvent sound = ModPortals.FLOOR_BUTTON_SOUNDS[blockEntity.settings.mode() * 2 + (next ? 0 : 1)];
            if (sound != null) level.playSound(null, blockEntity.center().x, blockEntity.center().y, blockEntity.center().z,
                    sound, SoundSource.BLOCKS, 0.75F, 1.0F);
        }
    }

    /**
     * Only cells that are still this button with a matching PART index and SIZE are updated, so a
     * partly replaced footprint is skipped cell by cell. Flag 3 updates neighbours and sends the
     * change to clients. The extra neighbour update reaches the block one step opposite the mount
     * direction. The final sendBlockUpdated lets clients receive getUpdatePacket with the entity
     * data.
     */
    private void sync() {
        setChanged();
        if (level == null) return;
        for (int i = 0; i < size() * size(); i++) {
            BlockPos cell = FloorButtonBlock.cell(worldPosition, getBlockState(), i);
            BlockState old = level.getBlockState(cell);
            if (!old.is(ModPortals.FLOOR_BUTTON) || old.getValue(FloorButtonBlock.PART) != i || old.getValue(FloorButtonBlock.SIZE) != size()) continue;
            level.setBlock(cell, old.setValue(FloorButtonBlock.PRESSED, pressed).setValue(FloorButtonBlock.VARIANT, settings.mode()), 3);
            level.updateNeighborsAt(cell, ModPortals.FLOOR_BUTTON);
            level.updateNeighborsAt(cell.relative(mount().getOpposite()), ModPortals.FLOOR_BUTTON);
        }
        level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 2);
    }

    @Override
    protected void writeLaserNbt(CompoundTag tag, InventoryNbt inventory) {
        tag.put("Settings", settings.write());
        tag.putBoolean("Pressed", pressed);
        tag.putInt("Release", release);
        tag.putLong("ChangedAt", changedAt);
        tag.putFloat("From", fromPress);
    }

    @Override
    protected void readLaserNbt(CompoundTag tag, InventoryNbt inventory) {
        settings = FloorButtonSettings.read(tag.getCompoundOrEmpty("Settings"));
        pressed = tag.getBooleanOr("Pressed", false);
        // Loaded values are bounded. Release is held to 0..1200, and a non-finite or out-of-range
        // From is held to 0..1. A missing ChangedAt restores the no-change sentinel.
        release = Mth.clamp(tag.getIntOr("Release", 0), 0, 1200);
        changedAt = tag.contains("ChangedAt") ? tag.getLongOr("ChangedAt", 0L) : Long.MIN_VALUE;
        float from = tag.getFloatOr("From", 0.0F);
        fromPress = Float.isFinite(from) ? Mth.clamp(from, 0.0F, 1.0F) : 0.0F;
    }

    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() { return ClientboundBlockEntityDataPacket.create(this); }

    @Override
    public BlockPos screenPosition() { return worldPosition; }

    @Override
    public void writeScreenOpeningData(ServerPlayer player, FriendlyByteBuf buffer) { buffer.writeBlockPos(worldPosition); }

    @Override
    public Component getDisplayName() { return Component.translatable("block.justify_portal_gun.floor_button"); }

    @Override
    public AbstractContainerMenu createMenu(int id, Inventory inventory, Player player) { return new FloorButtonScreenHandler(id, inventory, this); }

    public AABB getRenderBoundingBox() { return FloorButtonBlock.footprint(worldPosition, getBlockState()).inflate(0.05); }
}
