/*
 * Stores a wall-mounted node's links to partner nodes, its owner and its powered flag, and saves
 * them to NBT and client update packets. Each link has its own route of support faces. Every
 * mutator changes the ordered link map, drops that link's cached chunk set and the cached render
 * box, then calls sync to mark the entity dirty and push an update to clients. Reading NBT resets
 * validation, so output stays false until active is called again. Each tick is handed to
 * AntlineNetwork.tick, and the single-link accessors all read the earliest link still present.
 */
package net.draviria.justifylasers.loader.forge.block.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.draviria.justifylasers.loader.forge.antline.AntlineNetwork;
import net.draviria.justifylasers.loader.forge.antline.AntlinePower;
import net.draviria.justifylasers.loader.forge.antline.AntlineRoute;
import net.draviria.justifylasers.loader.forge.block.AntlineBlock;
import net.draviria.justifylasers.loader.forge.platform.InventoryNbt;
import net.draviria.justifylasers.loader.forge.platform.LaserBlockEntity;
import net.draviria.justifylasers.loader.forge.registry.ModPortals;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

public final class AntlineBlockEntity extends LaserBlockEntity {
    /** Maximum number of links one node keeps. */
    public static final int MAX_CONNECTIONS = 16;

    /** One link to a partner node, with its own route. */
    public record Connection(UUID id, BlockPos partner, boolean source, List<AntlineRoute.Face> route) {}

    private UUID owner;
    /**
     * Insertion-ordered so first() returns the oldest surviving link; put on an existing id
     * replaces the value without moving it in the order.
     */
    private final Map<UUID, Connection> connections = new LinkedHashMap<>();
    /**
     * Per-link cache of the chunk origins its route touches, filled lazily by loaded(Connection)
     * and removed whenever that link changes.
     */
    private final Map<UUID, Set<BlockPos>> routeChunks = new HashMap<>();
    /** Whether the node is powered; tracked separately from the connection list. */
    private boolean active;
    /** False until the first power validation; output stays off until then. */
    private boolean validated;
    /**
     * Lazily built by getRenderBoundingBox; null means it must be rebuilt.
     */
    private AABB renderBounds;

    public AntlineBlockEntity(final BlockPos pos, final BlockState state) {
        super(ModPortals.ANTLINE_ENTITY, pos, state);
    }

    public UUID owner() {
        return owner;
    }

    /** Every link in connect order. */
    public List<Connection> connections() {
        // Returns an unmodifiable copy, so callers cannot alter the link map.
        return List.copyOf(connections.values());
    }

    /** The first connection in connect order. */
    private Connection first() {
        return connections.isEmpty() ? null : connections.values().iterator().next();
    }

    public Connection connection(final UUID id) {
        return connections.get(id);
    }

    // Accessors for the first link.
    public UUID link() {
        return first() == null ? null : first().id();
    }

    public BlockPos partner() {
        return first() == null ? null : first().partner();
    }

    public boolean source() {
        return first() != null && first().source();
    }

    public boolean active() {
        return active;
    }

    public List<AntlineRoute.Face> route() {
        return first() == null ? List.of() : first().route();
    }

    /** Whether every support block of the first link's route is loaded. */
    public boolean routeLoaded() {
        return loaded(route());
    }

    /**
     * Checks each support block; an empty route counts as loaded.
     */
    public boolean loaded(final List<AntlineRoute.Face> route) {
        for (final AntlineRoute.Face face : route) {
            if (!level.hasChunkAt(face.support())) return false;
        }
        return true;
    }

    /**
     * Reduces the route to distinct chunk origins once, so each chunk is checked once per call
     * however many faces lie in it.
     */
    public boolean loaded(final Connection edge) {
        var chunks = routeChunks.get(edge.id());
        if (chunks == null) {
            final var found = new HashSet<BlockPos>();
            for (final AntlineRoute.Face face : edge.route()) {
                // The shift pair rounds down to a multiple of 16, also for negatives: a support at
                // x=-3, z=37 maps to (-16, 0, 32).
                found.add(new BlockPos(face.support().getX() >> 4 << 4, 0, face.support().getZ() >> 4 << 4));
            }
            chunks = Set.copyOf(found);
            routeChunks.put(edge.id(), chunks);
        }
        for (final BlockPos chunk : chunks) {
            if (!level.hasChunkAt(chunk)) return false;
        }
        return true;
    }

    /**
     * The support is the block behind the node, opposite its FACING: a node facing north is
     * attached to the block one step south.
     */
    public AntlineRoute.Face face() {
        final Direction side = getBlockState().getValue(AntlineBlock.FACING);
        return new AntlineRoute.Face(worldPosition.relative(side.getOpposite()), side);
    }

    public boolean output() {
        return validated && !connections.isEmpty() && AntlinePower.output(this, active);
    }

    public void own(final UUID id) {
        // The owner can only be set once; later calls are ignored.
        if (owner != null) return;
        owner = id;
        sync();
    }

    public boolean room() {
        return connections.size() < MAX_CONNECTIONS;
    }

    /** Adds or replaces one link, unless the node is already full. */
    public void pair(final UUID id, final BlockPos other, final boolean origin, final List<AntlineRoute.Face> path) {
        // A full node still accepts a new route or partner for an id it already holds, but
        // silently drops an unknown id.
        if (!room() && !connections.containsKey(id)) return;
        connections.put(id, new Connection(id, other.immutable(), origin, List.copyOf(path)));
        routeChunks.remove(id);
        renderBounds = null;
        sync();
    }

    /** Replaces the first link's route. */
    public void route(final List<AntlineRoute.Face> path) {
        if (link() != null) route(link(), path);
    }

    /** Replaces one link's route if it changed. */
    public void route(final UUID id, final List<AntlineRoute.Face> path) {
        final var edge = connections.get(id);
        // Skipping an unchanged route avoids a needless save and client packet.
        if (edge == null || edge.route().equals(path)) return;
        connections.put(id, new Connection(id, edge.partner(), edge.source(), List.copyOf(path)));
        routeChunks.remove(id);
        renderBounds = null;
        sync();
    }

    /** Removes one link; turns the node off once none remain. */
    public void disconnect(final UUID id) {
        if (connections.remove(id) == null) return;
        routeChunks.remove(id);
        renderBounds = null;
        sync();
        // Goes through active(false) so neighbours are notified if the output turns off.
        if (connections.isEmpty()) active(false);
    }

    /** Drops every link and turns the node off. */
    public void clear() {
        // Taken before clearing, because output() is always false with no links; neighbours are
        // updated only if the signal actually dropped.
        final boolean wasOutput = output();
        connections.clear();
        routeChunks.clear();
        active = false;
        renderBounds = null;
        sync();
        if (wasOutput) notifyOutput();
    }

    public void active(final boolean next) {
        // Also counts as a change the first time it is called with true after loading, while
        // validated is still false. Example: NBT restored active=true, so output was false;
        // active(true) still notifies neighbours because output can now turn on.
        final boolean changed = active != next || !validated && next;
        validated = true;
        if (!changed) return;
        active = next;
        sync();
        notifyOutput();
    }

    private void notifyOutput() {
        if (level == null) return;
        // Update neighbours of the node and of the block it is attached to.
        level.updateNeighborsAt(worldPosition, getBlockState().getBlock());
        // Blocks around the support block are updated as well as those around the node.
        level.updateNeighborsAt(face().support(), getBlockState().getBlock());
    }

    private void sync() {
        setChanged();
        if (level != null) {
            // The UPDATE_CLIENTS flag sends the state to clients, carrying the data built by
            // getUpdatePacket.
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
        }
    }

    public static void tick(
        final Level world,
        final BlockPos pos,
        final BlockState state,
        final AntlineBlockEntity blockEntity
    ) {
        AntlineNetwork.tick(blockEntity);
    }

    @Override
    protected void writeLaserNbt(final CompoundTag tag, final InventoryNbt inventory) {
        // Owner is left out when unset, and reading then restores null.
        if (owner != null) tag.putUUID("Owner", owner);
        tag.putBoolean("Active", active);
        // One compound per link.
        final var links = new ListTag();
        for (final Connection edge : connections.values()) {
            final var item = new CompoundTag();
            item.putUUID("Link", edge.id());
            item.putLong("Partner", edge.partner().asLong());
            item.putBoolean("Source", edge.source());
            final var path = new ListTag();
            for (final AntlineRoute.Face pathFace : edge.route()) {
                final var face = new CompoundTag();
                face.putLong("P", pathFace.support().asLong());
                // The side is stored as its 3D data value, 0 to 5, which readConnection checks.
                face.putByte("S", (byte) pathFace.side().get3DDataValue());
                path.add(face);
            }
            item.put("Route", path);
            links.add(item);
        }
        tag.put("Connections", links);
    }

    @Override
    protected void readLaserNbt(final CompoundTag tag, final InventoryNbt inventory) {
        owner = tag.hasUUID("Owner") ? tag.getUUID("Owner") : null;
        connections.clear();
        routeChunks.clear();
        active = tag.getBoolean("Active");
        // Output stays off until the network next calls active(), even when Active was saved as
        // true.
        validated = false;
        if (tag.contains("Connections")) {
            final var links = tag.getList("Connections", Tag.TAG_COMPOUND);
            // Reads at most MAX_CONNECTIONS entries and ignores the rest.
            for (int i = 0; i < Math.min(links.size(), MAX_CONNECTIONS); i++) readConnection(links.getCompound(i));
        } else {
            // A single link stored directly in the tag.
            readConnection(tag);
        }
        renderBounds = null;
    }

    private void readConnection(final CompoundTag tag) {
        // Skips entries missing the link id or partner.
        if (!tag.hasUUID("Link") || !tag.contains("Partner")) return;
        final var other = BlockPos.of(tag.getLong("Partner"));
        // Rejects a partner at the node's own position or more than 130 blocks away (squared
        // distance over 16900).
        if (other.equals(worldPosition) || other.distSqr(worldPosition) > (double) (130 * 130)) return;
        final var list = tag.getList("Route", Tag.TAG_COMPOUND);
        final var path = new ArrayList<AntlineRoute.Face>();
        // Reads at most 512 faces.
        for (int i = 0; i < Math.min(list.size(), 512); i++) {
            final var item = list.getCompound(i);
            final int side = item.getByte("S");
            final var pos = BlockPos.of(item.getLong("P"));
            // One bad face empties the whole route instead of keeping a partial one; the link
            // itself is still kept.
            if (side < 0 || side > 5 || pos.distSqr(worldPosition) > (double) (512 * 512)) {
                path.clear();
                break;
            }
            path.add(new AntlineRoute.Face(pos, Direction.from3DDataValue(side)));
        }
        final var id = tag.getUUID("Link");
        // A repeated link id overwrites the earlier entry.
        connections.put(id, new Connection(id, other, tag.getBoolean("Source"), List.copyOf(path)));
    }

    @Override
    public ClientboundBlockEntityDataPacket toUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public AABB getRenderBoundingBox() {
        if (renderBounds == null) {
            // Starts from the node's own block and grows to cover every support block of every
            // link.
            renderBounds = new AABB(worldPosition);
            for (final Connection edge : connections.values()) {
                for (final AntlineRoute.Face face : edge.route()) {
                    renderBounds = renderBounds.minmax(new AABB(face.support()));
                }
            }
            renderBounds = renderBounds.inflate(0.05);
        }
        return renderBounds;
    }

    @Override
    public Packet getUpdatePacket() {
        return toUpdatePacket();
    }
}
