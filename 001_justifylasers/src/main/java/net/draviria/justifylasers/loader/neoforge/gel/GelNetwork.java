/*
 * Keeps per-level gel bookkeeping for dispensers, flying blobs, coated entities and painted
 * surfaces, and runs it on both sides. On the server, tick prunes dead references, retries
 * deferred paint, rebuilds per-dispenser blob counts, spawns blobs from active dispensers under a
 * shared budget, re-validates a rotating slice of painted chunks, then sends each player only what
 * changed since their last packet. Splashes queue sound, a splash record and a paint request;
 * paint that exceeds the per-tick ray budget waits in a bounded queue. On the client, receive and
 * clientTick fill the client-only fields of the same per-level State from those packets.
 */
package net.draviria.justifylasers.loader.neoforge.gel;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.draviria.justifylasers.loader.neoforge.block.entity.GelDispenserBlockEntity;
import net.draviria.justifylasers.loader.neoforge.config.PortalConfig;
import net.draviria.justifylasers.loader.neoforge.entity.GelBlobEntity;
import net.draviria.justifylasers.loader.neoforge.network.GelPacket;
import net.draviria.justifylasers.loader.neoforge.physics.PhysxRuntime;
import net.draviria.justifylasers.loader.neoforge.platform.GelStorage;
import net.draviria.justifylasers.loader.neoforge.platform.Platform;
import net.draviria.justifylasers.loader.neoforge.portal.PortalChunkTracking;
import net.draviria.justifylasers.loader.neoforge.registry.ModGels;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class GelNetwork {
    public static final int MAX_BLOBS = 384;
    public static final int MAX_SOURCE_BLOBS = 48;

    /**
     * Each Level gets its own State, and weak keys let that State go once the level itself is
     * unreachable; the synchronized wrapper covers calls on this map only, not the collections
     * inside State.
     */
    private static final Map<Level, State> WORLDS = Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * Holds server fields (emitters, source counts, deliveries, throttles, paint queue) and client
     * fields (clientPaint, clientConfig, clientCoats) side by side; a given level only uses the
     * set that matches its side, except blobs and coated, which both sides use.
     */
    private static final class State {
        /**
         * Insertion order matters because tick rotates its starting emitter through a copy of this
         * set.
         */
        final Set<BlockPos> emitters = new LinkedHashSet<>();
        final Map<Integer, WeakReference<GelBlobEntity>> blobs = new HashMap<>();
        final Map<BlockPos, Integer> sourceCounts = new HashMap<>();
        final Map<Integer, WeakReference<Entity>> coated = new HashMap<>();
        final Map<UUID, Delivery> deliveries = new HashMap<>();
        final List<GelPacket.Splash> splashes = new ArrayList<>();
        final GelPaint clientPaint = new GelPaint();
        PortalConfig clientConfig = new PortalConfig();
        List<GelPacket.Coat> clientCoats = List.of();
        int physicsStatus;
        int validationCursor;
        int emitterCursor;
        /**
         * soundTick, soundCount and soundCells throttle splat sounds to at most 4 per game tick,
         * and each 4-block cell to at most one every 3 ticks.
         */
        long soundTick = -1L;
        int soundCount;
        final Map<BlockPos, Long> soundCells = new HashMap<>();
        /**
         * Splash paint that did not fit the per-tick ray budget, oldest first and capped at 64
         * entries.
         */
        final ArrayDeque<PaintRequest> pendingPaint = new ArrayDeque<>();
        /**
         * paintWork counts rays spent during game tick paintTick and is reset when the game time
         * moves on; MIN_VALUE forces a reset on first use.
         */
        long paintTick = Long.MIN_VALUE;
        int paintWork;
    }

    /**
     * A captured splash, so paintImpact can run it now or later from pendingPaint with the same
     * inputs.
     */
    private record PaintRequest(GelKind kind, Vec3 point, Vec3 normal, float radius, Vec3 velocity) {}

    /**
     * Remembers what one player was last sent, so tick can send only differences: chunk revisions
     * by packed chunk key, the sorted coat list, the config snapshot and the physics status.
     */
    private static final class Delivery {
        final WeakReference<ServerPlayer> player;
        final Map<Long, Long> revisions = new HashMap<>();
        List<GelPacket.Coat> coats = List.of();
        int[] settings = new int[0];
        /**
         * Starts at -1 so the first tick sends the status unless the runtime itself reports -1;
         * the empty settings array likewise forces the first config send unless the snapshot is
         * empty.
         */
        int physicsStatus = -1;

        Delivery(ServerPlayer player) {
            this.player = new WeakReference<>(player);
        }
    }

    private static State state(Level level) {
        return WORLDS.computeIfAbsent(level, ignored -> new State());
    }

    /**
     * Server levels read and write the persisted GelStorage data, while client levels use the
     * in-memory copy that receive fills from packets.
     */
    public static GelPaint paint(Level level) {
        return level instanceof ServerLevel serverLevel
                ? GelStorage.get(serverLevel).data
                : state(level).clientPaint;
    }

    /**
     * A null level reports 0; client levels report the last status received from the server rather
     * than the local runtime.
     */
    public static int physicsStatus(Level level) {
        if (level == null) return 0;
        return level.isClientSide() ? state(level).physicsStatus : PhysxRuntime.status();
    }

    public static PortalConfig config(Level level) {
        return level.isClientSide() ? state(level).clientConfig : PortalConfig.get(level);
    }

    public static void register(Level level, BlockPos pos) {
        state(level).emitters.add(pos.immutable());
    }

    /**
     * The returned view is read-only but live, so it reflects later register and unregister calls
     * and tick's removal of stale emitters.
     */
    public static Set<BlockPos> emitters(Level level) {
        State state = WORLDS.get(level);
        return state == null ? Set.of() : Collections.unmodifiableSet(state.emitters);
    }

    /**
     * Looks the State up without creating one, so unregistering on a level never seen is a no-op.
     */
    public static void unregister(Level level, BlockPos pos) {
        State state = WORLDS.get(level);
        if (state != null) state.emitters.remove(pos);
    }

    /**
     * Re-registers only when the id is new or maps to a different object, so tracking the same
     * blob twice does not bump its dispenser's count twice; client levels never touch
     * sourceCounts.
     */
    public static void track(GelBlobEntity blob) {
        State state = state(blob.level());
        var exact = state.blobs.get(blob.getId());
        if (exact == null || exact.get() != blob) {
            state.blobs.put(blob.getId(), new WeakReference<>(blob));
            if (!blob.level().isClientSide()) state.sourceCounts.merge(blob.source, 1, Integer::sum);
        }
    }

    /**
     * Live view of weak references: entries may already be cleared or removed until the next tick
     * or clientTick prunes them.
     */
    public static Iterable<WeakReference<GelBlobEntity>> blobs(Level level) {
        State state = WORLDS.get(level);
        return state == null ? List.of() : state.blobs.values();
    }

    /**
     * Server only; once 4096 entities are held, new ones are ignored until tick prunes entries
     * that are gone or no longer coated.
     */
    public static void trackCoat(Entity entity) {
        if (!entity.level().isClientSide()) {
            State state = state(entity.level());
            if (state.coated.size() < 4096) state.coated.put(entity.getId(), new WeakReference<>(entity));
        }
    }

    /**
     * Counts stale references too until the next prune, so it can run slightly high.
     */
    public static int blobCount(Level level) {
        State state = WORLDS.get(level);
        return state == null ? 0 : state.blobs.size();
    }

    /**
     * Checks only the global and per-dispenser limits; spawn also checks loaded chunk, world
     * border and free space, so spawn can still return false after this returns true.
     */
    public static boolean canSpawn(ServerLevel level, BlockPos source) {
        State state = state(level);
        return ModGels.BLOB != null && state.blobs.size() < PortalConfig.get(level).maxGelBlobs
                && state.sourceCounts.getOrDefault(source, 0) < PortalConfig.get(level).maxGelBlobsPerDispenser;
    }

    public static boolean spawn(ServerLevel level, GelKind kind, Vec3 position, Vec3 velocity,
                                float radius, BlockPos source) {
        return spawn(level, kind, position, velocity, radius, source, null);
    }

    /**
     * Returns false and adds nothing when any limit or placement check fails; otherwise adds the
     * entity and tracks it so both counts rise at once.
     */
    public static boolean spawn(ServerLevel level, GelKind kind, Vec3 position, Vec3 velocity,
                                float radius, BlockPos source, Entity thrower) {
        State state = state(level);
        if (ModGels.BLOB == null
                || state.blobs.size() >= PortalConfig.get(level).maxGelBlobs
                || !level.hasChunkAt(BlockPos.containing(position))
                || !level.getWorldBorder().isWithinBounds(BlockPos.containing(position))) return false;
        if (state.sourceCounts.getOrDefault(source, 0) >= PortalConfig.get(level).maxGelBlobsPerDispenser) return false;
        GelBlobEntity blob = new GelBlobEntity(ModGels.BLOB, level);
        blob.configure(kind, radius, source);
        blob.ignoreThrower(thrower);
        // position is meant as the blob's centre while entity position is its bottom, so it is
        // lowered by the collision radius: a radius of 0.25 at y 64.5 puts the entity at y 64.25.
        blob.setPos(position.subtract(0, blob.collisionRadius(), 0));
        blob.setDeltaMovement(velocity);
        // Rejects a blob that would start overlapping blocks or entities before it is ever added
        // to the world.
        if (!level.noCollision(blob, blob.getBoundingBox())) return false;
        if (!level.addFreshEntity(blob)) return false;
        track(blob);
        return true;
    }

    public static void splash(ServerLevel level, GelKind kind, Vec3 point, Vec3 normal,
                              float radius, boolean paint) {
        // With no impact velocity given, the reversed normal stands in, as if the blob hit
        // straight on.
        splash(level, kind, point, normal, radius, paint, normal.reverse());
    }

    public static void splash(ServerLevel level, GelKind kind, Vec3 point, Vec3 normal,
                              float radius, boolean paint, Vec3 impactVelocity) {
        State state = state(level);
        // First splash of a new game tick resets the sound count, and only then prunes cells older
        // than 3 ticks, once more than 256 are held.
        if (state.soundTick != level.getGameTime()) {
            state.soundTick = level.getGameTime();
            state.soundCount = 0;
            if (state.soundCells.size() > 256) state.soundCells.entrySet().removeIf(e -> level.getGameTime() - e.getValue() > 3);
        }
        // Groups sounds by 4-block cell: a point at (9.5, 70, -1) falls in cell (2, 17, -1), so
        // nearby splashes share one cooldown.
        BlockPos cell = new BlockPos(
                Mth.floor(point.x / 4),
                Mth.floor(point.y / 4),
                Mth.floor(point.z / 4)
        );
        if (state.soundCount < 4
                && level.getGameTime() - state.soundCells.getOrDefault(cell, -999L) >= 3) {
            state.soundCount++;
            state.soundCells.put(cell, level.getGameTime());
            GelAudio.play(level, point, GelAudio.Cue.SPLAT, 0.28F);
        }
        // At most 128 splashes per tick are kept for players; tick clears the list after sending.
        if (state.splashes.size() < 128) {
            state.splashes.add(new GelPacket.Splash(point, normal, kind.ordinal(), radius, level.getRandom().nextInt()));
        }
        if (!paint) return;

        PaintRequest request = new PaintRequest(kind, point, normal, radius, impactVelocity);
        // When the ray budget is spent, a queued request of the same kind within 0.4 blocks (0.16
        // squared) and facing within about 8 degrees (dot above 0.99) is replaced by this one, and
        // the oldest entry is dropped if 64 remain.
        if (!paintImpact(level, request)) {
            state.pendingPaint.removeIf(old -> old.kind == kind && old.point.distanceToSqr(point) < 0.16 && old.normal.dot(normal) > 0.99);
            if (state.pendingPaint.size() >= 64) state.pendingPaint.removeFirst();
            state.pendingPaint.addLast(request);
        }
    }

    /**
     * Returns false without painting when the rays would push this tick's work past 512; otherwise
     * charges the rays, paints what it can and returns true even if nothing changed, so the caller
     * treats the request as done.
     */
    private static boolean paintImpact(ServerLevel level, PaintRequest request) {
        State state = state(level);
        GelKind kind = request.kind;
        Vec3 point = request.point;
        Vec3 normal = request.normal;
        float radius = request.radius;
        if (state.paintTick != level.getGameTime()) {
            state.paintTick = level.getGameTime();
            state.paintWork = 0;
        }
        double dripLength = Math.min(24.0, radius * 3.2 * PortalConfig.get(level).gelPaintRadiusMultiplier);
        GelSplashFootprint footprint = GelSplashFootprint.of(point, normal, request.velocity, dripLength);
        // Ray count scales with footprint area at 12 per square unit, between 25 and 128: a 2 by 1
        // footprint asks for 24, which rounds up to the minimum 25.
        int requested = Math.max(25, (int) Math.ceil(footprint.major() * footprint.minor() * 12.0));
        int rays = Math.min(128, requested);
        if (state.paintWork + rays > 512) return false;
        state.paintWork += rays;
        Vec3 n = normal.normalize();
        boolean changed = false;
        LinkedHashMap<GelFace, Long> faces = new LinkedHashMap<>();
        for (int i = 0; i < rays; i++) {
            // Samples a golden-angle spiral with distance sqrt(i/rays), which spreads points
            // evenly over the footprint's area; sample 0 is the impact point itself.
            double angle = i * 2.399963229728653D;
            double distance = Math.sqrt(i / (double) rays);
            Vec3 source = i == 0 ? point : footprint.sample(angle, distance);
            Vec3 above = source.add(n.scale(0.35));
            Vec3 beneath = source.subtract(n.scale(0.65));
            Vec3 blocker = point.add(n.scale(0.12));
            // Skips any sample whose point above the surface is cut off from the impact by a
            // block, so paint does not wrap around corners or through walls.
            if (i > 0 && ray(level, blocker, above).getType() == HitResult.Type.BLOCK) continue;
            if (!level.hasChunkAt(BlockPos.containing(beneath))) continue;
            // Casts from 0.35 above to 0.65 below the sample along the normal, against both blocks
            // and bridge surfaces.
            BlockHitResult solid = ray(level, above, beneath);
            GelBridgeSurface.Hit bridge = GelBridgeSurface.ray(level, above, beneath);
            GelFace face;
            Vec3 location;
            // A bridge hit is used when no block was hit or its distance value is below the
            // squared distance from the ray start to the block hit.
            if (bridge != null && (solid.getType() != HitResult.Type.BLOCK
                    || bridge.distance() < above.distanceToSqr(solid.getLocation()))) {
                face = bridge.face();
                location = bridge.point();
            } else {
                if (solid.getType() != HitResult.Type.BLOCK) continue;
                BlockPos hit = solid.getBlockPos();
                BlockState support = level.getBlockState(hit);
                // Block hits under fluid, on air, or on a state GelSurfacePolicy rejects give no
                // paint for that sample.
                if (!level.getFluidState(hit).isEmpty()
                        || support.isAir()
                        || !GelSurfacePolicy.allows(support)) continue;
                face = GelFace.at(hit, solid.getDirection(), solid.getLocation());
                location = solid.getLocation();
            }
            // Each sample stamps a circle sized to cover its share of the area, at least 0.28: a 2
            // by 1 footprint with 25 rays gives sqrt(2/25)*1.6, about 0.45; circles on the same
            // face are OR-ed into one 64-bit mask.
            long shape = face.circle(location, Math.max(0.28, Math.sqrt(footprint.major() * footprint.minor() / rays) * 1.6));
            faces.merge(face, shape, (merge, addition) -> merge | addition);
        }
        for (var patch : faces.entrySet()) {
            GelFace face = patch.getKey();
            // Bridge faces are painted with air as their support and only while GelBridgeSurface
            // still accepts them; they skip the shape check below.
            if (face.bridge()) {
                if (GelBridgeSurface.valid(level, face))
                    changed |= paint(level).apply(face, Blocks.AIR.defaultBlockState(), kind, patch.getValue());
                continue;
            }
            BlockState support = level.getBlockState(face.pos());
            VoxelShape shape = support.getCollisionShape(level, face.pos(), CollisionContext.empty());
            long mask = patch.getValue(), verified = 0L;
            // Keep only mask cells whose sample point actually lies on this side of the collision shape.
            while (mask != 0) {
                int bit = Long.numberOfTrailingZeros(mask);
                // Clears the lowest set bit, so the loop visits each set cell once.
                mask &= mask - 1;
                // Bits form an 8 by 8 grid with bit % 8 as the first coordinate and bit / 8 as the
                // second, sampled at cell centres: bit 19 maps to (3.5/8, 2.5/8).
                Vec3 point3d = face.point(((bit % 8) + .5) / 8, ((bit / 8) + .5) / 8);
                Vec3 offset = face.normal().scale(0.012);
                // A segment 0.012 either side of the face must enter the collision shape through
                // this face's side, which drops cells over gaps in partial shapes such as slabs or
                // stairs.
                BlockHitResult hit = shape.clip(point3d.add(offset), point3d.subtract(offset), face.pos());
                if (hit != null && hit.getDirection() == face.side()) verified |= 1L << bit;
            }
            changed |= paint(level).apply(face, support, kind, verified);
        }
        if (changed) GelStorage.get(level).setDirty();
        return true;
    }

    /**
     * Removes every painted face whose bounds intersect the area, scanning each chunk column the
     * box touches; >> 4 floors negatives too, so minX -3 starts at chunk -1.
     */
    public static void wash(ServerLevel level, AABB area) {
        GelPaint paint = paint(level);
        boolean changed = false;
        for (int cx = Mth.floor(area.minX) >> 4; cx <= Mth.floor(area.maxX) >> 4; cx++) {
            for (int cz = Mth.floor(area.minZ) >> 4; cz <= Mth.floor(area.maxZ) >> 4; cz++) {
                GelPaint.Chunk chunk = paint.chunk(ChunkPos.pack(cx, cz));
                if (chunk == null) continue;
                // Iterates over a copy because paint.remove changes the chunk's face map.
                for (GelFace face : new ArrayList<>(chunk.faces.keySet())) {
                    if (area.intersects(face.bounds())) changed |= paint.remove(face);
                }
            }
        }
        if (changed) GelStorage.get(level).setDirty();
    }

    /**
     * Returning null for unloaded positions makes traverseBlocks carry on past them; a full miss
     * reports the end point facing up.
     */
    private static BlockHitResult ray(Level level, Vec3 from, Vec3 to) {
        return BlockGetter.traverseBlocks(from, to, level, (view, pos) -> {
            if (!view.hasChunkAt(pos)) return null;
            BlockState state = view.getBlockState(pos);
            VoxelShape shape = state.getCollisionShape(view, pos, CollisionContext.empty());
            return shape.clip(from, to, pos);
        }, view -> BlockHitResult.miss(to, Direction.UP, BlockPos.containing(to)));
    }

    public static void tick(ServerLevel level) {
        State state = state(level);
        // Pruning runs first so the following counts and budgets see only live blobs and coated
        // entities.
        state.blobs.values().removeIf(blob -> blob.get() == null || blob.get().isRemoved());
        state.coated.values().removeIf(entity ->
                entity.get() == null || entity.get().isRemoved() || GelMotion.coating(entity.get()) == 0);
        // Drains queued paint in order until one request no longer fits this tick's ray budget.
        while (!state.pendingPaint.isEmpty() && paintImpact(level, state.pendingPaint.peekFirst()))
            state.pendingPaint.removeFirst();
        // Rebuilt from live blobs each tick, so counts added by track never drift after blobs are
        // removed.
        state.sourceCounts.clear();
        for (var reference : state.blobs.values()) {
            GelBlobEntity blob = reference.get();
            if (blob != null) state.sourceCounts.merge(blob.source, 1, Integer::sum);
        }

        int spawnBudget = 512;
        // Iterates a copy so stale emitters can be removed mid-loop, and the cursor rotates the
        // start each tick so the shared 512 spawn budget does not always favour the same
        // dispensers.
        ArrayList<BlockPos> emitters = new ArrayList<>(state.emitters);
        int begin = emitters.isEmpty() ? 0
                : Math.floorMod(state.emitterCursor++, emitters.size());
        for (int offset = 0; offset < emitters.size(); offset++) {
            BlockPos source = emitters.get((begin + offset) % emitters.size());
            if (!level.hasChunkAt(source)) continue;
            // Unloaded positions are kept for later, but a loaded position that is no longer a
            // dispenser is dropped for good.
            if (!(level.getBlockEntity(source) instanceof GelDispenserBlockEntity dispenser)) {
                state.emitters.remove(source);
                continue;
            }
            GelDispenserSettings settings = dispenser.settings();
            dispenser.active(settings.active(dispenser.powered()));
            if (!dispenser.active()) {
                dispenser.accumulator = 0;
                continue;
            }
            // Twenty accumulated units buy one blob, and leftovers are capped at 20: at rate 30
            // and multiplier 1 the first tick spawns 1 and keeps 10, the next reaches 40 and
            // spawns 2.
            dispenser.accumulator += settings.rate() * PortalConfig.get(level).gelSpawnMultiplier;
            int due = Math.min(Math.min(256, spawnBudget), (int) (dispenser.accumulator / 20.0));
            dispenser.accumulator = Math.min(20.0, dispenser.accumulator - due * 20);
            for (int i = 0; i < due; i++) {
                Vec3 normal = Vec3.atLowerCornerOf(dispenser.facing().getUnitVec3i());
                // The side axis is crossed with up, or with +X when the facing is nearly vertical,
                // so the cross product never collapses to zero.
                Vec3 side = normal.cross(Math.abs(normal.y) < .9 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0)).normalize();
                Vec3 top = normal.cross(side);
                double angle = level.getRandom().nextDouble() * Math.PI * 2.0;
                // tan(spread) times sqrt(random) picks a uniform point on a disk one unit ahead,
                // so a 45 degree spread deflects by at most 45 degrees.
                double distance = Math.tan(Math.toRadians(settings.spread())) * Math.sqrt(level.getRandom().nextDouble());
                Vec3 direction = normal.add(side.scale(Math.cos(angle) * distance))
                        .add(top.scale(Math.sin(angle) * distance)).normalize();
                float radius = PortalConfig.get(level).blobRadius(dispenser.size(), level.getRandom().nextDouble());
                // Starts the blob past the dispenser's depth by its radius, at most 0.32, plus
                // 0.025, so it clears the dispenser face.
                Vec3 point = dispenser.back().add(normal.scale(
                        dispenser.block().depth() + Math.min(0.32, radius) + 0.025));
                // The first failed spawn ends this dispenser's turn; the blobs it was due have
                // already been taken off the accumulator.
                if (!spawn(level, dispenser.kind(), point, direction.scale(settings.speed() / 100.0), radius, source)) break;
                spawnBudget--;
            }
        }

        GelPaint paint = paint(level);
        // Every fifth tick, up to 4 painted chunks are re-checked in round-robin order, stopping
        // after 2048 faces in total.
        if (level.getGameTime() % 5L == 0 && !paint.chunks().isEmpty()) {
            ArrayList<Long> keys = new ArrayList<>(paint.chunks().keySet());
            int faceScans = 0;
            for (int i = 0; i < Math.min(4, keys.size()); i++) {
                long key = keys.get(Math.floorMod(state.validationCursor++, keys.size()));
                GelPaint.Chunk chunk = paint.chunk(key);
                if (chunk == null) continue;
                for (GelPaint.Coating coating : new ArrayList<>(chunk.faces.values())) {
                    BlockPos pos = coating.face().pos();
                    if (!level.hasChunkAt(pos)) continue;
                    BlockPos outside = pos.relative(coating.face().side());
                    // Paint is removed when water is in the block or in front of the face, when an
                    // upward face is rained on, or when its bridge surface is no longer valid.
                    boolean wet = level.getFluidState(outside).is(FluidTags.WATER)
                            || level.getFluidState(pos).is(FluidTags.WATER)
                            || coating.face().side() == Direction.UP && level.isRainingAt(outside);
                    if (wet || !GelBridgeSurface.valid(level, coating)) {
                        paint.remove(coating.face());
                        GelStorage.get(level).setDirty();
                    }
                    if (++faceScans >= 2048) break;
                }
                if (faceScans >= 2048) break;
            }
        }

        int[] settings = PortalConfig.get(level).snapshot();
        int physicsStatus = PhysxRuntime.status();
        HashSet<UUID> players = new HashSet<>();
        for (ServerPlayer player : level.players()) {
            players.add(player.getUUID());
            Delivery delivery = state.deliveries.get(player.getUUID());
            if (delivery == null || delivery.player.get() != player) {
                delivery = new Delivery(player);
                state.deliveries.put(player.getUUID(), delivery);
            }
            // A painted chunk is wanted when its full-height column intersects any view area built
            // from the player's eye and a 96-block inflated box.
            List<AABB> local = PortalChunkTracking.viewAreas(
                    level, player.getEyePosition(), player.getBoundingBox().inflate(96.0));
            HashSet<Long> wanted = new HashSet<>();
            for (long key : paint.chunks().keySet()) {
                ChunkPos chunk = ChunkPos.unpack(key);
                AABB bounds = new AABB(chunk.getMinBlockX(), level.getMinY(), chunk.getMinBlockZ(),
                        chunk.getMaxBlockX() + 1, level.getMaxY(), chunk.getMaxBlockZ() + 1);
                if (local.stream().anyMatch(bounds::intersects)) wanted.add(key);
            }
            ArrayList<GelPacket.Chunk> chunks = new ArrayList<>();
            // Chunks sent earlier but no longer wanted are cleared on the client with an empty
            // face list, at most 4 per tick.
            for (long key : new ArrayList<>(delivery.revisions.keySet())) {
                if (!wanted.contains(key) && chunks.size() < 4) {
                    chunks.add(new GelPacket.Chunk(key, List.of()));
                    delivery.revisions.remove(key);
                }
            }
            // Changed chunks go only on even ticks and fill the packet up to 4 chunk entries,
            // counting any clear entries above; the recorded revision marks them sent.
            if (level.getGameTime() % 2L == 0) {
                for (long key : wanted) {
                    if (chunks.size() >= 4) break;
                    GelPaint.Chunk chunk = paint.chunk(key);
                    if (!Objects.equals(delivery.revisions.get(key), chunk.revision)) {
                        chunks.add(new GelPacket.Chunk(key, new ArrayList<>(chunk.faces.values())));
                        delivery.revisions.put(key, chunk.revision);
                    }
                }
            }

            ArrayList<GelPacket.Coat> coats = new ArrayList<>();
            for (WeakReference<Entity> reference : state.coated.values()) {
                Entity coated = reference.get();
                if (coated != null && coats.size() < 512 && local.stream()
                        .anyMatch(area -> area.intersects(coated.getBoundingBox()))) {
                    coats.add(new GelPacket.Coat(coated.getId(), coated.getUUID(),
                            GelMotion.coating(coated)));
                }
            }
            // Sorting by entity id makes the comparison with the last list independent of map
            // iteration order, so unchanged coats are not re-sent.
            coats.sort(Comparator.comparingInt(GelPacket.Coat::entity));
            boolean replaceCoats = !delivery.coats.equals(coats);
            List<GelPacket.Splash> splashes = state.splashes.stream()
                    .filter(splash -> local.stream().anyMatch(area -> area.contains(splash.point())))
                    .toList();
            boolean sendConfig = !Arrays.equals(delivery.settings, settings);
            // A packet goes only when chunks, coats, splashes, config or physics status have
            // something new; the delivery record is updated either way.
            if (!chunks.isEmpty() || replaceCoats || !splashes.isEmpty()
                    || sendConfig || delivery.physicsStatus != physicsStatus) {
                Platform.sendGels(player, new GelPacket(level.dimension().identifier(),
                        chunks, replaceCoats ? coats : List.of(), replaceCoats, splashes,
                        sendConfig ? settings : new int[0], physicsStatus));
            }
            delivery.coats = coats;
            delivery.settings = settings;
            delivery.physicsStatus = physicsStatus;
        }
        // Drops records for players who left this level, so a returning player starts fresh and
        // receives everything again.
        state.deliveries.keySet().retainAll(players);
        // Cleared only after every player has been served, so each in-range player sees this
        // tick's splashes exactly once.
        state.splashes.clear();
    }

    /**
     * Ignored on server levels and for packets naming another dimension; an empty settings array
     * leaves the client config unchanged.
     */
    public static void receive(Level level, GelPacket packet) {
        if (level == null || !level.isClientSide()
                || !level.dimension().identifier().equals(packet.dimension())) return;
        State state = state(level);
        state.physicsStatus = packet.physicsStatus();
        int[] values = packet.settings();
        if (values.length != 0) state.clientConfig = PortalConfig.fromValues(values);
        // A chunk with an empty face list clears that chunk on the client.
        for (GelPacket.Chunk chunk : packet.chunks()) state.clientPaint.replace(chunk.key(), chunk.faces());
        // Coats are replaced wholesale: every previously coated entity is reset to 0 before the
        // new list is applied at once.
        if (packet.replaceCoats()) {
            for (WeakReference<Entity> reference : state.coated.values()) {
                Entity previous = reference.get();
                if (previous != null) GelMotion.state(previous).coat = 0;
            }
            state.coated.clear();
            state.clientCoats = packet.coats();
            clientTick(level);
        }
    }

    /**
     * Re-applies the received coat list each tick, so entities that load after the packet still
     * get their coating; id and UUID must both match, and only kinds 0 to 4 are accepted.
     */
    public static void clientTick(Level level) {
        if (level == null || !level.isClientSide()) return;
        State state = WORLDS.get(level);
        if (state == null) return;
        state.blobs.values().removeIf(blob -> blob.get() == null || blob.get().isRemoved());
        for (GelPacket.Coat coat : state.clientCoats) {
            Entity entity = level.getEntity(coat.entity());
            if (entity != null && entity.getUUID().equals(coat.uuid())
                    && coat.kind() >= 0 && coat.kind() <= 4) {
                GelMotion.state(entity).coat = coat.kind();
                state.coated.put(entity.getId(), new WeakReference<>(entity));
            }
        }
    }

    private GelNetwork() {}
}
