/*
 * Keeps per-level gel state for both sides. On the server it spawns gel blobs from registered
 * dispensers under global, per-dispenser and per-tick caps, and turns splashes into painted 8x8
 * cell masks on block and bridge faces. It also expires wet or invalid coatings and sends each
 * player only the changed paint chunks, entity coatings, splash events, config and physics status
 * as GelPacket deltas. On the client, receive and clientTick apply those packets to a mirrored
 * GelPaint, config and coat list. tick clears queued splashes, drains deferred paint and rebuilds
 * per-dispenser counts, so those collections only build up between calls.
 */
package net.draviria.justifylasers.gel;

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

import net.draviria.justifylasers.block.entity.GelDispenserBlockEntity;
import net.draviria.justifylasers.config.PortalConfig;
import net.draviria.justifylasers.entity.GelBlobEntity;
import net.draviria.justifylasers.network.GelPacket;
import net.draviria.justifylasers.physics.PhysxRuntime;
import net.draviria.justifylasers.platform.GelStorage;
import net.draviria.justifylasers.platform.Platform;
import net.draviria.justifylasers.portal.PortalChunkTracking;
import net.draviria.justifylasers.registry.ModGels;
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
     * Weak keys let an unloaded Level and its State be collected; the synchronized wrapper guards
     * this map only, not the collections inside each State.
     */
    private static final Map<Level, State> WORLDS = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * clientConfig, clientCoats and physicsStatus are set only by receive, and clientPaint is the
     * mirror that receive fills and paint(level) returns on the client; blobs and coated are used
     * on both sides.
     */
    private static final class State {
        final Set<BlockPos> emitters = new LinkedHashSet<>();
        final Map<Integer, WeakReference<GelBlobEntity>> blobs = new HashMap<>();
        /**
         * Live blob count per dispenser position. It is raised by track between ticks and rebuilt
         * from the blob map in tick, so the per-dispenser cap holds within a tick.
         */
        final Map<BlockPos, Integer> sourceCounts = new HashMap<>();
        final Map<Integer, WeakReference<Entity>> coated = new HashMap<>();
        final Map<UUID, Delivery> deliveries = new HashMap<>();
        /**
         * Splash events gathered since the last server tick, capped at 128, and cleared after
         * being offered to players.
         */
        final List<GelPacket.Splash> splashes = new ArrayList<>();
        final GelPaint clientPaint = new GelPaint();
        PortalConfig clientConfig = new PortalConfig();
        List<GelPacket.Coat> clientCoats = List.of();
        int physicsStatus;
        /**
         * Both cursors only grow and are reduced with floorMod against the current list size, so
         * even a negative value after overflow yields a valid index.
         */
        int validationCursor;
        int emitterCursor;
        /**
         * soundTick, soundCount and soundCells rate-limit splat sounds per game tick and per
         * 4-block cell.
         */
        long soundTick = -1;
        int soundCount;
        final Map<BlockPos, Long> soundCells = new HashMap<>();
        /**
         * Splash paints that did not fit the per-tick ray budget; tick replays them oldest first.
         */
        final ArrayDeque<PaintRequest> pendingPaint = new ArrayDeque<>();
        /**
         * paintTick and paintWork count rays cast in the current game tick; MIN_VALUE forces a
         * reset on first use.
         */
        long paintTick = Long.MIN_VALUE;
        int paintWork;
    }
    /**
     * Paint parameters of one splash, kept so a deferred impact can be replayed unchanged.
     */
    private record PaintRequest(GelKind kind, Vec3 point, Vec3 normal, float radius, Vec3 velocity) {
    }
    /**
     * Per-player record of what was last sent, so tick can send only differences.
     */
    private static final class Delivery {
        final WeakReference<ServerPlayer> player;
        /**
         * Chunk key to the paint revision last sent; a key is dropped when an empty chunk is sent
         * to clear it on the client.
         */
        final Map<Long, Long> revisions = new HashMap<>();
        List<GelPacket.Coat> coats = List.of();
        /**
         * The empty settings array and physics status -1 make the first tick send settings and
         * status, unless the snapshot is empty or the status is -1.
         */
        int[] settings = new int[0];
        int physicsStatus = -1;
        /**
         * The player is held weakly; tick compares it with the live player and builds a fresh
         * Delivery when they differ.
         */
        Delivery(ServerPlayer player) {
            this.player = new WeakReference<>(player);
        }
    }
    private static State state(Level level) {
        return WORLDS.computeIfAbsent(level, ignored -> new State());
    }
    /**
     * The server returns the persisted GelStorage data; the client returns the mirror filled by
     * receive.
     */
    public static GelPaint paint(Level level) {
        return level instanceof ServerLevel serverLevel ? GelStorage.get(serverLevel).data : state(level).clientPaint;
    }
    /**
     * The server reads the physics runtime live, the client reports the value from the last
     * packet, and null gives 0.
     */
    public static int physicsStatus(Level level) {
        return level == null ? 0 : level.isClientSide() ? state(level).physicsStatus : PhysxRuntime.status();
    }
    public static PortalConfig config(Level level) {
        return level.isClientSide() ? state(level).clientConfig : PortalConfig.get(level);
    }
    public static void register(Level level, BlockPos pos) {
        state(level).emitters.add(pos.immutable());
    }
    /**
     * Returns a read-only live view, not a copy, so it reflects later register and unregister
     * calls.
     */
    public static Set<BlockPos> emitters(Level level) {
        State state = WORLDS.get(level);
        return state == null ? Set.of() : Collections.unmodifiableSet(state.emitters);
    }
    public static void unregister(Level level, BlockPos pos) {
        State state = WORLDS.get(level);
        if (state != null) state.emitters.remove(pos);
    }
    /**
     * Counts the blob's source only when the id is new or now refers to another entity, so
     * repeated calls for one blob don't inflate sourceCounts; client levels record the blob
     * without counting it.
     */
    public static void track(GelBlobEntity blob) {
        State state = state(blob.level());
        WeakReference<GelBlobEntity> old = state.blobs.get(blob.getId());
        if (old == null || old.get() != blob) {
            state.blobs.put(blob.getId(), new WeakReference<>(blob));
            if (!blob.level().isClientSide()) state.sourceCounts.merge(blob.source, 1, Integer::sum);
        }
    }
    public static Iterable<WeakReference<GelBlobEntity>> blobs(Level level) {
        State state = WORLDS.get(level);
        return state == null ? List.of() : state.blobs.values();
    }
    /**
     * Server only; once 4096 entities are tracked, further ones are ignored until tick prunes
     * removed or uncoated entries.
     */
    public static void trackCoat(Entity entity) {
        if (entity.level().isClientSide()) return;
        State state = state(entity.level());
        if (state.coated.size() < 4096) state.coated.put(entity.getId(), new WeakReference<>(entity));
    }
    public static int blobCount(Level level) {
        State state = WORLDS.get(level);
        return state == null ? 0 : state.blobs.size();
    }
    /**
     * Applies the same global and per-dispenser caps as spawn but skips its chunk, border and
     * collision checks, so true does not guarantee that spawn succeeds.
     */
    public static boolean canSpawn(ServerLevel level, BlockPos source) {
        State state = state(level);
        return ModGels.BLOB != null && state.blobs.size() < PortalConfig.get(level).maxGelBlobs && state.sourceCounts.getOrDefault(source, 0) < PortalConfig.get(level).maxGelBlobsPerDispenser;
    }
    public static boolean spawn(ServerLevel level, GelKind kind, Vec3 point, Vec3 velocity, float radius, BlockPos source) {
        return spawn(level, kind, point, velocity, radius, source, null);
    }
    /**
     * Returns false without adding anything when the entity type is unregistered, a cap is
     * reached, or point lies in an unloaded chunk or outside the world border. A blob whose box
     * collides, or that the level refuses, is dropped untracked.
     */
    public static boolean spawn(ServerLevel level, GelKind kind, Vec3 point, Vec3 velocity, float radius, BlockPos source, Entity thrower) {
        State state = state(level);
        if (ModGels.BLOB == null || state.blobs.size() >= PortalConfig.get(level).maxGelBlobs
            || !level.hasChunkAt(BlockPos.containing(point))
            || !level.getWorldBorder().isWithinBounds(BlockPos.containing(point))) return false;
        if (state.sourceCounts.getOrDefault(source, 0) >= PortalConfig.get(level).maxGelBlobsPerDispenser) return false;
        GelBlobEntity blob = new GelBlobEntity(ModGels.BLOB, level);
        blob.configure(kind, radius, source);
        blob.ignoreThrower(thrower);
        blob.setPos(point.subtract(0, blob.collisionRadius(), 0));
        blob.setDeltaMovement(velocity);
        if (!level.noCollision(blob, blob.getBoundingBox())) return false;
        if (!level.addFreshEntity(blob)) return false;
        // Tracking right after addFreshEntity raises sourceCounts at once, so later spawns in the
        // same tick see this blob against the per-dispenser cap.
        track(blob);
        return true;
    }
    /**
     * Uses the reversed normal as incoming velocity, meaning gel that arrives straight into the
     * surface; the boolean decides whether the splash paints.
     */
    public static void splash(ServerLevel level, GelKind kind, Vec3 point, Vec3 normal, float radius, boolean blob) {
        splash(level, kind, point, normal, radius, blob, normal.reverse());
    }
    /**
     * Always queues a splash event if fewer than 128 are pending; sound and paint depend on the
     * limits below.
     */
    public static void splash(ServerLevel level, GelKind kind, Vec3 point, Vec3 normal, float radius, boolean paint, Vec3 incomingVelocity) {
        State state = state(level);
        // Allows at most 4 splats per game tick, and a cell sounds again only after 3 ticks; the
        // cell map is pruned of entries older than 3 ticks once it passes 256.
        if (state.soundTick != level.getGameTime()) { state.soundTick = level.getGameTime(); state.soundCount = 0; if (state.soundCells.size() > 256) state.soundCells.entrySet().removeIf(e -> level.getGameTime() - e.getValue() > 3); }
        // Flooring after dividing keeps negative coordinates correct: x = -1 gives floor(-0.25) =
        // -1, not 0.
        BlockPos bucket = new BlockPos(Mth.floor(point.x / 4), Mth.floor(point.y / 4), Mth.floor(point.z / 4));
        if (state.soundCount < 4 && level.getGameTime() - state.soundCells.getOrDefault(bucket, -999L) >= 3) { state.soundCount++; state.soundCells.put(bucket, level.getGameTime()); GelAudio.play(level, point, GelAudio.Cue.SPLAT, 0.28F); }
        if (state.splashes.size() < 128) state.splashes.add(new GelPacket.Splash(point, normal, kind.ordinal(), radius, level.getRandom().nextInt()));
        if (paint) {
            // When paintImpact refuses the request for lack of ray budget, it is queued. An older
            // pending request of the same kind within 0.4 blocks (squared distance below 0.16) and
            // with a nearly parallel normal (dot above 0.99) is replaced, and a full queue of 64
            // loses its oldest entry.
            if (!paintImpact(level, new PaintRequest(kind, point, normal, radius, incomingVelocity))) {
                PaintRequest request = new PaintRequest(kind, point, normal, radius, incomingVelocity);
                state.pendingPaint.removeIf(p -> p.kind == kind && p.point.distanceToSqr(point) < 0.16D && p.normal.dot(normal) > 0.99D);
                if (state.pendingPaint.size() >= 64) state.pendingPaint.removeFirst();
                state.pendingPaint.addLast(request);
            }
        }
    }
    /**
     * Casts a spiral of rays over the splash footprint, ORs the hit cells into one 64-bit mask per
     * face, then writes them to GelPaint. Returns false without casting when the rays would push
     * this tick's total past 512; otherwise it returns true, even if nothing changed.
     */
    private static boolean paintImpact(ServerLevel level, PaintRequest request) {
        State state = state(level);
        GelKind kind = request.kind; Vec3 point = request.point; Vec3 normal = request.normal; float radius = request.radius;
        if (state.paintTick != level.getGameTime()) { state.paintTick = level.getGameTime(); state.paintWork = 0; }
        // Reach grows with blob radius and the config multiplier but stops at 24 blocks; for
        // example, radius 0.5 with multiplier 1 gives 1.6.
        double reach = Math.min(24D, radius * 3.2D * PortalConfig.get(level).gelPaintRadiusMultiplier);
        GelSplashFootprint footprint = GelSplashFootprint.of(point, normal, request.velocity, reach);
        // Uses 12 rays per unit of major times minor, clamped to 25..128; for example, major 1.5
        // and minor 1 give 18, which is raised to 25.
        int rays = Math.min(128, Math.max(25, (int) Math.ceil(footprint.major() * footprint.minor() * 12D)));
        if (state.paintWork + rays > 512) return false;
        state.paintWork += rays;
        Vec3 n = normal.normalize(); Vec3 u = n.cross(Math.abs(n.y) < .9D ? new Vec3(0,1,0) : new Vec3(1,0,0)).normalize(); Vec3 v = n.cross(u);
        boolean changed = false;
        LinkedHashMap<GelFace, Long> masks = new LinkedHashMap<>();
        for (int ray = 0; ray < rays; ray++) {
            // golden-angle spiral over the footprint
            double angle = ray * 2.399963229728653;
            // sqrt(ray / rays) spaces samples evenly by area; ray 0 is the splash point itself.
            double radial = ray == 0 ? 0D : Math.sqrt((double) ray / rays);
            Vec3 target = ray == 0 ? point : footprint.sample(angle, radial);
            // Each ray runs from 0.35 above to 0.65 below the sample along the normal, so it can
            // reach surfaces slightly off the sampled plane.
            Vec3 start = target.add(n.scale(.35D)), end = target.subtract(n.scale(.65D));
            Vec3 laser = point.add(n.scale(.12D));
            // Skips samples whose start is blocked from a point just off the splash centre, so
            // paint does not spread behind walls or around corners.
            if (ray > 0 && ray(level, laser, start).getType() == HitResult.Type.BLOCK) continue;
            if (!level.hasChunkAt(BlockPos.containing(end))) continue;
            BlockHitResult world = ray(level, start, end);
            GelBridgeSurface.Hit bridge = GelBridgeSurface.ray(level, start, end);
            GelFace face; Vec3 location;
            // Takes the bridge surface when the block ray missed or bridge.distance() is below the
            // squared distance to the block hit; otherwise the block face is used.
            if (bridge != null && (world.getType() != HitResult.Type.BLOCK || bridge.distance() < start.distanceToSqr(world.getLocation()))) { face = bridge.face(); location = bridge.point(); }
            else {
                if (world.getType() != HitResult.Type.BLOCK) continue;
                BlockPos pos = world.getBlockPos(); BlockState block = level.getBlockState(pos);
                // Fluid-filled blocks, air and blocks the policy rejects take no paint.
                if (!level.getFluidState(pos).isEmpty() || block.isAir() || !GelSurfacePolicy.allows(block)) continue;
                face = GelFace.at(pos, world.getDirection(), world.getLocation()); location = world.getLocation();
            }
            // Cell radius is at least 0.28, otherwise 1.6 times the square root of footprint area
            // per ray.
            long mask = face.circle(location, Math.max(.28D, Math.sqrt(footprint.major() * footprint.minor() / rays) * 1.6D));
            // Rays landing on the same face combine into one mask; the linked map keeps first-hit
            // order.
            masks.merge(face, mask, (a, b) -> a | b);
        }
        for (Map.Entry<GelFace, Long> entry : masks.entrySet()) {
            GelFace face = entry.getKey();
            // Bridge faces get their whole mask with air as the block state, and only while the
            // bridge surface is still valid.
            if (face.bridge()) {
                if (GelBridgeSurface.valid(level, face)) changed |= paint(level).apply(face, Blocks.AIR.defaultBlockState(), kind, entry.getValue());
                continue;
            }
            BlockState block = level.getBlockState(face.pos());
            VoxelShape shape = block.getCollisionShape(level, face.pos(), CollisionContext.empty());
            long mask = entry.getValue(), checked = 0;
            // Walks set bits lowest first, with mask &= mask - 1 clearing each one. Bit b is cell
            // column b%8 and row b/8, so bit 19 is column 3, row 2, centred at (0.4375, 0.3125). A
            // cell is kept only if a short clip through the collision shape at its centre hits the
            // same side, which drops cells hanging off partial shapes.
            while (mask != 0) { int bit = Long.numberOfTrailingZeros(mask); mask &= mask - 1; Vec3 center = face.point((bit%8 + .5D)/8D, (bit/8 + .5D)/8D); Vec3 probe = face.normal().scale(.012D); BlockHitResult hit = shape.clip(center.add(probe), center.subtract(probe), face.pos()); if (hit != null && hit.getDirection() == face.side()) checked |= 1L << bit; }
            changed |= paint(level).apply(face, block, kind, checked);
        }
        if (changed) GelStorage.get(level).setDirty();
        return true;
    }
    /**
     * Removes each coating whose face bounds intersect area, scanning every chunk column the box
     * covers. Keys are copied because removal edits the map being scanned.
     */
    public static void wash(ServerLevel level, AABB area) {
        GelPaint paint = paint(level); boolean changed = false;
        // Shifting the floored coordinate by 4 gives the chunk index, so block -1 maps to chunk -1
        // and block 16 to chunk 1.
        for (int x = Mth.floor(area.minX)>>4; x <= Mth.floor(area.maxX)>>4; x++) for (int z = Mth.floor(area.minZ)>>4;z <= Mth.floor(area.maxZ)>>4; z++) {
            GelPaint.Chunk chunk = paint.chunk(ChunkPos.pack(x,z)); if (chunk == null) continue;
            for (GelFace face : new ArrayList<>(chunk.faces.keySet())) if (area.intersects(face.bounds())) changed |= paint.remove(face);
        }
        if (changed) GelStorage.get(level).setDirty();
    }
    /**
     * Clips against each block's collision shape, not its outline, so blocks without collision are
     * passed through. Positions in unloaded chunks return null and the walk continues; a miss is
     * reported at end, facing up.
     */
    private static BlockHitResult ray(Level level, Vec3 start, Vec3 end) {
        return BlockGetter.traverseBlocks(start, end, level, (view, pos) -> view.hasChunkAt(pos) ? view.getBlockState(pos).getCollisionShape(view, pos, CollisionContext.empty()).clip(start, end, pos) : null, view -> BlockHitResult.miss(end, Direction.UP, BlockPos.containing(end)));
    }
    /**
     * Blobs are pruned before sourceCounts is rebuilt, and deferred paint takes this tick's ray
     * budget first; deliveries run last so they see this tick's paint and splashes.
     */
    public static void tick(ServerLevel level) {
        State state = state(level); state.blobs.values().removeIf(ref -> ref.get() == null || ref.get().isRemoved());
        state.coated.values().removeIf(ref -> ref.get() == null || ref.get().isRemoved() || GelMotion.coating(ref.get()) == 0);
        while (!state.pendingPaint.isEmpty() && paintImpact(level, state.pendingPaint.peekFirst())) state.pendingPaint.removeFirst();
        // Rebuilt from scratch so counts drop for blobs that are gone; track keeps it current
        // until the next tick.
        state.sourceCounts.clear();
        for (WeakReference<GelBlobEntity> ref : state.blobs.values()) { GelBlobEntity blob = ref.get(); if (blob != null) state.sourceCounts.merge(blob.source, 1, Integer::sum); }
        // Spawn budget shared by all dispensers this tick.
        int spawnsThisTick = 512;
        // Copied because stale emitters are removed from the set inside the loop.
        java.util.ArrayList<BlockPos> emitters = new java.util.ArrayList<>(state.emitters);
        // The starting emitter rotates each tick, so the shared budget is not always spent by the
        // same dispensers first; with 3 emitters and cursor 4, the order is 1, 2, 0.
        int firstEmitter = emitters.isEmpty() ? 0 : Math.floorMod(state.emitterCursor++, emitters.size());
        for (int emitter = 0; emitter < emitters.size(); emitter++) {
            BlockPos pos = emitters.get((firstEmitter + emitter) % emitters.size());
            if (!level.hasChunkAt(pos)) continue;
            // A position whose block entity is no longer a dispenser is unregistered; unloaded
            // positions are kept and skipped.
            if (!(level.getBlockEntity(pos) instanceof GelDispenserBlockEntity dispenser)) { state.emitters.remove(pos); continue; }
            GelDispenserSettings settings = dispenser.settings(); dispenser.active(settings.active(dispenser.powered()));
            // An inactive dispenser discards its partial progress.
            if (!dispenser.active()) { dispenser.accumulator = 0D; continue; }
            // Each tick adds rate times multiplier, and one blob is due per 20 units, with the
            // leftover capped at 20. Rate 30 gives 30 → 1 blob with 10 left, then 40 → 2 blobs
            // with 0 left, alternating.
            dispenser.accumulator += settings.rate() * PortalConfig.get(level).gelSpawnMultiplier;
            int count = Math.min(Math.min(256, spawnsThisTick), (int)(dispenser.accumulator / 20D));
            dispenser.accumulator = Math.min(20D, dispenser.accumulator - count * 20D);
            for (int spawned = 0; spawned < count; spawned++) {
                Vec3 axis = Vec3.atLowerCornerOf(dispenser.facing().getUnitVec3i());
                Vec3 side = axis.cross(Math.abs(axis.y) < .9D ? new Vec3(0,1,0) : new Vec3(1,0,0)).normalize(); Vec3 up = axis.cross(side);
                // Offsets are drawn uniformly over a disk of radius tan(spread) one unit along the
                // axis, so directions stay inside a cone with a half-angle of spread degrees.
                double theta = level.getRandom().nextDouble() * Math.PI * 2D, radial = Math.tan(Math.toRadians(settings.spread())) * Math.sqrt(level.getRandom().nextDouble());
                Vec3 delta = axis.add(side.scale(Math.cos(theta)*radial)).add(up.scale(Math.sin(theta)*radial)).normalize();
                float radius = PortalConfig.get(level).blobRadius(dispenser.size(), level.getRandom().nextDouble());
                // Starts from the dispenser's back point, moved out by its block depth plus the
                // blob radius (at most 0.32) and a 0.025 margin.
                Vec3 start = dispenser.back().add(axis.scale(dispenser.block().depth() + Math.min(.32D, radius) + .025D));
                // A failed spawn stops this dispenser for the tick; its accumulator was already
                // debited for the full count.
                if (!spawn(level, dispenser.kind(), start, delta.scale(settings.speed()/100D), radius, pos)) break;
                spawnsThisTick--;
            }
        }
        GelPaint paint = paint(level);
        // Every 5th tick, checks up to 4 paint chunks in rotating order, stopping after 2048
        // coatings in total.
        if (level.getGameTime() % 5L == 0 && !paint.chunks().isEmpty()) {
            ArrayList<Long> keys = new ArrayList<>(paint.chunks().keySet()); int validated = 0;
            for (int chunk = 0; chunk < Math.min(4, keys.size()); chunk++) {
                long key = keys.get(Math.floorMod(state.validationCursor++, keys.size()));
                GelPaint.Chunk data = paint.chunk(key);
                if (data == null) continue;
                for (GelPaint.Coating coating : new ArrayList<>(data.faces.values())) {
                    BlockPos pos = coating.face().pos();
                    if (!level.hasChunkAt(pos)) continue;
                    BlockPos outside = pos.relative(coating.face().side());
                    // Removes a coating when water is in its block or in front of its face, when
                    // an upward face is rained on, or when GelBridgeSurface rejects it.
                    boolean wet = level.getFluidState(outside).is(FluidTags.WATER)
                        || level.getFluidState(pos).is(FluidTags.WATER)
                        || coating.face().side() == Direction.UP && level.isRainingAt(outside);
                    if (wet || !GelBridgeSurface.valid(level, coating)) { paint.remove(coating.face()); GelStorage.get(level).setDirty(); }
                    if (++validated >= 2048) break;
                }
                if (validated >= 2048) break;
            }
        }
        int[] config = PortalConfig.get(level).snapshot(); int physics = PhysxRuntime.status();
        HashSet<UUID> present = new HashSet<>();
        for (ServerPlayer player : level.players()) {
            present.add(player.getUUID()); Delivery delivery = state.deliveries.get(player.getUUID());
            // A new Delivery has no recorded revisions, so every visible chunk is resent to that
            // player.
            if (delivery == null || delivery.player.get() != player) state.deliveries.put(player.getUUID(), delivery = new Delivery(player));
            List<AABB> views = PortalChunkTracking.viewAreas(level, player.getEyePosition(), player.getBoundingBox().inflate(96));
            HashSet<Long> visible = new HashSet<>();
            // A chunk counts as visible when its full-height column box intersects any of the
            // player's view areas.
            for (long key : paint.chunks().keySet()) { ChunkPos pos = ChunkPos.unpack(key); AABB box = new AABB(pos.getMinBlockX(), level.getMinY(), pos.getMinBlockZ(), pos.getMaxBlockX()+1, level.getMaxY(), pos.getMaxBlockZ()+1); if (views.stream().anyMatch(box::intersects)) visible.add(key); }
            ArrayList<GelPacket.Chunk> chunks = new ArrayList<>();
            // Chunks that left view are cleared on the client with an empty face list and
            // forgotten; they share the 4-chunk cap with the updates below.
            for (long key : new ArrayList<>(delivery.revisions.keySet())) if (!visible.contains(key) && chunks.size() < 4) { chunks.add(new GelPacket.Chunk(key, List.of())); delivery.revisions.remove(key); }
            // Every other tick, resend at most four visible chunks whose revision changed.
            if (level.getGameTime() % 2 == 0) for (long key : visible) {
                if (chunks.size() >= 4) break;
                GelPaint.Chunk data = paint.chunk(key); if (!Objects.equals(delivery.revisions.get(key), data.revision)) { chunks.add(new GelPacket.Chunk(key, new ArrayList<>(data.faces.values()))); delivery.revisions.put(key, data.revision); }
            }
            ArrayList<GelPacket.Coat> coats = new ArrayList<>();
            for (WeakReference<Entity> ref : state.coated.values()) {
                Entity entity = ref.get();
                if (entity != null && coats.size() < 512 && views.stream().anyMatch(view -> view.intersects(entity.getBoundingBox()))) coats.add(new GelPacket.Coat(entity.getId(), entity.getUUID(), GelMotion.coating(entity)));
            }
            // Sorting by entity id makes comparison with the previous list independent of map
            // order; any difference resends the whole list.
            coats.sort(Comparator.comparingInt(GelPacket.Coat::entity));
            boolean replaceCoats = !delivery.coats.equals(coats);
            // Each splash event goes only to players whose view areas contain its point.
            List<GelPacket.Splash> events = state.splashes.stream().filter(event -> views.stream().anyMatch(view -> view.contains(event.point()))).toList();
            boolean settingsChanged = !Arrays.equals(delivery.settings, config), physicsChanged = delivery.physicsStatus != physics;
            // A packet is sent only when something changed. An empty settings array tells the
            // client to keep its config, while physics status is included in every packet.
            if (!chunks.isEmpty() || replaceCoats || !events.isEmpty() || settingsChanged || physicsChanged) Platform.sendGels(player, new GelPacket(level.dimension().identifier(), chunks, replaceCoats ? coats : List.of(), replaceCoats, events, settingsChanged ? config : new int[0], physics));
            delivery.coats = coats; delivery.settings = config; delivery.physicsStatus = physics;
        }
        // Drops deliveries of players no longer in this level and clears splashes, so each splash
        // is offered in one tick only.
        state.deliveries.keySet().retainAll(present); state.splashes.clear();
    }
    /**
     * Ignored unless this is a client level of the packet's dimension.
     */
    public static void receive(Level level, GelPacket packet) {
        if (level == null || !level.isClientSide() || !level.dimension().identifier().equals(packet.dimension())) return;
        State state = state(level); state.physicsStatus = packet.physicsStatus();
        if (packet.settings().length != 0) state.clientConfig = PortalConfig.fromValues(packet.settings());
        for (GelPacket.Chunk chunk : packet.chunks()) state.clientPaint.replace(chunk.key(), chunk.faces());
        // A full coat list replaces the old one. Previously coated entities are reset to 0 first,
        // so entities missing from the new list lose their coating, and the new list is applied at
        // once.
        if (packet.replaceCoats()) {
            for (WeakReference<Entity> ref : state.coated.values()) { Entity coated = ref.get(); if (coated != null) GelMotion.state(coated).coat = 0; }
            state.coated.clear(); state.clientCoats = packet.coats(); clientTick(level);
        }
    }
    /**
     * Reapplies the stored coat list on each call, so entities that appear after the packet still
     * get their coating. The UUID check skips ids now held by another entity, and kinds outside
     * 0..4 are ignored.
     */
    public static void clientTick(Level level) {
        if (level == null || !level.isClientSide()) return; State state = WORLDS.get(level); if (state == null) return;
        state.blobs.values().removeIf(ref -> ref.get() == null || ref.get().isRemoved());
        for (GelPacket.Coat coat : state.clientCoats) { Entity entity = level.getEntity(coat.entity()); if (entity != null && entity.getUUID().equals(coat.uuid()) && coat.kind() >= 0 && coat.kind() <= 4) { GelMotion.state(entity).coat = coat.kind(); state.coated.put(entity.getId(), new WeakReference<>(entity)); } }
    }
    private GelNetwork() {}
}
