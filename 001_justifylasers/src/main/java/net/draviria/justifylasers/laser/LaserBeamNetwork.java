package net.draviria.justifylasers.laser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.draviria.justifylasers.block.LaserReceiverBlock;
import net.draviria.justifylasers.block.PortalLaserReceiverBlock;
import net.draviria.justifylasers.block.entity.LaserEmitterBlockEntity;
import net.draviria.justifylasers.block.entity.LaserReceiverBlockEntity;
import net.draviria.justifylasers.bridge.LightBridgeNetwork;
import net.draviria.justifylasers.entity.PhysicalCubeEntity;
import net.draviria.justifylasers.entity.RefocusingCubeEntity;
import net.draviria.justifylasers.entity.TurretEntity;
import net.draviria.justifylasers.platform.Platform;
import net.draviria.justifylasers.portal.PortalNetwork;
import net.draviria.justifylasers.registry.ModSounds;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Traces every active emitter's beam each tick: through ready portals, out of the cubes it
 * enters, through relays, to the receiver it lights or the first block, bridge or cube that stops
 * it.
 */
public final class LaserBeamNetwork {
    /** What a cube takes from a beam entering it: the beam's colour, and whether it glows. */
    public record CubeInput(LaserColor color, boolean emitsLight) {}

    /** One straight piece of a beam. */
    public record Segment(Vec3 from, Vec3 to) {}

    private record Beam(LaserColor color, List<Segment> segments, Map<BlockPos, LaserColor> receivers,
            List<RefocusingCubeEntity> cubes, Vec3 end, long expires) {}

    /** Total length of a beam over all its legs, and the most legs it may have. */
    private static final double RANGE = 128.0;
    private static final int LEGS = 16;
    /** A cached beam is traced again after this many ticks, so block changes reach it. */
    private static final int REFRESH = 5;

    private static final Map<Level, State> WORLDS = Collections.synchronizedMap(new WeakHashMap<>());

    public static void initialize() {
        Platform.onEndWorldTick(LaserBeamNetwork::tick);
    }

    /** Drops the level's cached beams; the next tick traces them again. */
    public static void invalidate(Level level) {
        State state = level == null ? null : WORLDS.get(level);
        if (state != null) state.beams.clear();
    }

    /** Called by each emitter's ticker; untracked emitters stop emitting at the next tick. */
    public static void track(LaserEmitterBlockEntity emitter) {
        WORLDS.computeIfAbsent(emitter.getLevel(), key -> new State()).tracked.add(emitter.getBlockPos().immutable());
    }

    public static void tick(ServerLevel level) {
        State state = WORLDS.get(level);
        if (state == null) return;
        long now = level.getGameTime();
        Map<BlockPos, LaserColor> lit = new HashMap<>();
        Map<RefocusingCubeEntity, LaserColor> cubes = new HashMap<>();
        Set<BlockPos> active = new HashSet<>();
        for (BlockPos pos : state.tracked) {
            if (!(level.getBlockEntity(pos) instanceof LaserEmitterBlockEntity emitter) || emitter.isRemoved()
                    || !emitter.active()) continue;
            active.add(pos);
            LaserColor color = emitter.color(now);
            Beam beam = state.beams.get(pos);
            if (beam == null || beam.color != color || now >= beam.expires) {
                beam = trace(level, emitter.beamStart(), emitter.direction(), color, pos, now + REFRESH);
                state.beams.put(pos, beam);
            }
            // Where two beams reach the same receiver or cube, the first emitter's colour wins.
            beam.receivers.forEach(lit::putIfAbsent);
            for (RefocusingCubeEntity cube : beam.cubes) cubes.putIfAbsent(cube, color);
            for (Segment segment : beam.segments) affect(level, emitter, segment);
            if (!state.active.contains(pos)) play(level, emitter.beamStart(), ModSounds.LASER_START);
            else if ((now + pos.asLong()) % 40 == 0) play(level, emitter.beamStart(), ModSounds.LASER_IDLE);
            // Contact plays when the beam comes to rest on a new block.
            BlockPos contact = BlockPos.containing(beam.end);
            if (!contact.equals(state.contacts.put(pos, contact))) play(level, beam.end, ModSounds.LASER_CONTACT);
        }
        for (BlockPos pos : state.active)
            if (!active.contains(pos)) {
                play(level, Vec3.atCenterOf(pos), ModSounds.LASER_STOP);
                state.contacts.remove(pos);
            }
        state.beams.keySet().retainAll(active);
        state.active = active;
        state.tracked = new HashSet<>();

        for (Map.Entry<BlockPos, LaserColor> entry : lit.entrySet()) light(level, entry.getKey(), entry.getValue());
        for (BlockPos pos : state.lit.keySet()) if (!lit.containsKey(pos)) light(level, pos, null);
        state.lit = lit;
        for (Map.Entry<RefocusingCubeEntity, LaserColor> entry : cubes.entrySet())
            entry.getKey().setBeamInput(new CubeInput(entry.getValue(), true));
        for (RefocusingCubeEntity cube : state.cubes) if (!cubes.containsKey(cube) && !cube.isRemoved()) cube.setBeamInput(null);
        state.cubes = cubes.keySet();
    }

    private static Beam trace(Level level, Vec3 start, Vec3 direction, LaserColor color, BlockPos source, long expires) {
        List<Segment> segments = new ArrayList<>();
        Map<BlockPos, LaserColor> receivers = new HashMap<>();
        List<RefocusingCubeEntity> cubes = new ArrayList<>();
        Set<Entity> passed = new HashSet<>();
        // The block the leg starts in (the emitter, or a relay passed through) never stops it.
        BlockPos ignore = source;
        double remaining = RANGE;
        Vec3 end = start;
        for (int leg = 0; leg < LEGS && remaining > 0.001; leg++) {
            Vec3 from = start, to = from.add(direction.scale(remaining));
            BlockPos skip = ignore;
            BlockHitResult block = BlockGetter.traverseBlocks(from, to, level, (view, pos) -> {
                if (pos.equals(skip)) return null;
                // An unloaded chunk stops the beam at that block's centre.
                if (!level.hasChunkAt(pos)) return new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false);
                BlockState state = view.getBlockState(pos);
                return view.clipWithInteractionOverride(from, to, pos, state.getCollisionShape(view, pos, CollisionContext.empty()), state);
            }, view -> BlockHitResult.miss(to, Direction.UP, BlockPos.containing(to)));
            Vec3 stop = block.getLocation();
            double distance = from.distanceTo(stop);
            boolean solid = block.getType() != HitResult.Type.MISS;
            // Light bridges stop beams like blocks, but light nothing.
            for (VoxelShape bridge : LightBridgeNetwork.collisions(level, new AABB(from, stop).inflate(0.001))) {
                BlockHitResult hit = bridge.clip(from, to, BlockPos.ZERO);
                if (hit != null && from.distanceTo(hit.getLocation()) < distance) {
                    stop = hit.getLocation();
                    distance = from.distanceTo(stop);
                    solid = false;
                }
            }
            // The extra 0.025 lets a portal lying on a wall face win over the block it sits on.
            PortalNetwork.Hit portal = PortalNetwork.intersect(level, from, direction, Math.min(remaining, distance + 0.025));
            if (portal != null && portal.distance() <= distance + 0.025) {
                stop = portal.point();
                distance = portal.distance();
                solid = false;
            } else portal = null;
            PhysicalCubeEntity cube = null;
            for (PhysicalCubeEntity candidate : level.getEntitiesOfClass(PhysicalCubeEntity.class,
                    new AABB(from, stop).inflate(1.0), candidate -> !passed.contains(candidate))) {
                CubeOptics.Hit hit = candidate.physicalFrame(1.0F).intersect(from, stop);
                if (hit != null && from.distanceTo(hit.position()) < distance) {
                    cube = candidate;
                    stop = hit.position();
                    distance = from.distanceTo(stop);
                }
            }
            segments.add(new Segment(from, stop));
            end = stop;
            remaining -= distance;
            if (cube != null) {
                // Other cubes absorb the beam. A refocusing or reflection cube takes its colour and
                // sends it on from its centre along its optical forward axis.
                if (cube instanceof TurretEntity turret) turret.igniteLaser();
                if (!(cube instanceof RefocusingCubeEntity optic)) break;
                passed.add(cube);
                cubes.add(optic);
                CubeOptics.Frame frame = optic.opticalFrame(1.0F);
                direction = frame.forward().normalize();
                start = frame.center();
                ignore = null;
                continue;
            }
            if (portal != null) {
                PortalNetwork.Link link = portal.link();
                direction = link.entry().transformVector(link.exit(), direction).normalize();
                start = link.entry().transformPoint(link.exit(), stop).add(link.exit().normal().scale(0.025));
                ignore = null;
                continue;
            }
            if (!solid) break;
            BlockPos pos = block.getBlockPos();
            BlockState state = level.getBlockState(pos);
            // Receivers take beams arriving at their front only, and only in a colour they accept.
            if (!(state.getBlock() instanceof LaserReceiverBlock)
                    || Vec3.atLowerCornerOf(state.getValue(LaserReceiverBlock.FACING).getUnitVec3i()).dot(direction) > -0.5
                    || level.getBlockEntity(pos) instanceof LaserReceiverBlockEntity receiver && !receiver.accepts(color)) break;
            receivers.putIfAbsent(pos, color);
            // A relay passes the beam on out of its back.
            if (!(state.getBlock() instanceof PortalLaserReceiverBlock relay && relay.relay)) break;
            start = Vec3.atCenterOf(pos);
            ignore = pos;
        }
        return new Beam(color, List.copyOf(segments), receivers, cubes, end, expires);
    }

    private static void affect(ServerLevel level, LaserEmitterBlockEntity emitter, Segment segment) {
        Vec3 delta = segment.to.subtract(segment.from);
        if (delta.lengthSqr() < 1.0E-8) return;
        Vec3 direction = delta.normalize();
        for (Entity entity : level.getEntities((Entity) null, new AABB(segment.from, segment.to).inflate(0.1),
                entity -> !(entity instanceof PhysicalCubeEntity) && entity.isAlive() && !entity.isSpectator() && emitter.affects(entity))) {
            AABB box = entity.getBoundingBox().inflate(0.05);
            if (box.contains(segment.from) || box.clip(segment.from, segment.to).isPresent())
                LaserBeamEffects.apply(level, entity, direction);
        }
    }

    private static void light(ServerLevel level, BlockPos pos, LaserColor color) {
        BlockState state = level.getBlockState(pos);
        if (!(state.getBlock() instanceof LaserReceiverBlock)) return;
        BlockState next = color == null ? state.setValue(LaserReceiverBlock.LIT, false)
                : state.setValue(LaserReceiverBlock.LIT, true).setValue(LaserReceiverBlock.COLOR, color);
        // UPDATE_ALL tells the neighbours, so the redstone signal follows.
        if (!next.equals(state)) level.setBlock(pos, next, Block.UPDATE_ALL);
    }

    private static void play(ServerLevel level, Vec3 at, SoundEvent sound) {
        // The sounds stay null until registered.
        if (sound != null) level.playSound(null, at.x, at.y, at.z, sound, SoundSource.BLOCKS, 0.6F, 1.0F);
    }

    private static final class State {
        Set<BlockPos> tracked = new HashSet<>();
        final Map<BlockPos, Beam> beams = new HashMap<>();
        final Map<BlockPos, BlockPos> contacts = new HashMap<>();
        Set<BlockPos> active = new HashSet<>();
        Map<BlockPos, LaserColor> lit = new HashMap<>();
        Set<RefocusingCubeEntity> cubes = new HashSet<>();
    }

    private LaserBeamNetwork() {}
}
