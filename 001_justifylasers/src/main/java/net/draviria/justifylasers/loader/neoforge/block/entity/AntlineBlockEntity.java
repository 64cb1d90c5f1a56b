/*
 * Stores the antline links of one block: connections keyed by UUID, each with a partner position,
 * a source flag and a route of faces, plus an owner and an active flag. AntlineNetwork drives it
 * every tick. Calls to pair, route, disconnect and clear mark it dirty and push a block update to
 * clients, and active does so whenever its value changes. A change in output also updates
 * neighbours. Single-link accessors read the first connection in insertion order. State is saved
 * to NBT and bounded on load by count and distance limits.
 */
package net.draviria.justifylasers.loader.neoforge.block.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.draviria.justifylasers.loader.neoforge.antline.AntlineNetwork;
import net.draviria.justifylasers.loader.neoforge.antline.AntlinePower;
import net.draviria.justifylasers.loader.neoforge.antline.AntlineRoute;
import net.draviria.justifylasers.loader.neoforge.block.AntlineBlock;
import net.draviria.justifylasers.loader.neoforge.platform.InventoryNbt;
import net.draviria.justifylasers.loader.neoforge.platform.LaserBlockEntity;
import net.draviria.justifylasers.loader.neoforge.platform.NbtCompat;
import net.draviria.justifylasers.loader.neoforge.registry.ModPortals;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import org.jetbrains.annotations.Nullable;

public final class AntlineBlockEntity extends LaserBlockEntity {
    /**
     * pair ignores new ids beyond this count, and loading reads at most this many.
     */
    public static final int MAX_CONNECTIONS = 16;

    public record Connection(UUID id, BlockPos partner, boolean source, List<AntlineRoute.Face> route) { }
    private @Nullable UUID owner;
    /**
     * LinkedHashMap keeps insertion order, so first() is the earliest connection still present;
     * replacing an entry with put keeps its place.
     */
    private final Map<UUID, Connection> connections = new LinkedHashMap<>();
    /**
     * Per-connection cache of chunk corner positions along the route. loaded(Connection) fills it
     * lazily, and it is dropped whenever that route changes.
     */
    private final Map<UUID, Set<BlockPos>> routeChunks = new HashMap<>();
    /**
     * validated is false after loading until active() is next called, and output() stays false
     * until then.
     */
    private boolean active, validated;
    /**
     * Cached union box for rendering, reset to null whenever any connection or route changes.
     */
    private @Nullable AABB renderBounds;

    public AntlineBlockEntity(BlockPos pos, BlockState state) { super(ModPortals.ANTLINE_ENTITY, pos, state); }

    public @Nullable UUID owner() { return owner; }
    public List<Connection> connections() { return List.copyOf(connections.values()); }
    private @Nullable Connection first() { return connections.isEmpty() ? null : connections.values().iterator().next(); }
    public @Nullable Connection connection(UUID id) { return connections.get(id); }
    public @Nullable UUID link() { return first() == null ? null : first().id(); }
    public @Nullable BlockPos partner() { return first() == null ? null : first().partner(); }
    public boolean source() { return first() != null && first().source(); }
    public boolean active() { return active; }
    public List<AntlineRoute.Face> route() { return first() == null ? List.of() : first().route(); }
    public boolean routeLoaded() { return loaded(route()); }
    public boolean loaded(List<AntlineRoute.Face> route) {
        // Checks the support block of every face, one hasChunkAt per face; an empty route counts
        // as loaded.
        for (var face : route) if (!level.hasChunkAt(face.support())) return false;
        return true;
    }
    public boolean loaded(Connection edge) {
        var chunks = routeChunks.get(edge.id());
        if (chunks == null) {
            // one representative position per chunk the route passes through
            var found = new HashSet<BlockPos>();
            for (var face : edge.route()) {
                // Shifting right then left by 4 floors each coordinate to a multiple of 16: x = 37
                // gives 32 and x = -5 gives -16. y is fixed at 0 since only the chunk matters.
                found.add(new BlockPos(face.support().getX() >> 4 << 4, 0, face.support().getZ() >> 4 << 4));
            }
            chunks = Set.copyOf(found);
            routeChunks.put(edge.id(), chunks);
        }
        for (var chunk : chunks) if (!level.hasChunkAt(chunk)) return false;
        return true;
    }
    public AntlineRoute.Face face() {
        var normal = getBlockState().getValue(AntlineBlock.FACING);
        // The support is the block behind the antline: with FACING up it is the block below.
        return new AntlineRoute.Face(worldPosition.relative(normal.getOpposite()), normal);
    }
    /**
     * Output requires a validated state and at least one connection before AntlinePower decides
     * from the active flag.
     */
    public boolean output() { return validated && !connections.isEmpty() && AntlinePower.output(this, active); }
    /**
     * Only the first owner is kept; later calls are ignored.
     */
    public void own(UUID id) { if (owner == null) { owner = id; sync(); } }
    public boolean room() { return connections.size() < MAX_CONNECTIONS; }
    public void pair(UUID id, BlockPos other, boolean origin, List<AntlineRoute.Face> path) {
        // A full block refuses new ids but still accepts an update to an existing one.
        if (!room() && !connections.containsKey(id)) return;
        connections.put(id, new Connection(id, other.immutable(), origin, List.copyOf(path)));
        routeChunks.remove(id);
        renderBounds = null;
        sync();
    }
    public void route(List<AntlineRoute.Face> path) {
        if (link() != null) route(link(), path);
    }
    public void route(UUID id, List<AntlineRoute.Face> path) {
        var edge = connections.get(id);
        // Unknown ids and identical routes return early, avoiding a needless save and client
        // update.
        if (edge == null || edge.route().equals(path)) return;
        connections.put(id, new Connection(id, edge.partner(), edge.source(), List.copyOf(path)));
        routeChunks.remove(id);
        renderBounds = null;
        sync();
    }
    public void disconnect(UUID id) {
        if (connections.remove(id) == null) return;
        routeChunks.remove(id);
        renderBounds = null;
        sync();
        // Losing the last connection switches the antline off, which notifies neighbours only if
        // it was active.
        if (connections.isEmpty()) active(false);
    }
    public void clear() {
        // Output is read before clearing because afterwards it is always false; neighbours are
        // notified only if it was on. validated is left unchanged here.
        var wasOutput = output();
        connections.clear();
        routeChunks.clear();
        active = false;
        renderBounds = null;
        sync();
        if (wasOutput) notifyOutput();
    }
    public void active(boolean next) {
        // A change counts if the value differs, or on the first call after loading when the value
        // is true, so an antline reloaded as active still notifies its neighbours once. validated
        // is set even when nothing changed.
        var changed = active != next || !validated && next;
        validated = true;
        if (!changed) return;
        active = next;
        sync();
        notifyOutput();
    }

    private void notifyOutput() {
        if (level == null) return;
        // Both the antline's own position and its support block get updates, so blocks next to
        // either one see the new output.
        level.updateNeighborsAt(worldPosition, getBlockState().getBlock());
        level.updateNeighborsAt(face().support(), getBlockState().getBlock());
    }

    private void sync() {
        setChanged();
        // The flags request only a client update, not neighbour updates, which notifyOutput
        // handles separately.
        if (level != null) level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
    }

    public static void tick(Level level, BlockPos pos, BlockState state, AntlineBlockEntity self) {
        AntlineNetwork.tick(self);
    }

    @Override
    protected void writeLaserNbt(CompoundTag tag, InventoryNbt inventory) {
        if (owner != null) tag.store("Owner", UUIDUtil.CODEC, owner);
        tag.putBoolean("Active", active);
        // Each connection is written as Link, Partner, Source and a Route list. Each face in the
        // route stores its support position as a long and its side as its 3D data value.
        var links = new ListTag();
        for (var edge : connections.values()) {
            var item = new CompoundTag();
            item.store("Link", UUIDUtil.CODEC, edge.id());
            item.putLong("Partner", edge.partner().asLong());
            item.putBoolean("Source", edge.source());
            var path = new ListTag();
            for (var face : edge.route()) {
                var faceTag = new CompoundTag();
                faceTag.putLong("P", face.support().asLong());
                faceTag.putByte("S", (byte) face.side().get3DDataValue());
                path.add(faceTag);
            }
            item.put("Route", path);
            links.add(item);
        }
        tag.put("Connections", links);
    }

    @Override
    protected void readLaserNbt(CompoundTag tag, InventoryNbt inventory) {
        owner = tag.read("Owner", UUIDUtil.CODEC).orElse(null);
        connections.clear();
        routeChunks.clear();
        active = tag.getBooleanOr("Active", false);
        // Loaded state stays unvalidated until the network calls active() again, so a stale stored
        // Active does not drive output.
        validated = false;
        // A tag without a Connections list is read as a single connection stored at the top level.
        if (tag.contains("Connections")) {
            var links = NbtCompat.list(tag, "Connections", Tag.TAG_COMPOUND);
            // Entries past MAX_CONNECTIONS are dropped.
            for (var i = 0; i < Math.min(links.size(), MAX_CONNECTIONS); i++) readConnection(links.getCompoundOrEmpty(i));
        } else readConnection(tag);
        renderBounds = null;
    }

    private void readConnection(CompoundTag tag) {
        // Entries lacking a link id or a partner are skipped.
        if (tag.read("Link", UUIDUtil.CODEC).isEmpty() || !tag.contains("Partner")) return;
        var other = BlockPos.of(tag.getLongOr("Partner", 0));
        // A partner at this same position or more than 130 blocks away (16900 is 130 squared) is
        // rejected.
        if (other.equals(worldPosition) || other.distSqr(worldPosition) > 16900.0) return;
        var list = NbtCompat.list(tag, "Route", Tag.TAG_COMPOUND);
        var path = new ArrayList<AntlineRoute.Face>();
        // At most 512 faces are read. Each face must name a side from 0 to 5 and lie within 512
        // blocks (262144 is 512 squared).
        for (var i = 0; i < Math.min(list.size(), 512); i++) {
            var item = list.getCompoundOrEmpty(i);
            var side = item.getByteOr("S", (byte) 0);
            var pos = BlockPos.of(item.getLongOr("P", 0));
            // an invalid entry discards the whole stored route
            if (side < 0 || side > 5 || pos.distSqr(worldPosition) > 262144.0) {
                path.clear();
                break;
            }
            path.add(new AntlineRoute.Face(pos, Direction.from3DDataValue(side)));
        }
        var id = tag.read("Link", UUIDUtil.CODEC).orElseThrow();
        // A connection whose route was discarded is still kept, just with an empty route.
        connections.put(id, new Connection(id, other, tag.getBooleanOr("Source", false), List.copyOf(path)));
    }

    @Override
    public @Nullable ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    public AABB getRenderBoundingBox() {
        if (renderBounds == null) {
            // Starts from the antline's own block, grows to enclose every support block on every
            // route, then adds a 0.05 margin. For example, own block at 0,0,0 and one face at
            // 3,0,0 span 0 to 4 on x, or -0.05 to 4.05 after inflation.
            renderBounds = new AABB(worldPosition);
            for (var edge : connections.values()) {
                for (var face : edge.route()) renderBounds = renderBounds.minmax(new AABB(face.support()));
            }
            renderBounds = renderBounds.inflate(0.05D);
        }
        return renderBounds;
    }
}
