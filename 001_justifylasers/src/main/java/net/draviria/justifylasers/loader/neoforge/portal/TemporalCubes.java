/*
 * Keeps a future copy of each tracked test cube in a chamber's future era, placed at the timeline
 * offset from its present-era source. observe registers sources found in the present era and
 * recalls stray copies. removed marks pairs whose source was destroyed or whose copy went away.
 * tick runs every second game tick: it follows each source's motion, recalls copies whose source
 * moved, and spawns a fresh copy through copy once the source has rested. All pair state lives in
 * the level's TemporalData, marked dirty on change, and chunk tickets keep both ends loaded while
 * players are present.
 */
package net.draviria.justifylasers.loader.neoforge.portal;

import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import net.draviria.justifylasers.loader.neoforge.chambers.ChamberTimeline;
import net.draviria.justifylasers.loader.neoforge.entity.CompanionCubeEntity;
import net.draviria.justifylasers.loader.neoforge.entity.EdgelessSafetyCubeEntity;
import net.draviria.justifylasers.loader.neoforge.entity.PhysicalCubeEntity;
import net.draviria.justifylasers.loader.neoforge.entity.RefocusingCubeEntity;
import net.draviria.justifylasers.loader.neoforge.fizzler.FizzlerNetwork;
import net.draviria.justifylasers.loader.neoforge.platform.EntityData;
import net.draviria.justifylasers.loader.neoforge.platform.PortalTickets;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

public final class TemporalCubes {
    private static final TicketType TICKET = PortalTickets.CUBE;

    /**
     * Only companion, refocusing and edgeless safety cubes qualify; observe does not register
     * other PhysicalCubeEntity types.
     */
    public static boolean eligible(Entity e) {
        return e instanceof CompanionCubeEntity || e instanceof RefocusingCubeEntity || e instanceof EdgelessSafetyCubeEntity;
    }

    /**
     * A copy, marked by temporalOriginal, survives only while its pair exists, is not dead, and
     * names this exact entity as its future; any other copy is recalled.
     */
    public static void observe(PhysicalCubeEntity entity) {
        if (!(entity.level() instanceof ServerLevel world) || !eligible(entity) || entity.isRemoved())
            return;
        ChamberTimeline timeline = TemporalPortals.timeline(world);
        if (timeline == null)
            return;
        TemporalData data = PortalNetwork.temporal(world);
        if (entity.temporalOriginal() != null) {
            TemporalData.Cube pair = data.cubes.get(entity.temporalOriginal());
            if (pair == null || pair.dead || !entity.getUUID().equals(pair.future))
                FizzlerNetwork.recall(entity);
            return;
        }
        // Independent cubes stay out of pairing entirely.
        if (entity.temporalIndependent())
            return;
        TemporalData.Cube pair = data.cubes.get(entity.getUUID());
        // A tracked source that has reached the future era is recalled.
        if (pair != null && timeline.era(entity.position()) == 1) {
            FizzlerNetwork.recall(entity);
            return;
        }
        if (pair == null) {
            // An untracked cube first seen in the future era is marked independent, so later calls
            // leave it alone.
            if (timeline.era(entity.position()) == 1) {
                entity.temporalIndependent(true);
                return;
            }
            // New pairs start pending at the cube's current position, up to MAX_CUBES of them.
            // Cubes beyond that stay untracked and are checked again on later calls.
            if (timeline.era(entity.position()) == 0 && data.cubes.size() < TemporalData.MAX_CUBES) {
                data.cubes.put(entity.getUUID(), new TemporalData.Cube(entity.getUUID(), entity.position()));
                PortalNetwork.temporalDirty(world);
            }
        }
    }

    /**
     * Only removals that destroy the entity count. A destroyed source marks its pair dead so that
     * tick can recall the copy and drop the pair. A destroyed copy clears future only if it is the
     * current one, and pending stays as it was, so a new copy is made only after the source moves
     * again.
     */
    public static void removed(PhysicalCubeEntity entity, Entity.RemovalReason reason) {
        if (!reason.shouldDestroy() || !(entity.level() instanceof ServerLevel world)
                || TemporalPortals.timeline(world) == null)
            return;
        TemporalData data = PortalNetwork.temporal(world);
        UUID original = entity.temporalOriginal();
        TemporalData.Cube pair = data.cubes.get(original == null ? entity.getUUID() : original);
        if (pair == null)
            return;
        if (original == null)
            pair.dead = true;
        else if (entity.getUUID().equals(pair.future))
            pair.future = null;
        PortalNetwork.temporalDirty(world);
    }

    /**
     * Builds an unspawned copy of source at position; the caller must add it to the level. The
     * saved data loses its UUID, passengers, leash and JustifyDropper entries and all angular
     * physics. The copy then gets a fresh random UUID, a link to the source, zero velocity and a
     * release call. Throws if the source's type creates anything other than a PhysicalCubeEntity.
     */
    public static PhysicalCubeEntity copy(ServerLevel world, PhysicalCubeEntity source, Vec3 position) {
        Entity entity = source.getType().create(world, EntitySpawnReason.LOAD);
        if (!(entity instanceof PhysicalCubeEntity cube))
            throw new IllegalStateException("Cube type cannot be copied");
        CompoundTag tag = EntityData.saveWithoutId(source, new CompoundTag());
        tag.remove("UUID");
        tag.remove("Passengers");
        tag.remove("Leash");
        tag.remove("JustifyDropper");
        for (String axis : List.of("X", "Y", "Z"))
            tag.putDouble("PhysicsAngular" + axis, 0.0D);
        EntityData.load(cube, tag);
        cube.setUUID(UUID.randomUUID());
        cube.temporalOriginal(source.getUUID());
        cube.temporalIndependent(false);
        cube.setPos(position);
        cube.setDeltaMovement(Vec3.ZERO);
        cube.release();
        return cube;
    }

    public static void tick(ServerLevel world) {
        ChamberTimeline timeline = TemporalPortals.timeline(world);
        // Runs only on even game ticks, so the still counter below advances once every two ticks.
        if (timeline == null || world.getGameTime() % 2L != 0L)
            return;
        TemporalData data = PortalNetwork.temporal(world);
        boolean dirty = false;
        HashSet<ChunkPos> chunks = new HashSet<>();
        // Iterates over a snapshot so pairs can be removed from data.cubes inside the loop.
        for (TemporalData.Cube pair : List.copyOf(data.cubes.values())) {
            if (!world.players().isEmpty()) {
                chunks.add(ChunkPos.containing(BlockPos.containing(pair.source)));
                if (pair.future != null)
                    chunks.add(ChunkPos.containing(BlockPos.containing(pair.copy)));
            }
            Entity loaded = world.getEntity(pair.original);
            PhysicalCubeEntity source = loaded instanceof PhysicalCubeEntity cube && !cube.isRemoved() ? cube : null;
            if (source != null) {
                Quaternionf rotation = source.orientation(1.0F);
                // Counts as moved when the source is displaced more than 0.01 blocks (0.0001
                // squared), or turned so that the absolute quaternion dot product drops below
                // 0.99999. It also counts when held by a player or by portal carry, or moving
                // faster than 0.02 blocks per tick (0.0004 squared). The turn check is skipped
                // while no earlier orientation is stored, as after a load.
                boolean moved = source.position().distanceToSqr(pair.source) > 0.0001D
                        || pair.orientation != null && Math.abs(pair.orientation.dot(rotation)) < 0.99999
                        || source.isHeld() || PortalCarry.isHeld(source)
                        || source.getDeltaMovement().lengthSqr() > 0.0004D;
                pair.orientation = rotation;
                if (moved) {
                    pair.pending = true;
                    pair.still = 0;
                    pair.source = source.position();
                    dirty = true;
                } else
                    pair.still = Math.min(10, pair.still + 1);
            }
            // The copy's last known position is kept for chunk tickets, and a copy whose source
            // moved or died is recalled.
            if (pair.future != null && world.getEntity(pair.future) instanceof PhysicalCubeEntity future) {
                pair.copy = future.position();
                if (pair.pending || pair.dead) {
                    FizzlerNetwork.recall(future);
                    pair.future = null;
                    dirty = true;
                }
            }
            // A dead pair stays until its copy has been recalled or reported removed; only then is
            // it dropped.
            if (pair.dead) {
                if (pair.future == null) {
                    data.cubes.remove(pair.original);
                    dirty = true;
                }
                continue;
            }
            // Only spawn a future copy once the source has rested for a few checks.
            if (source == null || !pair.pending || pair.future != null || pair.still < 5
                    || !timeline.contains(source.position(), false))
                continue;
            // Example: a source at (10.5, 64, 3.5) with a timeline offset of (200, 0, 0) gets its
            // copy at (210.5, 64, 3.5).
            Vec3 position = source.position().add(timeline.offset());
            ChunkPos cp = ChunkPos.containing(BlockPos.containing(position));
            // The target chunk gets a ticket even when it is not yet loaded, so a later pass can
            // find it loaded and spawn there.
            chunks.add(cp);
            if (!world.hasChunkAt(BlockPos.containing(position)))
                continue;
            PhysicalCubeEntity futureCube = copy(world, source, position);
            // A copy blocked at the target is discarded unspawned and retried on later ticks. The
            // box is shrunk by 0.01 so that merely touching surfaces does not count.
            if (!world.noCollision(futureCube, futureCube.getBoundingBox().deflate(0.01D)))
                continue;
            // future is set before spawning, so any check of the new copy made during
            // addFreshEntity already finds it named as the pair's future. A failed add clears it
            // again and leaves the pair pending.
            pair.future = futureCube.getUUID();
            pair.copy = position;
            if (world.addFreshEntity(futureCube)) {
                pair.pending = false;
                dirty = true;
            } else
                pair.future = null;
        }
        if (!world.players().isEmpty()) {
            for (ChunkPos pos : chunks)
                world.getChunkSource().addTicketWithRadius(TICKET, pos, 2);
        }
        // Even without changes, a non-empty cube set is marked dirty every 100 game ticks so that
        // updated positions and orientations get saved.
        if (dirty || !data.cubes.isEmpty() && world.getGameTime() % 100L == 0L)
            PortalNetwork.temporalDirty(world);
    }
    private TemporalCubes() {}
}
