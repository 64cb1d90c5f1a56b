/*
 * Links each eligible cube first found in a chamber timeline's present era to one future copy
 * placed at its position plus the timeline offset, tracked as a pair in TemporalData. observe runs
 * per cube to create pairs and recall cubes that no longer belong. removed updates a pair when its
 * cube is destroyed. tick runs every second game tick: it detects motion, retracts stale copies
 * and spawns a new copy once the original has rested. While players are present, chunks around
 * tracked cubes are kept loaded with short-lived tickets.
 */
package net.draviria.justifylasers.loader.forge.portal;

import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import net.draviria.justifylasers.loader.forge.chambers.ChamberTimeline;
import net.draviria.justifylasers.loader.forge.entity.CompanionCubeEntity;
import net.draviria.justifylasers.loader.forge.entity.EdgelessSafetyCubeEntity;
import net.draviria.justifylasers.loader.forge.entity.PhysicalCubeEntity;
import net.draviria.justifylasers.loader.forge.entity.RefocusingCubeEntity;
import net.draviria.justifylasers.loader.forge.fizzler.FizzlerNetwork;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

/** Keeps future copies of eligible cubes in step with their originals. */
public final class TemporalCubes {
    /**
     * Tickets expire after 40 ticks; tick renews them every second tick for each watched chunk.
     */
    private static final TicketType<ChunkPos> TICKET = TicketType.create("justify_temporal_cube", Comparator.comparingLong(ChunkPos::toLong), 40);
    private TemporalCubes() {}

    public static boolean eligible(Entity e) { return e instanceof CompanionCubeEntity || e instanceof RefocusingCubeEntity || e instanceof EdgelessSafetyCubeEntity; }

    /** Pairs new cubes in era 0, marks era 1 cubes independent and recalls stale copies. */
    public static void observe(PhysicalCubeEntity entity) {
        // Only server-side, eligible, live cubes are handled, and nothing happens without a
        // timeline.
        if (!(entity.level() instanceof ServerLevel world) || !eligible(entity) || entity.isRemoved()) return;
        ChamberTimeline timeline = TemporalPortals.timeline(world); if (timeline == null) return;
        TemporalData data = PortalNetwork.temporal(world);
        // A copy stays only while its pair still names it as the future copy.
        if (entity.temporalOriginal() != null) {
            TemporalData.Cube pair = data.cubes.get(entity.temporalOriginal());
            if (pair == null || pair.dead || !entity.getUUID().equals(pair.future)) FizzlerNetwork.recall(entity);
            return;
        }
        if (entity.temporalIndependent()) return;
        TemporalData.Cube pair = data.cubes.get(entity.getUUID());
        // A paired original now found in era 1 is recalled.
        if (pair != null && timeline.era(entity.position()) == 1) { FizzlerNetwork.recall(entity); return; }
        // Cubes in other eras stay unpaired and unmarked, and no pair is made past MAX_CUBES; a
        // new pair starts pending, so tick spawns its first copy once the cube rests.
        if (pair == null) {
            // A cube first seen in era 1 stays independent and gets no pair.
            if (timeline.era(entity.position()) == 1) entity.temporalIndependent(true);
            else if (timeline.era(entity.position()) == 0 && data.cubes.size() < TemporalData.MAX_CUBES) { data.cubes.put(entity.getUUID(), new TemporalData.Cube(entity.getUUID(), entity.position())); PortalNetwork.temporalDirty(world); }
        }
    }

    public static void removed(PhysicalCubeEntity entity, net.minecraft.world.entity.Entity.RemovalReason reason) {
        // Only removals that destroy the entity count; unloading leaves the pair alone.
        if (!reason.shouldDestroy() || !(entity.level() instanceof ServerLevel world) || TemporalPortals.timeline(world) == null) return;
        TemporalData data = PortalNetwork.temporal(world); UUID original = entity.temporalOriginal();
        TemporalData.Cube pair = data.cubes.get(original == null ? entity.getUUID() : original); if (pair == null) return;
        // A destroyed original marks the pair dead, so tick retracts its copy and then drops it; a
        // destroyed copy only clears the link, and a new copy follows only after the original
        // moves and rests again.
        if (original == null) pair.dead = true; else if (entity.getUUID().equals(pair.future)) pair.future = null;
        PortalNetwork.temporalDirty(world);
    }

    /** Create a released copy with a new UUID, without passengers, leash, dropper link or spin. */
    public static PhysicalCubeEntity copy(ServerLevel world, PhysicalCubeEntity source, Vec3 position) {
        // Builds the copy without adding it to the world; tick adds it. Throws if the source's
        // type creates something other than a physical cube.
        var created = source.getType().create(world);
        if (!(created instanceof PhysicalCubeEntity cube)) throw new IllegalStateException("Cube type cannot be copied");
        CompoundTag tag = source.saveWithoutId(new CompoundTag());
        tag.remove("UUID"); tag.remove("Passengers"); tag.remove("Leash"); tag.remove("JustifyDropper");
        for (String axis : List.of("X", "Y", "Z")) tag.putDouble("PhysicsAngular" + axis, 0);
        // Identity and link fields are set after load so anything load restored for them is
        // overwritten.
        cube.load(tag); cube.setUUID(UUID.randomUUID()); cube.temporalOriginal(source.getUUID()); cube.temporalIndependent(false);
        cube.setPos(position); cube.setDeltaMovement(Vec3.ZERO); cube.release();
        return cube;
    }

    public static void tick(ServerLevel world) {
        ChamberTimeline t = TemporalPortals.timeline(world);
        // Runs only on even game ticks.
        if (t == null || world.getGameTime() % 2 != 0) return;
        TemporalData data = PortalNetwork.temporal(world); boolean dirty = false;
        HashSet<ChunkPos> chunks = new HashSet<>();
        // Iterates a snapshot because dead pairs are removed from the map inside the loop.
        for (TemporalData.Cube pair : List.copyOf(data.cubes.values())) {
            if (!world.players().isEmpty()) {
                chunks.add(new ChunkPos(BlockPos.containing(pair.source)));
                if (pair.future != null) chunks.add(new ChunkPos(BlockPos.containing(pair.copy)));
            }
            var loaded = world.getEntity(pair.original);
            PhysicalCubeEntity source = loaded instanceof PhysicalCubeEntity cube && !cube.isRemoved() ? cube : null;
            if (source != null) {
                // Moved means shifted over 0.01 blocks (squared 1e-4), turned with an absolute
                // quaternion dot below 0.99999 (q and -q are the same rotation), held directly or
                // through a portal, or moving faster than 0.02 blocks per tick.
                Quaternionf q = source.orientation(1); boolean moved = source.position().distanceToSqr(pair.source) > 1.0E-4 || (pair.orientation != null && Math.abs(pair.orientation.dot(q)) < 0.99999) || source.isHeld() || PortalCarry.isHeld(source) || source.getDeltaMovement().lengthSqr() > 4.0E-4;
                pair.orientation = q;
                // still counts resting checks up to 10; needing 5 at one check per two game ticks
                // means about ten game ticks of rest.
                if (moved) { pair.pending = true; pair.still = 0; pair.source = source.position(); dirty = true; } else pair.still = Math.min(10, pair.still + 1);
            }
            if (pair.future != null && world.getEntity(pair.future) instanceof PhysicalCubeEntity future) {
                pair.copy = future.position();
                // A moved or removed original retracts its stale future copy.
                if (pair.pending || pair.dead) { FizzlerNetwork.recall(future); pair.future = null; dirty = true; }
            }
            // A dead pair is removed once no future copy is recorded.
            if (pair.dead) { if (pair.future == null) { data.cubes.remove(pair.original); dirty = true; } continue; }
            // Spawns only for a loaded original inside the timeline that moved since its last
            // copy, has no current copy and has rested five checks.
            if (source == null || !pair.pending || pair.future != null || pair.still < 5 || !t.contains(source.position(), false)) continue;
            Vec3 position = source.position().add(t.offset()); ChunkPos cp = new ChunkPos(BlockPos.containing(position)); chunks.add(cp);
            if (!world.hasChunkAt(BlockPos.containing(position))) continue;
            PhysicalCubeEntity copy = copy(world, source, position);
            // An unloaded target chunk or a collision of the slightly shrunk box skips spawning;
            // pending stays set, so a later pass retries.
            if (!world.noCollision(copy, copy.getBoundingBox().deflate(1.0E-2))) continue;
            // future is recorded before the copy joins the world, so a check of the copy against
            // its pair already finds it named; a failed add undoes this.
            pair.future = copy.getUUID(); pair.copy = position;
            if (world.addFreshEntity(copy)) { pair.pending = false; dirty = true; } else pair.future = null;
        }
        // Each ticket covers a radius of 2 around the chunk.
        if (!world.players().isEmpty()) for (ChunkPos pos : chunks) world.getChunkSource().addRegionTicket(TICKET, pos, 2, pos);
        // Also save periodically while cubes are tracked.
        if (dirty || (!data.cubes.isEmpty() && world.getGameTime() % 100 == 0)) PortalNetwork.temporalDirty(world);
    }
}
