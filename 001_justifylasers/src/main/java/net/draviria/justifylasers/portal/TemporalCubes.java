/*
 * Keeps a future copy of each tracked cube in the later era of a chamber timeline. observe
 * registers eligible cubes found in era 0 in TemporalData.cubes, and recalls copies or originals
 * that are out of place. removed records destroyed originals and copies. tick runs every second
 * game tick: it watches each original and drops its copy whenever the original moves. Once the
 * original has stayed still long enough, tick spawns a fresh copy built by copy, and it holds
 * chunk tickets around both cubes while players are present.
 */
package net.draviria.justifylasers.portal;

import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import net.draviria.justifylasers.chambers.ChamberTimeline;
import net.draviria.justifylasers.entity.CompanionCubeEntity;
import net.draviria.justifylasers.entity.EdgelessSafetyCubeEntity;
import net.draviria.justifylasers.entity.PhysicalCubeEntity;
import net.draviria.justifylasers.entity.RefocusingCubeEntity;
import net.draviria.justifylasers.fizzler.FizzlerNetwork;
import net.draviria.justifylasers.platform.EntityData;
import net.draviria.justifylasers.platform.PortalTickets;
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

    private TemporalCubes() {
    }

    /**
     * Only these three cube types are tracked; other PhysicalCubeEntity types are never paired.
     */
    public static boolean eligible(Entity e) {
        return e instanceof CompanionCubeEntity || e instanceof RefocusingCubeEntity
                || e instanceof EdgelessSafetyCubeEntity;
    }

    public static void observe(PhysicalCubeEntity entity) {
        if (!(entity.level() instanceof ServerLevel world) || !eligible(entity) || entity.isRemoved()) return;
        ChamberTimeline timeline = TemporalPortals.timeline(world);
        if (timeline == null) return;
        TemporalData data = PortalNetwork.temporal(world);
        // A copy survives only while its pair exists, is not dead, and names this copy as its
        // current future.
        if (entity.temporalOriginal() != null) {
            TemporalData.Cube pair = data.cubes.get(entity.temporalOriginal());
            if (pair == null || pair.dead || !entity.getUUID().equals(pair.future))
                FizzlerNetwork.recall(entity);
            return;
        }
        if (entity.temporalIndependent()) return;
        var pair = data.cubes.get(entity.getUUID());
        // A paired original that reaches era 1 is recalled.
        if (pair != null && timeline.era(entity.position()) == 1) {
            FizzlerNetwork.recall(entity);
            return;
        }
        if (pair == null) {
            // A new cube found in era 1 is marked independent, so it is never paired later. A new
            // cube in era 0 is registered while fewer than 128 pairs exist, the same limit as
            // MAX_CUBES.
            if (timeline.era(entity.position()) == 1) entity.temporalIndependent(true);
            else if (timeline.era(entity.position()) == 0 && data.cubes.size() < 128) {
                data.cubes.put(entity.getUUID(), new TemporalData.Cube(entity.getUUID(), entity.position()));
                PortalNetwork.temporalDirty(world);
            }
        }
    }

    public static void removed(PhysicalCubeEntity entity, Entity.RemovalReason reason) {
        // Removals that do not destroy the entity leave the pair untouched.
        if (!reason.shouldDestroy() || !(entity.level() instanceof ServerLevel world)
                || TemporalPortals.timeline(world) == null) return;
        TemporalData data = PortalNetwork.temporal(world);
        UUID original = entity.temporalOriginal();
        // Both originals and copies find their pair under the original's UUID.
        TemporalData.Cube pair = data.cubes.get(original == null ? entity.getUUID() : original);
        if (pair == null) return;
        // A destroyed original marks the pair dead, and tick then recalls the copy and drops the
        // pair. A destroyed copy clears future only if it is the current one, so removing a stale
        // copy changes nothing.
        if (original == null) pair.dead = true;
        else if (entity.getUUID().equals(pair.future)) pair.future = null;
        PortalNetwork.temporalDirty(world);
    }

    /**
     * Builds a copy that has not been added to the world yet; the caller spawns it. Throws
     * IllegalStateException if the type does not create a PhysicalCubeEntity.
     */
    public static PhysicalCubeEntity copy(ServerLevel world, PhysicalCubeEntity source, Vec3 position) {
        Entity entity = source.getType().create(world, EntitySpawnReason.LOAD);
        if (!(entity instanceof PhysicalCubeEntity cube))
            throw new IllegalStateException("Cube type cannot be copied");
        CompoundTag n = EntityData.saveWithoutId(source, new CompoundTag());
        // Removing UUID lets the copy get its own, and passengers, leash and "JustifyDropper" are
        // not carried over. Angular velocity is zeroed here and linear motion below.
        n.remove("UUID");
        n.remove("Passengers");
        n.remove("Leash");
        n.remove("JustifyDropper");
        for (String axis : List.of("X", "Y", "Z")) n.putDouble("PhysicsAngular" + axis, 0.0);
        EntityData.load(cube, n);
        cube.setUUID(UUID.randomUUID());
        // temporalOriginal links the copy back to its pair, which observe and removed use.
        cube.temporalOriginal(source.getUUID());
        cube.temporalIndependent(false);
        cube.setPos(position);
        cube.setDeltaMovement(Vec3.ZERO);
        cube.release();
        return cube;
    }

    public static void tick(ServerLevel world) {
        var t = TemporalPortals.timeline(world);
        // Runs on even game ticks only, so each step of the still counter spans two ticks.
        if (t == null || world.getGameTime() % 2 != 0) return;
        TemporalData data = PortalNetwork.temporal(world);
        boolean dirty = false;
        HashSet<ChunkPos> chunks = new HashSet<>();
        // Iterates over a snapshot because pairs are removed from data.cubes inside the loop.
        for (TemporalData.Cube pair : List.copyOf(data.cubes.values())) {
            if (!world.players().isEmpty()) {
                chunks.add(ChunkPos.containing(BlockPos.containing(pair.source)));
                if (pair.future != null) chunks.add(ChunkPos.containing(BlockPos.containing(pair.copy)));
            }
            PhysicalCubeEntity source = world.getEntity(pair.original) instanceof PhysicalCubeEntity c
                    && !c.isRemoved() ? c : null;
            if (source != null) {
                Quaternionf q = source.orientation(1f);
                // The original counts as moved if it shifted more than 0.01 blocks (squared 1e-4),
                // turned (|dot| below 0.99999; the absolute value is taken because q and -q are
                // the same rotation), is held, or moves faster than 0.02 per tick (squared
                // 0.0004).
                boolean moved = source.position().distanceToSqr(pair.source) > 1.0E-4D
                        || pair.orientation != null && Math.abs(pair.orientation.dot(q)) < 0.99999
                        || source.isHeld() || PortalCarry.isHeld(source) || source.getDeltaMovement().lengthSqr() > 0.0004;
                pair.orientation = q;
                if (moved) {
                    pair.pending = true;
                    pair.still = 0;
                    pair.source = source.position();
                    dirty = true;
                } else pair.still = Math.min(10, pair.still + 1);
            }
            if (pair.future != null && world.getEntity(pair.future) instanceof PhysicalCubeEntity future) {
                pair.copy = future.position();
                // A move or the original's death invalidates the copy, so it is recalled and
                // future is cleared.
                if (pair.pending || pair.dead) {
                    FizzlerNetwork.recall(future);
                    pair.future = null;
                    dirty = true;
                }
            }
            if (pair.dead) {
                // A dead pair is removed only once future is null; while its copy is not loaded,
                // the pair waits.
                if (pair.future == null) {
                    data.cubes.remove(pair.original);
                    dirty = true;
                }
                continue;
            }
            // Spawn the future copy only once the original has settled inside the timeline.
            if (source == null || !pair.pending || pair.future != null || pair.still < 5
                    || !t.contains(source.position(), false)) continue;
            // The target is the source plus the timeline offset. Its chunk is ticketed even when
            // unloaded, and the spawn is retried on later ticks until that chunk is loaded.
            Vec3 position = source.position().add(t.offset());
            ChunkPos cp = ChunkPos.containing(BlockPos.containing(position));
            chunks.add(cp);
            if (!world.hasChunkAt(BlockPos.containing(position))) continue;
            PhysicalCubeEntity futureCube = copy(world, source, position);
            // Spawning waits while the copy would collide; shrinking the box by 0.01 lets touching
            // surfaces pass.
            if (!world.noCollision(futureCube, futureCube.getBoundingBox().deflate(0.01))) continue;
            // future is set before addFreshEntity, so if observe sees the new copy during the add,
            // it finds the copy as the pair's future and does not recall it. If the add fails,
            // future is reset and pending stays true, so the spawn is retried.
            pair.future = futureCube.getUUID();
            pair.copy = position;
            if (world.addFreshEntity(futureCube)) {
                pair.pending = false;
                dirty = true;
            } else pair.future = null;
        }
        if (!world.players().isEmpty())
            for (ChunkPos pos : chunks)
                world.getChunkSource().addTicketWithRadius(TICKET, pos, 2);
        // Also saves every 100 game ticks while pairs exist, so the source, copy and orientation
        // values updated above without marking dirty still get written.
        if (dirty || (!data.cubes.isEmpty() && world.getGameTime() % 100 == 0))
            PortalNetwork.temporalDirty(world);
    }
}
