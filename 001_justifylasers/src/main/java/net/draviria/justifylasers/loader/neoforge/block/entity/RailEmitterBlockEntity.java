/*
 * Links rail emitter blocks into pairs or into routes. While unrouted, the server tick scans up to
 * 128 blocks straight ahead about every 10 ticks for another emitter that faces back at this one
 * from 5 or more blocks away, and stores it as partner. Once route sets previous and next,
 * scanning stops and partner() reports next. Each tick, on client and server, the entity is passed
 * to RailNetwork.track, and setRemoved passes it to RailNetwork.remove. Link changes are saved
 * through NBT and pushed to clients with block updates, and the render box stretches to cover
 * every linked block.
 */
package net.draviria.justifylasers.loader.neoforge.block.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.draviria.justifylasers.loader.neoforge.block.RailEmitterBlock;
import net.draviria.justifylasers.loader.neoforge.mover.RailNetwork;
import net.draviria.justifylasers.loader.neoforge.platform.InventoryNbt;
import net.draviria.justifylasers.loader.neoforge.platform.LaserBlockEntity;
import net.draviria.justifylasers.loader.neoforge.registry.ModPortals;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class RailEmitterBlockEntity extends LaserBlockEntity {

    /**
     * Result of the forward scan; partner(), links and the render box use it only while not
     * routed.
     */
    private BlockPos partner;

    private BlockPos previous;

    private BlockPos next;

    /**
     * Once true, the forward scan is skipped; route also clears partner.
     */
    private boolean routed;

    public RailEmitterBlockEntity(BlockPos pos, BlockState state) {
        super(ModPortals.RAIL_EMITTER_ENTITY, pos, state);
    }

    public Direction facing() {
        return this.getBlockState().getValue(RailEmitterBlock.FACING);
    }

    /**
     * Beam starts a quarter block above the bottom centre of the block.
     */
    public Vec3 beamOrigin() {
        return Vec3.atBottomCenterOf(this.worldPosition).add(0.0, 0.25, 0.0);
    }

    public BlockPos partner() {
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

    /**
     * Up to two positions: when routed, whichever of previous and next are set; otherwise partner
     * if found; empty when there are no links.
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
     * Either position may be null; the client update is sent only when the entity is in a level.
     */
    public void route(BlockPos previous, BlockPos next) {
        this.routed = true;
        this.previous = previous;
        this.next = next;
        this.partner = null;
        this.setChanged();

        if (this.level != null) {
            this.level.sendBlockUpdated(this.worldPosition, this.getBlockState(), this.getBlockState(), Block.UPDATE_CLIENTS);
        }
    }

    public static void tick(Level level, BlockPos pos, BlockState state, RailEmitterBlockEntity be) {
        RailNetwork.track(be);

        // Adding the packed position staggers emitters across ticks so each scans about every 10
        // ticks; floorMod keeps the result non-negative for negative packed positions.
        if (level.isClientSide() || be.routed || Math.floorMod(level.getGameTime() + pos.asLong(), 10) != 0) {
            return;
        }

        BlockPos found = null;
        Direction direction = be.facing();

        for (int distance = 1; distance <= 128; distance++) {
            BlockPos at = pos.relative(direction, distance);

            // Scan stops at an unloaded chunk, leaving found null, which clears any existing
            // partner below.
            if (!level.hasChunkAt(at)) break;

            BlockState found2 = level.getBlockState(at);

            // The first emitter reached always ends the scan, but it counts only when at least 5
            // blocks away and facing back; e.g. one at distance 3 leaves no partner at all.
            if (found2.getBlock() instanceof RailEmitterBlock) {
                if (distance >= 5 && found2.getValue(RailEmitterBlock.FACING) == direction.getOpposite()) found = at;
                break;
            }
        }

        // Saving and a client update happen only when the partner actually changes, not on every
        // scan.
        if (!Objects.equals(found, be.partner)) {
            be.partner = found;
            be.setChanged();
            level.sendBlockUpdated(pos, state, state, Block.UPDATE_CLIENTS);
        }
    }

    @Override
    protected void writeLaserNbt(CompoundTag nbt, InventoryNbt inventory) {
        // Positions are stored packed as longs and null ones are omitted; readLaserNbt restores
        // absent keys as null.
        if (this.partner != null) nbt.putLong("Partner", this.partner.asLong());
        nbt.putBoolean("Routed", this.routed);
        if (this.previous != null) nbt.putLong("Previous", this.previous.asLong());
        if (this.next != null) nbt.putLong("Next", this.next.asLong());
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
        // Unregisters from RailNetwork before the usual removal.
        RailNetwork.remove(this);
        super.setRemoved();
    }

    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    /**
     * Box is the union of this block and every linked block, grown by 0.05 so the beam between
     * them stays in view.
     */
    public AABB getRenderBoundingBox() {
        AABB box = new AABB(this.worldPosition);

        for (BlockPos link : this.links()) {
            box = box.minmax(new AABB(link));
        }

        return box.inflate(0.05);
    }
}
