/*
 * Keeps a placed vacuum tube's anchor offset, orientation and routing settings, and turns redstone
 * into its active state and, in mode 3, its output port. Geometry comes from the block's tube kind
 * and a FACING/UP basis placed at the anchor; the per-block shapes are rebuilt after the offset or
 * loaded data changes, and paths after loading. Each tick call registers the tube with
 * TubeNetwork, which it leaves on removal, reload or re-anchoring. Server ticks rebuild queued
 * tube parts and, every four ticks, rerun the redstone check, which does work only after
 * powerDirty is set.
 */
package net.draviria.justifylasers.block.entity;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.draviria.justifylasers.block.VacuumTubeBlock;
import net.draviria.justifylasers.platform.InventoryNbt;
import net.draviria.justifylasers.platform.LaserBlockEntity;
import net.draviria.justifylasers.platform.LaserScreenFactory;
import net.draviria.justifylasers.registry.ModPortals;
import net.draviria.justifylasers.screen.VacuumTubeScreenHandler;
import net.draviria.justifylasers.tube.TubeBasis;
import net.draviria.justifylasers.tube.TubeKind;
import net.draviria.justifylasers.tube.TubeNetwork;
import net.draviria.justifylasers.tube.TubePath;
import net.draviria.justifylasers.tube.TubeShapes;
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
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class VacuumTubeBlockEntity extends LaserBlockEntity implements LaserScreenFactory {
    /**
     * Anchor point relative to the block's lower corner; the default is the block centre.
     */
    private Vec3 offset = new Vec3(0.5D, 0.5D, 0.5D);
    private boolean enabled = true;
    private boolean active = true;
    private int control;
    /**
     * Speed stays within 1 to 16 and output is a port index; 8 and 1 are also the values used when
     * saved data lacks them.
     */
    private int speed = 8;
    private int output = 1;
    /**
     * Set by setting changes, powerChanged and loading so the next refresh rechecks redstone;
     * otherwise refresh returns at once.
     */
    private boolean powerDirty = true;
    /**
     * Positions of tube cells queued for rebuilding on the next server tick.
     */
    private final Set<BlockPos> repairs = new HashSet<>();
    /**
     * Shape per occupied block, keyed by offset from worldPosition; null until shapes() builds it.
     */
    private Map<BlockPos, VoxelShape> shapes;

    public void repair(final BlockPos pos) {
        // The queue stops taking new positions at 1024 entries until the next tick clears it.
        if (repairs.size() < 1024) repairs.add(pos.immutable());
    }

    private void repairSeams() {
        if (repairs.isEmpty()) return;
        for (BlockPos pos : repairs) {
            // Skips unloaded positions and any that are not one of this tube's cells; skipped
            // entries are still dropped by the clear below.
            if (!level.hasChunkAt(pos) || !shapes().containsKey(pos.subtract(worldPosition))) continue;
            // Empty cells get a fresh tube part, and the part, new or existing, is linked back to
            // this tube.
            if (level.isEmptyBlock(pos)) level.setBlock(pos, ModPortals.TUBE_PART.defaultBlockState(), 3);
            if (level.getBlockEntity(pos) instanceof TubePartBlockEntity part) part.add(worldPosition);
        }
        repairs.clear();
    }
    /**
     * Paths cached by from * 8 + to, so port 1 to port 2 uses key 10.
     */
    private final Map<Integer, TubePath> paths = new HashMap<>();

    public VacuumTubeBlockEntity(final BlockPos pos, final BlockState state) {
        super(ModPortals.VACUUM_TUBE_ENTITY, pos, state);
    }

    public TubeKind kind() { return ((VacuumTubeBlock) getBlockState().getBlock()).kind; }

    public TubeBasis basis() {
        return new TubeBasis(getBlockState().getValue(VacuumTubeBlock.FACING),
                getBlockState().getValue(VacuumTubeBlock.UP));
    }

    public Vec3 anchor() { return Vec3.atLowerCornerOf(worldPosition).add(offset); }

    /**
     * Rotates a local vector by the basis and adds the anchor; toLocal undoes both steps.
     */
    public Vec3 toWorld(final Vec3 local) { return anchor().add(basis().rotate(local)); }

    public Vec3 toLocal(final Vec3 at) { return basis().local(at.subtract(anchor())); }

    public Vec3 port(final int i) { return toWorld(kind().ports().get(i).center()); }

    public Direction portNormal(final int i) {
        return basis().rotate(kind().ports().get(i).outward());
    }

    public AABB bounds() { return basis().box(kind().bounds(), anchor()); }

    public Map<BlockPos, VoxelShape> shapes() {
        if (shapes == null) shapes = TubeShapes.of(kind(), basis(), offset);
        return shapes;
    }

    public TubePath path(final int from, final int to) {
        return paths.computeIfAbsent(from * 8 + to, key -> kind().path(from, to));
    }

    public void anchor(final Vec3 at) {
        // The tube leaves TubeNetwork before its offset moves and rejoins after, with the shape
        // cache cleared so shapes() rebuilds around the new anchor.
        TubeNetwork.remove(this);
        offset = at.subtract(Vec3.atLowerCornerOf(worldPosition));
        shapes = null;
        sync();
        TubeNetwork.track(this);
    }

    public int output() { return output; }
    public int speed() { return speed; }

    public boolean active() { return active; }

    public int value(final int key) {
        return switch (key) {
            // Key 0 reports the tube kind and key 5 the derived active state; setting ignores
            // both.
            case 0 -> kind().ordinal();
            case 1 -> enabled ? 1 : 0;
            case 2 -> control;
            case 3 -> speed;
            case 4 -> output;
            case 5 -> active ? 1 : 0;
            default -> 0;
        };
    }

    public void setting(final int key, final int value) {
        switch (key) {
            case 1 -> enabled = value != 0;
            case 2 -> control = Mth.clamp(value, 0, 3);
            case 3 -> speed = Mth.clamp(value, 1, 16);
            // Output wraps around the port count, so with three ports -1 becomes 2 and 4 becomes
            // 1.
            case 4 -> output = Math.floorMod(value, kind().ports().size());
            // Unknown keys return before powerDirty is set, so nothing is rechecked or sent.
            default -> { return; }
        }
        powerDirty = true;
        refresh();
        sync();
    }

    public void powerChanged() { powerDirty = true; }

    private void refresh() {
        if (level == null || level.isClientSide() || !powerDirty) return;
        powerDirty = false;
        // Redstone counts only in modes 1 to 3; in mode 0 the tube runs whenever enabled.
        boolean powered = control != 0 && level.hasNeighborSignal(worldPosition);
        // any block occupied by the tube can receive the redstone signal
        if (control != 0 && !powered) for (BlockPos pos : shapes().keySet()) {
            if (level.hasChunkAt(worldPosition.offset(pos))
                    && level.hasNeighborSignal(worldPosition.offset(pos))) {
                powered = true;
                break;
            }
        }
        // Mode 3 keeps the tube running whenever it is enabled.
        boolean next = enabled && (control == 0 || (control == 1 && powered)
                || (control == 2 && !powered) || control == 3);
        if (next != active) {
            active = next;
            sync();
        }
        // control mode 3 switches the output port with redstone instead of the active state
        if (control == 3) {
            // Powered selects port 0, unpowered port 1.
            int nextOutput = powered ? 0 : 1;
            if (output != nextOutput) {
                output = nextOutput;
                sync();
            }
        }
    }

    public static void tick(final Level level, final BlockPos pos, final BlockState state,
                            final VacuumTubeBlockEntity be) {
        // Tracking runs on both sides, before the client returns.
        TubeNetwork.track(be);
        if (level.isClientSide()) return;
        be.repairSeams();
        // Adding the packed position staggers tubes, so each refreshes once every four ticks in a
        // slot set by its position.
        if (Math.floorMod(level.getGameTime() + pos.asLong(), 4) == 0) be.refresh();
    }

    private void sync() {
        setChanged();
        if (level != null) level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 2);
    }

    @Override
    protected void writeLaserNbt(final CompoundTag tag, final InventoryNbt inv) {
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
    protected void readLaserNbt(final CompoundTag tag, final InventoryNbt inv) {
        // Leaves TubeNetwork first because the loaded offset can move the anchor; the caches are
        // cleared below for the same reason.
        TubeNetwork.remove(this);
        offset = new Vec3(readOffset(tag, "AnchorX"), readOffset(tag, "AnchorY"),
                readOffset(tag, "AnchorZ"));
        // Missing keys fall back to enabled and active, as for a new tube.
        enabled = !tag.contains("Enabled") || tag.getBooleanOr("Enabled", false);
        active = !tag.contains("Active") || tag.getBooleanOr("Active", false);
        control = Mth.clamp(tag.getIntOr("Control", 0), 0, 3);
        speed = tag.contains("Speed") ? Mth.clamp(tag.getIntOr("Speed", 0), 1, 16) : 8;
        // A stored output is wrapped to the port count of this block's kind.
        output = tag.contains("Output") ? Math.floorMod(tag.getIntOr("Output", 0), kind().ports().size()) : 1;
        shapes = null;
        paths.clear();
        powerDirty = true;
    }

    private static double readOffset(final CompoundTag tag, final String key) {
        double value = tag.contains(key) ? tag.getDoubleOr(key, 0.0D) : 0.5D;
        // Missing or non-finite values fall back to the centre 0.5, and others are clamped to -32
        // through 32 blocks from the lower corner.
        return Double.isFinite(value) ? Mth.clamp(value, -32.0D, 32.0D) : 0.5D;
    }

    @Override
    public void setRemoved() {
        // Leaves TubeNetwork before the base removal runs.
        TubeNetwork.remove(this);
        super.setRemoved();
    }

    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() { return ClientboundBlockEntityDataPacket.create(this); }

    @Override public BlockPos screenPosition() { return worldPosition; }
    @Override
    public void writeScreenOpeningData(final ServerPlayer player, final FriendlyByteBuf buf) {
        buf.writeBlockPos(worldPosition);
    }

    @Override public Component getDisplayName() { return Component.translatable(getBlockState().getBlock().getDescriptionId()); }

    @Override
    public AbstractContainerMenu createMenu(final int id, final Inventory inv, final Player player) {
        return new VacuumTubeScreenHandler(id, inv, this);
    }

    /**
     * Widened by 0.05 around the rotated bounds.
     */
    public AABB getRenderBoundingBox() { return bounds().inflate(0.05D); }
}
