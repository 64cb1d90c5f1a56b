/*
 * Holds one placed vacuum tube: its anchor point, its orientation from block state, the blocks it
 * covers and cached paths between ports. It also stores the settings for on/off, control mode,
 * speed and output port. Local tube coordinates map to world space through anchor and basis, and
 * per-block shapes are rebuilt lazily after the anchor moves or a tag is read. On server ticks it
 * places missing tube part blocks in its footprint and, on a staggered schedule, re-evaluates
 * redstone after a setting or power change. The tube is tracked in TubeNetwork every tick, and
 * removed from it before the anchor or loaded data changes and on removal.
 */
package net.draviria.justifylasers.loader.neoforge.block.entity;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.draviria.justifylasers.loader.neoforge.block.VacuumTubeBlock;
import net.draviria.justifylasers.loader.neoforge.platform.InventoryNbt;
import net.draviria.justifylasers.loader.neoforge.platform.LaserBlockEntity;
import net.draviria.justifylasers.loader.neoforge.platform.LaserScreenFactory;
import net.draviria.justifylasers.loader.neoforge.registry.ModPortals;
import net.draviria.justifylasers.loader.neoforge.screen.VacuumTubeScreenHandler;
import net.draviria.justifylasers.loader.neoforge.tube.TubeBasis;
import net.draviria.justifylasers.loader.neoforge.tube.TubeKind;
import net.draviria.justifylasers.loader.neoforge.tube.TubeNetwork;
import net.draviria.justifylasers.loader.neoforge.tube.TubePath;
import net.draviria.justifylasers.loader.neoforge.tube.TubeShapes;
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
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class VacuumTubeBlockEntity extends LaserBlockEntity implements LaserScreenFactory {
    /**
     * Anchor relative to the block's lower corner, starting at its centre; values read from a tag
     * are clamped to ±32 blocks.
     */
    private Vec3 offset = new Vec3(0.5, 0.5, 0.5);
    private boolean enabled = true;
    private boolean active = true;
    private int control;
    private int speed = 8;
    private int output = 1;
    /**
     * Set when a setting or nearby power may have changed; refresh returns early until it is set,
     * then clears it.
     */
    private boolean powerDirty = true;
    /**
     * Footprint positions waiting for a tube part block, with at most 1024 queued; they are
     * drained on the next server tick.
     */
    private final Set<BlockPos> repairs = new HashSet<>();

    public void repair(BlockPos position) { if (repairs.size() < 1024) repairs.add(position.immutable()); }

    private void repairSeams() {
        if (repairs.isEmpty()) return;
        for (BlockPos position : repairs)
            if (level.hasChunkAt(position) && shapes().containsKey(position.subtract(worldPosition))) {
                // Only empty spaces get a new part and existing blocks are kept; either way, a
                // part entity found there is linked back to this tube.
                if (level.isEmptyBlock(position)) level.setBlock(position, ModPortals.TUBE_PART.defaultBlockState(), Block.UPDATE_CLIENTS | Block.UPDATE_NEIGHBORS);
                if (level.getBlockEntity(position) instanceof TubePartBlockEntity part) part.add(worldPosition);
            }
        // Positions skipped above are dropped, not retried.
        repairs.clear();
    }
    /**
     * Built lazily by shapes(); null means it must be rebuilt from kind, basis and offset.
     */
    private Map<BlockPos, VoxelShape> shapes;
    private final Map<Integer, TubePath> paths = new HashMap<>();

    public VacuumTubeBlockEntity(BlockPos position, BlockState state) { super(ModPortals.VACUUM_TUBE_ENTITY, position, state); }
    public TubeKind kind() { return ((VacuumTubeBlock) getBlockState().getBlock()).kind; }
    public TubeBasis basis() { return new TubeBasis(getBlockState().getValue(VacuumTubeBlock.FACING), getBlockState().getValue(VacuumTubeBlock.UP)); }
    public Vec3 anchor() { return Vec3.atLowerCornerOf(worldPosition).add(offset); }
    public Vec3 toWorld(Vec3 point) { return anchor().add(basis().rotate(point)); }
    public Vec3 toLocal(Vec3 point) { return basis().local(point.subtract(anchor())); }
    public Vec3 port(int index) { return toWorld(kind().ports().get(index).center()); }
    public Direction portNormal(int index) { return basis().rotate(kind().ports().get(index).outward()); }
    public AABB bounds() { return basis().box(kind().bounds(), anchor()); }
    public Map<BlockPos, VoxelShape> shapes() { if (shapes == null) shapes = TubeShapes.of(kind(), basis(), offset); return shapes; }
    /**
     * Caches by input * 8 + output, so input 2 and output 3 give key 19; keys stay distinct while
     * both indices are below 8.
     */
    public TubePath path(int input, int output) { return paths.computeIfAbsent(input * 8 + output, key -> kind().path(input, output)); }

    public void anchor(Vec3 point) {
        // The tube leaves the network before its geometry changes and rejoins afterwards, with
        // shapes cleared so the footprint is recomputed from the new offset.
        TubeNetwork.remove(this);
        offset = point.subtract(Vec3.atLowerCornerOf(worldPosition));
        shapes = null;
        sync();
        TubeNetwork.track(this);
    }

    public int output() { return output; }
    public int speed() { return speed; }
    public boolean active() { return active; }
    /**
     * Indexed read for the menu: 0 is the kind ordinal, 1 enabled, 2 control, 3 speed, 4 the
     * output port and 5 active; other indices give 0.
     */
    public int value(int index) {
        return switch (index) {
            case 0 -> kind().ordinal();
            case 1 -> enabled ? 1 : 0;
            case 2 -> control;
            case 3 -> speed;
            case 4 -> output;
            case 5 -> active ? 1 : 0;
            default -> 0;
        };
    }

    public void setting(int id, int value) {
        switch (id) {
            case 1 -> enabled = value != 0;
            case 2 -> control = Mth.clamp(value, 0, 3);
            case 3 -> speed = Mth.clamp(value, 1, 16);
            // Output wraps around the port count; with 4 ports, -1 becomes 3 and 5 becomes 1.
            case 4 -> output = Math.floorMod(value, kind().ports().size());
            // Unknown ids return here without marking power dirty or syncing.
            default -> { return; }
        }
        // Marking power dirty makes the following refresh re-evaluate with the new settings at
        // once.
        powerDirty = true;
        refresh();
        sync();
    }

    public void powerChanged() { powerDirty = true; }

    private void refresh() {
        if (level == null || level.isClientSide() || !powerDirty) return;
        powerDirty = false;
        boolean powered = control != 0 && level.hasNeighborSignal(worldPosition);
        // Power is checked at the tube's own block first, then at each footprint block in a loaded
        // chunk, stopping at the first signal found.
        if (control != 0 && !powered) for (BlockPos position : shapes().keySet())
            if (level.hasChunkAt(worldPosition.offset(position)) && level.hasNeighborSignal(worldPosition.offset(position))) { powered = true; break; }
        // Mode 0 runs whenever enabled, mode 1 needs power, mode 2 needs no power, and mode 3 runs
        // whenever enabled but steers the output by power.
        boolean next = enabled && (control == 0 || control == 1 && powered || control == 2 && !powered || control == 3);
        if (next != active) { active = next; sync(); }
        if (control == 3) {
            // In mode 3, a signal selects port 0 and no signal selects port 1.
            int next2 = powered ? 0 : 1;
            if (output != next2) { output = next2; sync(); }
        }
    }

    public static void tick(Level level, BlockPos pos, BlockState state, VacuumTubeBlockEntity entity) {
        // Tracked on both sides every tick, so the tube rejoins the network after the remove call
        // in readLaserNbt.
        TubeNetwork.track(entity);
        // Refresh is attempted on one tick in four, phased by position, and still acts only when
        // power is dirty.
        if (!level.isClientSide()) { entity.repairSeams(); if (Math.floorMod(level.getGameTime() + pos.asLong(), 4) == 0) entity.refresh(); }
    }

    private void sync() { setChanged(); if (level != null) level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS); }

    @Override
    protected void writeLaserNbt(CompoundTag tag, InventoryNbt inventory) {
        tag.putDouble("AnchorX", offset.x);
        tag.putDouble("AnchorY", offset.y);
        tag.putDouble("AnchorZ", offset.z);
        tag.putBoolean("Enabled", enabled);
        tag.putBoolean("Active", active);
        tag.putInt("Control", control);
        tag.putInt("Speed", speed);
        tag.putInt("Output", output);
    }

    @Override
    protected void readLaserNbt(CompoundTag tag, InventoryNbt inventory) {
        TubeNetwork.remove(this);
        offset = new Vec3(readOffset(tag, "AnchorX"), readOffset(tag, "AnchorY"), readOffset(tag, "AnchorZ"));
        // Missing flags default to true, matching the field defaults.
        enabled = !tag.contains("Enabled") || tag.getBooleanOr("Enabled", false);
        active = !tag.contains("Active") || tag.getBooleanOr("Active", false);
        control = Mth.clamp(tag.getIntOr("Control", 0), 0, 3);
        speed = tag.contains("Speed") ? Mth.clamp(tag.getIntOr("Speed", 0), 1, 16) : 8;
        // Output is wrapped to this kind's port count and defaults to port 1 when absent.
        output = tag.contains("Output") ? Math.floorMod(tag.getIntOr("Output", 0), kind().ports().size()) : 1;
        shapes = null;
        // Shape and path caches are dropped, and power re-checked, because the loaded anchor and
        // settings replace the old ones.
        paths.clear();
        powerDirty = true;
    }

    private static double readOffset(CompoundTag tag, String key) {
        // Missing keys and non-finite values fall back to the block centre 0.5; other values are
        // clamped to -32 through 32.
        double value = tag.contains(key) ? tag.getDoubleOr(key, 0.0D) : 0.5D;
        return Double.isFinite(value) ? Mth.clamp(value, -32.0D, 32.0D) : 0.5D;
    }

    /**
     * The tube leaves the network before the block entity is removed.
     */
    @Override public void setRemoved() { TubeNetwork.remove(this); super.setRemoved(); }
    @Override public ClientboundBlockEntityDataPacket getUpdatePacket() { return ClientboundBlockEntityDataPacket.create(this); }
    @Override public BlockPos screenPosition() { return worldPosition; }
    @Override public void writeScreenOpeningData(ServerPlayer player, FriendlyByteBuf buffer) { buffer.writeBlockPos(worldPosition); }
    @Override public Component getDisplayName() { return Component.translatable(getBlockState().getBlock().getDescriptionId()); }
    @Override public AbstractContainerMenu createMenu(int id, Inventory inventory, Player player) { return new VacuumTubeScreenHandler(id, inventory, this); }
    /**
     * Uses the whole tube's bounds, which can reach past this block, slightly inflated, so
     * rendering covers every block the tube spans.
     */
    public AABB getRenderBoundingBox() { return bounds().inflate(0.05); }
}
