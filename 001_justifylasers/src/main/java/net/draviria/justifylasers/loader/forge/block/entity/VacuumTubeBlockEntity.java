/*
 * Runs one vacuum tube, whose pose combines the block's FACING/UP basis with a free offset anchor.
 * Local tube geometry from the kind is turned into world ports, normals, bounds and per-block
 * shapes. Shapes are cached until the pose or data changes, and paths are cached by port pair. The
 * tube re-registers with TubeNetwork each tick and is removed before any change to its pose. On
 * the server, tick() restores queued support parts and re-reads redstone only when it is marked
 * dirty. That decides whether the tube is active and, in mode 3, which output port it uses.
 */
package net.draviria.justifylasers.loader.forge.block.entity;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.draviria.justifylasers.loader.forge.block.VacuumTubeBlock;
import net.draviria.justifylasers.loader.forge.platform.InventoryNbt;
import net.draviria.justifylasers.loader.forge.platform.LaserBlockEntity;
import net.draviria.justifylasers.loader.forge.platform.LaserScreenFactory;
import net.draviria.justifylasers.loader.forge.registry.ModPortals;
import net.draviria.justifylasers.loader.forge.screen.VacuumTubeScreenHandler;
import net.draviria.justifylasers.loader.forge.tube.TubeBasis;
import net.draviria.justifylasers.loader.forge.tube.TubeKind;
import net.draviria.justifylasers.loader.forge.tube.TubeNetwork;
import net.draviria.justifylasers.loader.forge.tube.TubePath;
import net.draviria.justifylasers.loader.forge.tube.TubeShapes;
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
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class VacuumTubeBlockEntity extends LaserBlockEntity implements LaserScreenFactory {
    /**
     * Anchor offset from the block's lower corner. It starts at the block centre, and values
     * loaded from NBT are clamped to ±32.
     */
    private Vec3 offset = new Vec3(0.5, 0.5, 0.5);
    /**
     * powerDirty makes refresh() re-read redstone. Settings, powerChanged() and NBT loads set it.
     */
    private boolean enabled = true, active = true, powerDirty = true;
    // 0 always on, 1 on when powered, 2 on when unpowered, 3 redstone selects the output port
    private int control, speed = 8, output = 1;
    /**
     * World positions of support parts to restore, capped at 1024 by repair().
     */
    private final Set<BlockPos> repairs = new HashSet<>();
    /**
     * Null means the shapes must be recomputed on the next shapes() call.
     */
    private Map<BlockPos, VoxelShape> shapes;
    /**
     * Keyed by start*8+end, which stays distinct for end values 0 through 7.
     */
    private final Map<Integer, TubePath> paths = new HashMap<>();

    /** Queues an absolute support part position to be restored on the next server tick. */
    public void repair(BlockPos master) { if (repairs.size() < 1024) repairs.add(master.immutable()); }

    /**
     * A position is restored only if its chunk is loaded and its offset from this block is one of
     * the tube's shape cells. An empty block there gets a tube part, which is then linked back to
     * this tube. The queue is cleared after one pass, so positions in unloaded chunks are dropped.
     */
    private void repairSeams() {
        if (repairs.isEmpty()) return;
        for (BlockPos master : repairs) {
            if (level.hasChunkAt(master) && shapes().containsKey(master.subtract(worldPosition))) {
                if (level.isEmptyBlock(master)) level.setBlock(master, ModPortals.TUBE_PART.defaultBlockState(), Block.UPDATE_ALL);
                if (level.getBlockEntity(master) instanceof TubePartBlockEntity part) part.add(worldPosition);
            }
        }
        repairs.clear();
    }

    public VacuumTubeBlockEntity(BlockPos position, BlockState state) {
        super(ModPortals.VACUUM_TUBE_ENTITY, position, state);
    }

    public TubeKind kind() { return ((VacuumTubeBlock) getBlockState().getBlock()).kind; }
    public TubeBasis basis() {
        return new TubeBasis(getBlockState().getValue(VacuumTubeBlock.FACING), getBlockState().getValue(VacuumTubeBlock.UP));
    }

    /** World position of the tube anchor: the block's lower corner plus the stored offset. */
    public Vec3 anchor() { return Vec3.atLowerCornerOf(worldPosition).add(offset); }
    /**
     * Rotates local coordinates by the basis, then moves them to the anchor; toLocal undoes both
     * steps in reverse order.
     */
    public Vec3 toWorld(Vec3 local) { return anchor().add(basis().rotate(local)); }
    public Vec3 toLocal(Vec3 world) { return basis().local(world.subtract(anchor())); }
    public Vec3 port(int id) { return toWorld(kind().ports().get(id).center()); }
    public Direction portNormal(int id) { return basis().rotate(kind().ports().get(id).outward()); }
    public AABB bounds() { return basis().box(kind().bounds(), anchor()); }

    /** Shapes keyed by block offset from this block, computed lazily for the current pose. */
    public Map<BlockPos, VoxelShape> shapes() {
        // Cached until anchor(Vec3) or an NBT load clears it.
        if (shapes == null) shapes = TubeShapes.of(kind(), basis(), offset);
        return shapes;
    }

    public TubePath path(int start, int end) {
        // Paths come only from the kind, so moving the anchor does not clear them.
        return paths.computeIfAbsent(start * 8 + end, key -> kind().path(start, end));
    }

    public void anchor(Vec3 world) {
        // The tube leaves the network under its old pose and is tracked again only after the
        // offset and shapes are reset.
        TubeNetwork.remove(this);
        offset = world.subtract(Vec3.atLowerCornerOf(worldPosition));
        shapes = null;
        sync();
        TubeNetwork.track(this);
    }

    public int output() { return output; }
    public int speed() { return speed; }
    public boolean active() { return active; }

    /**
     * Ids 0 (kind) and 5 (active) can be read but not set; unknown ids read as 0.
     */
    public int value(int id) {
        return switch (id) {
            case 0 -> kind().ordinal();
            case 1 -> enabled ? 1 : 0;
            case 2 -> control;
            case 3 -> speed;
            case 4 -> output;
            case 5 -> active ? 1 : 0;
            default -> 0;
        };
    }

    /**
     * Unknown ids return without a refresh or sync. Output wraps by port count, so with 3 ports,
     * -1 becomes 2.
     */
    public void setting(int id, int value) {
        switch (id) {
            case 1 -> enabled = value != 0;
            case 2 -> control = Mth.clamp(value, 0, 3);
            case 3 -> speed = Mth.clamp(value, 1, 16);
            case 4 -> output = Math.floorMod(value, kind().ports().size());
            default -> { return; }
        }
        // Forces an immediate redstone re-read so the new mode takes effect this tick.
        powerDirty = true;
        refresh();
        sync();
    }

    public void powerChanged() { powerDirty = true; }

    private void refresh() {
        if (level == null || level.isClientSide || !powerDirty) return;
        powerDirty = false;
        // Checks this block first, then each shape cell in a loaded chunk, and stops at the first
        // signal found.
        boolean signal = control != 0 && level.hasNeighborSignal(worldPosition);
        if (control != 0 && !signal) for (BlockPos part : shapes().keySet()) {
            if (level.hasChunkAt(worldPosition.offset(part)) && level.hasNeighborSignal(worldPosition.offset(part))) {
                signal = true;
                break;
            }
        }
        // Mode 3 keeps the tube active whenever it is enabled, because redstone only picks the
        // port.
        boolean next = enabled && (control == 0 || control == 1 && signal || control == 2 && !signal || control == 3);
        if (next != active) {
            active = next;
            sync();
        }
        // Mode 3: a signal selects port 0, and no signal selects port 1.
        if (control == 3) {
            int next2 = signal ? 0 : 1;
            if (output != next2) {
                output = next2;
                sync();
            }
        }
    }

    public static void tick(Level level, BlockPos position, BlockState state, VacuumTubeBlockEntity entity) {
        // Keep this tube registered in the tube network.
        TubeNetwork.track(entity);
        if (!level.isClientSide) {
            entity.repairSeams();
            // Runs every 4 ticks, with the phase set by position; refresh() returns early unless
            // power is dirty.
            if (Math.floorMod(level.getGameTime() + position.asLong(), 4) == 0) entity.refresh();
        }
    }

    private void sync() {
        setChanged();
        if (level != null) level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
    }

    @Override protected void writeLaserNbt(CompoundTag tag, InventoryNbt inventory) {
        tag.putDouble("AnchorX", offset.x);
        tag.putDouble("AnchorY", offset.y);
        tag.putDouble("AnchorZ", offset.z);
        tag.putBoolean("Enabled", enabled);
        tag.putBoolean("Active", active);
        tag.putInt("Control", control);
        tag.putInt("Speed", speed);
        tag.putInt("Output", output);
    }

    @Override protected void readLaserNbt(CompoundTag tag, InventoryNbt inventory) {
        // Leaves the network before the pose changes; the next tick tracks it again with the
        // loaded data.
        TubeNetwork.remove(this);
        offset = new Vec3(
            readOffset(tag, "AnchorX"),
            readOffset(tag, "AnchorY"),
            readOffset(tag, "AnchorZ"));
        // Missing keys fall back to the defaults: enabled, active, speed 8, output 1.
        enabled = !tag.contains("Enabled") || tag.getBoolean("Enabled");
        active = !tag.contains("Active") || tag.getBoolean("Active");
        control = Mth.clamp(tag.getInt("Control"), 0, 3);
        speed = tag.contains("Speed") ? Mth.clamp(tag.getInt("Speed"), 1, 16) : 8;
        output = tag.contains("Output") ? Math.floorMod(tag.getInt("Output"), kind().ports().size()) : 1;
        shapes = null;
        // Cleared because the block state, and so the kind, may differ after a load; powerDirty
        // makes the next refresh re-read redstone.
        paths.clear();
        powerDirty = true;
    }

    private static double readOffset(CompoundTag tag, String key) {
        double value = tag.contains(key) ? tag.getDouble(key) : 0.5;
        // NaN or infinite values fall back to the centre, 0.5; finite values are clamped to ±32.
        return Double.isFinite(value) ? Mth.clamp(value, -32.0, 32.0) : 0.5;
    }

    @Override public void setRemoved() {
        // Unregisters before removal so the network drops the tube.
        TubeNetwork.remove(this);
        super.setRemoved();
    }

    public ClientboundBlockEntityDataPacket toUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override public BlockPos screenPosition() { return worldPosition; }
    @Override public void writeScreenOpeningData(ServerPlayer player, FriendlyByteBuf buffer) { buffer.writeBlockPos(worldPosition); }
    @Override public Component getDisplayName() { return Component.translatable(getBlockState().getBlock().getDescriptionId()); }

    @Override public AbstractContainerMenu createMenu(int id, Inventory inventory, Player player) {
        return new VacuumTubeScreenHandler(id, inventory, this);
    }

    /**
     * Adds a 0.05 margin around the tube's rotated bounds.
     */
    @Override public AABB getRenderBoundingBox() { return bounds().inflate(0.05); }
    @Override public Packet getUpdatePacket() { return toUpdatePacket(); }
}
