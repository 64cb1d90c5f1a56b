/*
 * Links rail emitters either automatically, by scanning ahead for a matching emitter, or through
 * an explicit previous/next route. Each tick registers the entity with `RailNetwork`. On the
 * server, every tenth tick staggered by position, an unrouted emitter looks up to 128 blocks ahead
 * for an emitter facing back at it. Once `route` is called, the entity is routed: `partner` is
 * cleared, scanning stops, and `partner()` and `links()` report the route ends instead. In the
 * code here only loading NBT changes `routed` back. Links are saved as packed longs, and the
 * render box grows to cover every linked position.
 */
package net.draviria.justifylasers.loader.forge.block.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.draviria.justifylasers.loader.forge.block.RailEmitterBlock;
import net.draviria.justifylasers.loader.forge.mover.RailNetwork;
import net.draviria.justifylasers.loader.forge.platform.InventoryNbt;
import net.draviria.justifylasers.loader.forge.platform.LaserBlockEntity;
import net.draviria.justifylasers.loader.forge.registry.ModPortals;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class RailEmitterBlockEntity extends LaserBlockEntity {
    /**
     * `partner` holds the scan result, while `previous` and `next` are set only by `route` or
     * loaded from NBT.
     */
    private BlockPos partner, previous, next;
    private boolean routed;

    public RailEmitterBlockEntity(BlockPos pos, BlockState state) {
        super(ModPortals.RAIL_EMITTER_ENTITY, pos, state);
    }

    public Direction facing() {
        return this.getBlockState().getValue(RailEmitterBlock.FACING);
    }

    public Vec3 beamOrigin() {
        return Vec3.atBottomCenterOf(this.worldPosition).add(0.0, 0.25, 0.0);
    }

    /**
     * In routed mode the forward link is `next`; otherwise it is the scanned `partner`, which may
     * be null.
     */
    public BlockPos partner() {
        return this.routed ? this.next : this.partner;
    }

    public BlockPos previous() { return this.previous; }
    public BlockPos next() { return this.next; }
    public boolean routed() { return this.routed; }

    /**
     * Returns up to two positions when routed and at most one otherwise, skipping nulls, so
     * callers can get an empty list.
     */
    public List<BlockPos> links() {
        ArrayList<BlockPos> result = new ArrayList<>(2);
        if (this.routed) {
            if (this.previous != null) result.add(this.previous);
            if (this.next != null) result.add(this.next);
        } else if (this.partner != null) {
            result.add(this.partner);
        }
        return result;
    }

    /**
     * Switching to routed clears the scanned partner and pushes the new links to clients at once.
     */
    public void route(BlockPos previous, BlockPos next) {
        this.routed = true;
        this.previous = previous;
        this.next = next;
        this.partner = null;
        this.setChanged();
        if (this.level != null) this.level.sendBlockUpdated(this.worldPosition, this.getBlockState(), this.getBlockState(), 2);
    }

    public static void tick(Level world, BlockPos pos, BlockState state, RailEmitterBlockEntity entity) {
        // Registration runs every tick on both sides, before the early return below.
        RailNetwork.track(entity);
        // Adding the packed position to the game time spreads emitters across the ten-tick cycle,
        // so they do not all scan on the same tick.
        if (world.isClientSide || entity.routed || Math.floorMod(world.getGameTime() + pos.asLong(), 10) != 0) return;
        // Scan ahead for the first emitter; it pairs only if it faces back and is at least 5 blocks away.
        BlockPos found = null;
        Direction direction = entity.facing();
        for (int offset = 1; offset <= 128; offset++) {
            BlockPos at = pos.relative(direction, offset);
            // Stops at an unloaded chunk instead of loading it, which leaves `found` null.
            if (!world.hasChunkAt(at)) break;
            BlockState neighbor = world.getBlockState(at);
            if (neighbor.getBlock() instanceof RailEmitterBlock) {
                // The first emitter met ends the search even when it is too close or faces the
                // wrong way, so it blocks any emitter beyond it.
                if (offset >= 5 && neighbor.getValue(RailEmitterBlock.FACING) == direction.getOpposite()) found = at;
                break;
            }
        }
        // Updates and resends only on change, which also clears a partner that is no longer found.
        if (!Objects.equals(found, entity.partner)) {
            entity.partner = found;
            entity.setChanged();
            world.sendBlockUpdated(pos, state, state, 2);
        }
    }

    @Override
    protected void writeLaserNbt(CompoundTag nbt, InventoryNbt inventory) {
        if (this.partner != null) nbt.putLong("Partner", this.partner.asLong());
        nbt.putBoolean("Routed", this.routed);
        if (this.previous != null) nbt.putLong("Previous", this.previous.asLong());
        if (this.next != null) nbt.putLong("Next", this.next.asLong());
    }

    @Override
    protected void readLaserNbt(CompoundTag nbt, InventoryNbt inventory) {
        // Absent keys load as null, mirroring the writer, which skips null positions.
        this.partner = nbt.contains("Partner") ? BlockPos.of(nbt.getLong("Partner")) : null;
        this.routed = nbt.getBoolean("Routed");
        this.previous = nbt.contains("Previous") ? BlockPos.of(nbt.getLong("Previous")) : null;
        this.next = nbt.contains("Next") ? BlockPos.of(nbt.getLong("Next")) : null;
    }

    @Override
    public void setRemoved() {
        // Leaves the network before removal so it stops tracking this entity.
        RailNetwork.remove(this);
        super.setRemoved();
    }

    public ClientboundBlockEntityDataPacket toUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public AABB getRenderBoundingBox() {
        AABB box = new AABB(this.worldPosition);
        // Grows the box to enclose each linked block, so a beam stays drawn while this emitter is
        // on screen.
        for (BlockPos link : this.links()) box = box.minmax(new AABB(link));
        return box.inflate(0.05);
    }

    @Override
    public Packet getUpdatePacket() {
        return toUpdatePacket();
    }
}
