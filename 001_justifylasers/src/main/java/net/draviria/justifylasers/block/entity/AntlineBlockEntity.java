/*
 * Holds one antline endpoint: an owner set only once and up to MAX_CONNECTIONS links keyed by
 * UUID. Each link records a partner position, a source flag and a route of faces. Every mutator
 * drops the cached chunk set and render bounds and calls sync to mark the entity dirty and push it
 * to clients. Output depends on the active flag, a validation flag and AntlinePower. Changes in
 * output update neighbors both here and at the supporting block. Ticking is handed to
 * AntlineNetwork, and NBT loading bounds-checks every stored value.
 */
package net.draviria.justifylasers.block.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.draviria.justifylasers.antline.AntlineNetwork;
import net.draviria.justifylasers.antline.AntlinePower;
import net.draviria.justifylasers.antline.AntlineRoute;
import net.draviria.justifylasers.block.AntlineBlock;
import net.draviria.justifylasers.platform.InventoryNbt;
import net.draviria.justifylasers.platform.LaserBlockEntity;
import net.draviria.justifylasers.platform.NbtCompat;
import net.draviria.justifylasers.registry.ModPortals;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

public final class AntlineBlockEntity extends LaserBlockEntity {

    /**
     * Enforced both by pair and when reading saved links.
     */
    public static final int MAX_CONNECTIONS = 16;

    public record Connection(UUID id, BlockPos partner, boolean source, List<AntlineRoute.Face> route) {}

    private UUID owner;
    /**
     * Insertion order makes first() the oldest link. Replacing a key keeps its place, so link,
     * partner, source and route stay stable when a route is updated.
     */
    private final Map<UUID, Connection> connections = new LinkedHashMap<>();
    /**
     * Per-link cache of chunk corners, filled lazily by loaded(Connection) and dropped whenever
     * that link's route changes.
     */
    private final Map<UUID, Set<BlockPos>> routeChunks = new HashMap<>();
    private boolean active;
    /**
     * Stays false after loading until the first active call, so output() is false until the
     * network ticks.
     */
    private boolean validated;
    private AABB renderBounds;

    public AntlineBlockEntity(final BlockPos pos, final BlockState state) {
        super(ModPortals.ANTLINE_ENTITY, pos, state);
    }

    public UUID owner() {
        return owner;
    }
    public List<Connection> connections() {
        return List.copyOf(connections.values());
    }
    private Connection first() {
        return connections.isEmpty() ? null : connections.values().iterator().next();
    }
    public Connection connection(final UUID id) {
        return connections.get(id);
    }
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
    public boolean routeLoaded() {
        return loaded(route());
    }
    /**
     * Checks the chunk of every support block. An empty route counts as loaded.
     */
    public boolean loaded(final List<AntlineRoute.Face> route) {
        for (final AntlineRoute.Face face : route)
            if (!level.hasChunkAt(face.support())) return false;
        return true;
    }
    public boolean loaded(final Connection edge) {
        Set<BlockPos> chunks = routeChunks.get(edge.id());
        if (chunks == null) {
            // Cache one representative position per chunk the route passes through.
            final Set<BlockPos> found = new HashSet<>();
            for (final AntlineRoute.Face face : edge.route())
                found.add(new BlockPos(face.support().getX() >> 4 << 4, 0, face.support().getZ() >> 4 << 4));
            chunks = Set.copyOf(found);
            routeChunks.put(edge.id(), chunks);
        }
        for (final BlockPos chunk : chunks)
            if (!level.hasChunkAt(chunk)) return false;
        return true;
    }
    public AntlineRoute.Face face() {
        final Direction subject = getBlockState().getValue(AntlineBlock.FACING);
        // The support block is behind the antline: with FACING UP, the support is the block below
        // and the side is UP.
        return new AntlineRoute.Face(worldPosition.relative(subject.getOpposite()), subject);
    }
    public boolean output() {
        return validated && !connections.isEmpty() && AntlinePower.output(this, active);
    }

    public void own(final UUID id) {
        if (owner != null) return;
        owner = id;
        sync();
    }

    public boolean room() {
        return connections.size() < MAX_CONNECTIONS;
    }

    public void pair(final UUID id, final BlockPos other, final boolean origin, final List<AntlineRoute.Face> path) {
        // A full map rejects new ids but still lets an existing link be re-paired.
        if (!room() && !connections.containsKey(id)) return;
        connections.put(id, new Connection(id, other.immutable(), origin, List.copyOf(path)));
        routeChunks.remove(id);
        renderBounds = null;
        sync();
    }

    public void route(final List<AntlineRoute.Face> path) {
        if (link() != null) route(link(), path);
    }

    public void route(final UUID id, final List<AntlineRoute.Face> path) {
        final Connection edge = connections.get(id);
        // An identical route is a no-op, which avoids a sync packet and a cache reset.
        if (edge == null || edge.route().equals(path)) return;
        connections.put(id, new Connection(id, edge.partner(), edge.source(), List.copyOf(path)));
        routeChunks.remove(id);
        renderBounds = null;
        sync();
    }

    public void disconnect(final UUID id) {
        if (connections.remove(id) == null) return;
        routeChunks.remove(id);
        renderBounds = null;
        sync();
        // Removing the last link goes through active(false), which marks validation and notifies
        // neighbors if the antline was active.
        if (connections.isEmpty()) active(false);
    }

    public void clear() {
        // Output is captured first because it is always false once the map is empty. Neighbors are
        // notified only if it was actually emitting.
        final boolean wasOutput = output();
        connections.clear();
        routeChunks.clear();
        active = false;
        renderBounds = null;
        sync();
        if (wasOutput) notifyOutput();
    }

    public void active(final boolean next) {
        // An unvalidated activation counts as a change even if active already matches. For
        // example, after loading with Active true, the first active(true) still syncs and
        // notifies.
        final boolean changed = active != next || (!validated && next);
        validated = true;
        if (!changed) return;
        active = next;
        sync();
        notifyOutput();
    }

    private void notifyOutput() {
        // No world is attached yet before placement, so there is nobody to notify.
        if (level == null) return;
        level.updateNeighborsAt(worldPosition, getBlockState().getBlock());
        // The support block is also updated, since the antline is attached to it.
        level.updateNeighborsAt(face().support(), getBlockState().getBlock());
    }

    private void sync() {
        setChanged();
        // The old and new states are the same; UPDATE_CLIENTS only sends the entity data via
        // getUpdatePacket.
        if (level != null) level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
    }

    public static void tick(final Level level, final BlockPos pos, final BlockState state, final AntlineBlockEntity be) {
        AntlineNetwork.tick(be);
    }

    @Override
    protected void writeLaserNbt(final CompoundTag tag, final InventoryNbt inventory) {
        // Omitted when unowned; the read side then restores null.
        if (owner != null) tag.store("Owner", UUIDUtil.CODEC, owner);
        tag.putBoolean("Active", active);
        final ListTag links = new ListTag();
        for (final Connection edge : connections.values()) {
            final CompoundTag item = new CompoundTag();
            item.store("Link", UUIDUtil.CODEC, edge.id());
            item.putLong("Partner", edge.partner().asLong());
            item.putBoolean("Source", edge.source());
            final ListTag path = new ListTag();
            for (final AntlineRoute.Face face : edge.route()) {
                final CompoundTag step = new CompoundTag();
                step.putLong("P", face.support().asLong());
                // Sides are stored as 3D data values, 0 to 5.
                step.putByte("S", (byte) face.side().get3DDataValue());
                path.add(step);
            }
            item.put("Route", path);
            links.add(item);
        }
        tag.put("Connections", links);
    }

    @Override
    protected void readLaserNbt(final CompoundTag tag, final InventoryNbt inventory) {
        owner = tag.read("Owner", UUIDUtil.CODEC).isPresent() ? tag.read("Owner", UUIDUtil.CODEC).orElseThrow() : null;
        connections.clear();
        routeChunks.clear();
        active = tag.getBooleanOr("Active", false);
        // Forces the saved active state to be re-confirmed before any output is emitted.
        validated = false;
        if (tag.contains("Connections")) {
            final ListTag links = NbtCompat.list(tag, "Connections", 10);
            for (int i = 0; i < Math.min(links.size(), MAX_CONNECTIONS); i++)
                readConnection(links.getCompoundOrEmpty(i));
        } else readConnection(tag);
        renderBounds = null;
    }

    private void readConnection(final CompoundTag tag) {
        if (tag.read("Link", UUIDUtil.CODEC).isEmpty() || !tag.contains("Partner")) return;
        final BlockPos other = BlockPos.of(tag.getLongOr("Partner", 0L));
        // The partner is dropped if it is this block or more than 130 blocks away, measured as
        // squared distance against 16900.
        if (other.equals(worldPosition) || other.distSqr(worldPosition) > 130 * 130) return;

        final ListTag list = NbtCompat.list(tag, "Route", 10);
        final List<AntlineRoute.Face> path = new ArrayList<>();
        // At most 512 steps are read, and each support block must lie within 512 blocks.
        for (int i = 0; i < Math.min(list.size(), 512); i++) {
            final CompoundTag step = list.getCompoundOrEmpty(i);
            final int side = step.getByteOr("S", (byte) 0);
            final BlockPos pos = BlockPos.of(step.getLongOr("P", 0L));
            // A single invalid step discards the whole stored route.
            if (side < 0 || side > 5 || pos.distSqr(worldPosition) > 512 * 512) {
                path.clear();
                break;
            }
            path.add(new AntlineRoute.Face(pos, Direction.from3DDataValue(side)));
        }
        final UUID id = tag.read("Link", UUIDUtil.CODEC).orElseThrow();
        // The link is kept even if its route was emptied above.
        connections.put(id, new Connection(id, other, tag.getBooleanOr("Source", false), List.copyOf(path)));
    }

    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    /**
     * The box covers this block and every support block on every route, grown by 0.05. It is
     * cached until a mutator resets it to null.
     */
    public AABB getRenderBoundingBox() {
        if (renderBounds == null) {
            renderBounds = new AABB(worldPosition);
            for (final Connection edge : connections.values())
                for (final AntlineRoute.Face face : edge.route())
                    renderBounds = renderBounds.minmax(new AABB(face.support()));
            renderBounds = renderBounds.inflate(0.05D);
        }
        return renderBounds;
    }
}
