/*
 * Links rail emitter blocks either as a pair found by scanning or as one step of a route set
 * through route. An unrouted emitter rescans along its facing every tenth tick and stores the
 * first suitable opposite-facing emitter as partner. A routed emitter keeps previous and next and
 * skips the scan. Callers read the current connections in either mode through links and partner.
 * Each tick registers the entity with RailNetwork, and setRemoved unregisters it. Changes are
 * saved and pushed to clients as block updates carrying getUpdatePacket.
 */
package net.draviria.justifylasers.block.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.draviria.justifylasers.block.RailEmitterBlock;
import net.draviria.justifylasers.mover.RailNetwork;
import net.draviria.justifylasers.platform.InventoryNbt;
import net.draviria.justifylasers.platform.LaserBlockEntity;
import net.draviria.justifylasers.registry.ModPortals;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class RailEmitterBlockEntity extends LaserBlockEntity {
    /**
     * Scan result, used only while unrouted; route clears it.
     */
    private BlockPos partner;
    private BlockPos previous;
    private BlockPos next;
    /**
     * When true, previous and next describe the connections and partner is ignored.
     */
    private boolean routed;

    public RailEmitterBlockEntity(BlockPos pos, BlockState state) {
        super(ModPortals.RAIL_EMITTER_ENTITY, pos, state);
    }

    public Direction facing() {
        return this.getBlockState().getValue(RailEmitterBlock.FACING);
    }

    public Vec3 beamOrigin() {
        // The beam starts a quarter block above the centre of the block's bottom face.
        return Vec3.atBottomCenterOf(this.worldPosition).add(0.0, 0.25, 0.0);
    }

    public BlockPos partner() {
        // In a route the next emitter stands in for the partner, and it may be null.
        return this.routed ? this.next : this.partner;
    }

    public BlockPos previous() {
        return this.previous;
    }

    public BlockPos next() {
        return this.next;
    }

    public boolean routed() {
        return this.routed;
    }

    public List<BlockPos> links() {
        // Holds zero, one or two positions: previous then next when routed, otherwise the partner
        // if one was found.
        ArrayList<BlockPos> result = new ArrayList<>(2);
        if (this.routed) {
            if (this.previous != null) {
                result.add(this.previous);
            }
            if (this.next != null) {
                result.add(this.next);
            }
        } else if (this.partner != null) {
            result.add(this.partner);
        }
        return result;
    }

    /**
     * Either argument may be null, at the ends of a route; once routed, tick stops scanning for a
     * partner.
     */
    public void route(BlockPos previous, BlockPos next) {
        this.routed = true;
        this.previous = previous;
        this.next = next;
        this.partner = null;
        this.setChanged();
        if (this.level != null) {
            this.level.sendBlockUpdated(this.worldPosition, this.getBlockState(), this.getBlockState(), 2);
        }
    }

    public static void tick(Level level, BlockPos pos, BlockState state, RailEmitterBlockEntity be) {
        // Registration runs every tick on both sides, before any of the checks below can return.
        RailNetwork.track(be);
        // unrouted emitters look for a facing partner every 10 ticks, staggered by position
        if (level.isClientSide() || be.routed || Math.floorMod(level.getGameTime() + pos.asLong(), 10) != 0) {
            return;
        }
        BlockPos found = null;
        Direction direction = be.facing();
        // The scan ends at the first unloaded chunk, the first emitter block, or after 128 blocks.
        for (int distance = 1; distance <= 128; distance++) {
            BlockPos at = pos.relative(direction, distance);
            if (!level.hasChunkAt(at)) {
                break;
            }
            BlockState found2 = level.getBlockState(at);
            if (!(found2.getBlock() instanceof RailEmitterBlock)) {
                continue;
            }
            // The first emitter met ends the search even when unsuitable: an opposite-facing
            // emitter 3 blocks away, or one 10 blocks away facing sideways, leaves no partner.
            if (distance >= 5 && found2.getValue(RailEmitterBlock.FACING) == direction.getOpposite()) {
                found = at;
            }
            break;
        }
        // Only a change is saved and sent, so a stable pairing produces no further updates.
        if (!Objects.equals(found, be.partner)) {
            be.partner = found;
            be.setChanged();
            level.sendBlockUpdated(pos, state, state, 2);
        }
    }

    @Override
    protected void writeLaserNbt(CompoundTag nbt, InventoryNbt inventory) {
        if (this.partner != null) {
            // Positions are stored as packed longs, and each key is omitted when null;
            // readLaserNbt turns a missing key back into null.
            nbt.putLong("Partner", this.partner.asLong());
        }
        nbt.putBoolean("Routed", this.routed);
        if (this.previous != null) {
            nbt.putLong("Previous", this.previous.asLong());
        }
        if (this.next != null) {
            nbt.putLong("Next", this.next.asLong());
        }
    }

    @Override
    protected void readLaserNbt(CompoundTag nbt, InventoryNbt inventory) {
        this.partner = nbt.contains("Partner") ? BlockPos.of(nbt.getLongOr("Partner", 0L)) : null;
        this.routed = nbt.getBooleanOr("Routed", false);
        this.previous = nbt.contains("Previous") ? BlockPos.of(nbt.getLongOr("Previous", 0L)) : null;
        this.next = nbt.contains("Next") ? BlockPos.of(nbt.getLongOr("Next", 0L)) : null;
    }

    @Override
    public void setRemoved() {
        // Unregisters from RailNetwork, matching the track call made in every tick.
        RailNetwork.remove(this);
        super.setRemoved();
    }

    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    public AABB getRenderBoundingBox() {
        AABB box = new AABB(this.worldPosition);
        // The box spans this block and every linked block, so rendering that reaches the linked
        // emitters is not culled.
        for (BlockPos link : this.links()) {
            box = box.minmax(new AABB(link));
        }
        return box.inflate(0.05);
    }
}
