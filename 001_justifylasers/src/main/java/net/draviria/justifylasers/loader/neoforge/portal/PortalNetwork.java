/*
 * Holds the portal state of each level: placed portal pairs, shots in flight, short-lived impact
 * bursts, the held map and a record of what each player was last sent. Guns and pedestals queue
 * shots. The server tick moves each shot, traces it against blocks and fizzler fields, and on a
 * block hit resolves a frame and stores it in that channel's pair. A single revision counter is
 * bumped on every visible change; it rebuilds the cached directional links and decides when a
 * player is sent a full PortalStatePacket. Clients replace their copy through receive. Collision
 * and beam code reads the links through intersect, clipCollisions and the opening checks.
 */
package net.draviria.justifylasers.loader.neoforge.portal;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.draviria.justifylasers.loader.neoforge.api.JustifyApi;
import net.draviria.justifylasers.loader.neoforge.config.PortalConfig;
import net.draviria.justifylasers.loader.neoforge.fizzler.FizzlerNetwork;
import net.draviria.justifylasers.loader.neoforge.item.PortalGunItem;
import net.draviria.justifylasers.loader.neoforge.laser.LaserBeamNetwork;
import net.draviria.justifylasers.loader.neoforge.network.PortalStatePacket;
import net.draviria.justifylasers.loader.neoforge.platform.GameVersion;
import net.draviria.justifylasers.loader.neoforge.platform.Platform;
import net.draviria.justifylasers.loader.neoforge.platform.PortalStorage;
import net.draviria.justifylasers.loader.neoforge.screen.PortalGunSettingsScreenHandler;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.UUIDUtil;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class PortalNetwork {
    /**
     * Weak keys let a level's state be dropped once the level itself is no longer referenced; the
     * map is synchronized because it is shared statically.
     */
    private static final Map<Level, State> WORLDS = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Game tick of each player's last accepted shot, read and written only by fire to enforce its
     * cooldown; weak keys drop players who are gone.
     */
    private static final Map<Player, Long> SHOTS = new WeakHashMap<>();
    public static final int MAX_HOPS = 16;

    /**
     * One direction of travel through a linked pair; owner is filled with the pair's channel, and
     * orange is true when entry is the orange frame and exit the blue one.
     */
    public record Link(UUID owner, boolean orange, PortalFrame entry, PortalFrame exit) {}

    /**
     * Nearest portal crossing found by intersect; distance is measured in multiples of the ray
     * axis, not necessarily in blocks.
     */
    public record Hit(Link link, Vec3 point, double distance) {}

    /**
     * Mutable state for one level. automatedShots marks pedestal shots, which skip the owner
     * checks in tick and use raycastPedestal; sent maps a player id to the revision last
     * delivered; linkRevision starts at Long.MIN_VALUE so the first links call normally rebuilds.
     */
    private static final class State {
        PortalData data = new PortalData();
        final List<PortalShot> shots = new java.util.ArrayList<>();
        final List<PortalBurst> bursts = new java.util.ArrayList<>();
        final java.util.Set<PortalShot> automatedShots = new java.util.HashSet<>();
        final Map<UUID, Delivery> sent = new java.util.HashMap<>();
        long linkRevision = Long.MIN_VALUE;
        List<Link> links = List.of();
        Map<UUID, Integer> held = Map.of();
    }

    /**
     * The weak reference lets tick notice when a player id now belongs to a different ServerPlayer
     * object, and resend in that case.
     */
    private record Delivery(WeakReference<ServerPlayer> player, long revision) {}

    /**
     * On a server level the PortalData object is the one held by PortalStorage, so edits made here
     * are what gets saved; a client level starts with an empty PortalData that only receive fills.
     */
    private static State state(Level world) {
        return WORLDS.computeIfAbsent(world, key -> {
            State value = new State();
            if (key instanceof ServerLevel server) {
                value.data = PortalStorage.get(server).data;
            }
            return value;
        });
    }

    /**
     * Returns a copy so callers can iterate while tick or impact change the map; when
     * JustifyApi.portals() is off every caller sees no pairs.
     */
    public static List<PortalPair> pairs(Level world) {
        return world == null || !JustifyApi.portals() ? List.of() : List.copyOf(state(world).data.pairs.values());
    }

    public static List<PortalShot> shots(Level world) {
        return world == null ? List.of() : List.copyOf(state(world).shots);
    }

    /**
     * Unlike the other getters this returns the stored map itself rather than a copy.
     */
    public static Map<UUID, Integer> held(Level world) {
        return world == null ? Map.of() : state(world).held;
    }

    public static List<PortalBurst> bursts(Level world) {
        return world == null ? List.of() : List.copyOf(state(world).bursts);
    }

    /**
     * Every linked pair yields two links, blue to orange and orange to blue, so three pairs of
     * which two are linked give four links. Because shots and bursts also bump the revision, any
     * such change forces a rebuild too.
     */
    public static List<Link> links(Level world) {
        if (world == null || !JustifyApi.portals()) return List.of();
        State state = state(world);
        // Cached until the portal data revision changes.
        if (state.linkRevision == state.data.revision) return state.links;
        ArrayList<Link> result = new ArrayList<>();
        for (PortalPair pair : pairs(world)) {
            if (!pair.linked()) continue;
            result.add(new Link(pair.channel(), false, pair.blue(), pair.orange()));
            result.add(new Link(pair.channel(), true, pair.orange(), pair.blue()));
        }
        state.links = List.copyOf(result);
        state.linkRevision = state.data.revision;
        return state.links;
    }

    /**
     * Both ends must have their chunks loaded before a link may be used, so nothing traces or
     * teleports into an unloaded area.
     */
    public static boolean ready(Level world, Link link) {
        return loaded(world, link.entry) && loaded(world, link.exit);
    }

    /**
     * Checks each support block and the block in front of it on the portal face.
     */
    private static boolean loaded(Level world, PortalFrame frame) {
        for (BlockPos pos : PortalPlacement.support(frame)) {
            if (!world.hasChunkAt(pos) || !world.hasChunkAt(pos.relative(frame.face()))) return false;
        }
        return true;
    }

    /**
     * Returns null when no ready link is crossed. A non-finite distance from PortalFrame.intersect
     * counts as a miss, and the strict comparison keeps the earlier link when two distances tie.
     */
    public static Hit intersect(Level world, Vec3 start, Vec3 axis, double maximum) {
        Hit nearest = null;
        for (Link link : links(world)) {
            if (!ready(world, link)) continue;
            double distance = link.entry.intersect(start, axis, maximum);
            if (Double.isFinite(distance) && (nearest == null || distance < nearest.distance))
                nearest = new Hit(link, start.add(axis.scale(distance)), distance);
        }
        return nearest;
    }

    public static void receive(Level world, PortalStatePacket packet) {
        // Ignores packets on the server and packets addressed to another dimension.
        if (world == null || !world.isClientSide()
                || !world.dimension().identifier().equals(packet.dimension())) return;
        PortalData data = state(world).data;
        // The packet carries the full state, so pairs, shots and bursts are replaced rather than
        // merged.
        data.pairs.clear();
        for (PortalPair pair : packet.pairs()) data.pairs.put(pair.channel(), pair);
        state(world).shots.clear();
        state(world).shots.addAll(packet.shots());
        state(world).bursts.clear();
        state(world).bursts.addAll(packet.bursts());
        state(world).held = packet.held();
        // The bump makes links rebuild its cache on the client; the laser beams are recomputed
        // against the new portals.
        data.revision++;
        LaserBeamNetwork.invalidate(world);
    }

    /**
     * The order matters to callers: the revision bump triggers resync and link rebuilds, setDirty
     * schedules saving, and the beam cache is dropped.
     */
    public static void changed(ServerLevel world) {
        state(world).data.revision++;
        PortalStorage.get(world).setDirty();
        LaserBeamNetwork.invalidate(world);
    }

    public static TemporalData temporal(ServerLevel world) {
        return state(world).data.temporal;
    }

    /**
     * Marks storage for saving without bumping the revision, so no resend or link rebuild follows.
     */
    public static void temporalDirty(ServerLevel world) {
        PortalStorage.get(world).setDirty();
    }

    /**
     * Replaces any pair on the same channel; TemporalPortals receives the previous pair, which is
     * null for a new channel, together with the new one.
     */
    public static void put(ServerLevel world, PortalPair pair) {
        PortalPair before = state(world).data.pairs.put(pair.channel(), pair);
        changed(world);
        TemporalPortals.changed(world, before, pair);
    }

    public static PortalPair pair(Level world, UUID channel) {
        return state(world).data.pairs.get(channel);
    }

    /**
     * second selects the orange side. The call only succeeds if that side still holds expected, so
     * a caller holding an old frame cannot close a portal placed since then.
     */
    public static boolean removeEndpoint(
            ServerLevel world, UUID channel, boolean second, PortalFrame expected, boolean sound) {
        PortalPair pair = pair(world, channel);
        if (pair == null || !expected.equals(second ? pair.orange() : pair.blue())) return false;
        // Clears that side and resets its opened time to -1; a pair left with no frames is removed
        // instead of stored empty.
        PortalPair next = pair.with(second, null, -1);
        if (next.blue() == null && next.orange() == null) {
            state(world).data.pairs.remove(channel);
            changed(world);
            TemporalPortals.changed(world, pair, null);
        } else {
            put(world, next);
        }
        if (sound) PortalAudio.play(world, expected.center(), PortalAudio.Cue.CLOSE, 0.8f);
        return true;
    }

    /**
     * Removes the channel's pair and every shot in flight on it, playing a close sound at each
     * existing frame. Returns true if either a pair or a shot was removed.
     */
    public static boolean clearChannel(ServerLevel world, UUID channel) {
        if (channel == null) return false;
        State current = state(world);
        PortalPair pair = current.data.pairs.remove(channel);
        boolean changed = pair != null;
        if (pair != null) {
            if (pair.blue() != null) PortalAudio.play(world, pair.blue().center(), PortalAudio.Cue.CLOSE, 0.8f);
            if (pair.orange() != null) PortalAudio.play(world, pair.orange().center(), PortalAudio.Cue.CLOSE, 0.8f);
        }
        changed |= current.shots.removeIf(shot -> shot.channel().equals(channel));
        // Keeps automatedShots a subset of shots, so no removed pedestal shot is left behind in
        // it.
        current.automatedShots.retainAll(current.shots);
        if (changed) changed(world);
        if (pair != null) TemporalPortals.changed(world, pair, null);
        return changed;
    }

    /**
     * Stores the reset tick and flag in the item's own data, through GameVersion's item data
     * access.
     */
    public static void markGunReset(Level world, ItemStack stack) {
        var data = GameVersion.itemData(stack);
        data.putLong("PortalResetAt", world.getGameTime());
        data.putBoolean("PortalHasReset", true);
        GameVersion.setItemData(stack, data);
    }

    /**
     * Server-side entry point for a player's trigger. clear means the reset action; orange picks
     * the colour, which gun.side may swap later on.
     */
    public static void fire(Player player, InteractionHand hand, boolean orange, boolean clear) {
        if (!(player.level() instanceof ServerLevel world)) return;
        // Rejects dead or spectating players, players with any container menu open and hands not
        // holding a portal gun.
        if (!player.isAlive()
                || player.isSpectator()
                || player.containerMenu != player.inventoryMenu
                || !(player.getItemInHand(hand).getItem() instanceof PortalGunItem gun)) return;
        // While an object is carried the triggers are remapped: clear toggles, orange places, and
        // the other button throws.
        if (PortalCarry.holding(player) != null) {
            PortalCarry.action(
                    player,
                    hand,
                    clear
                            ? PortalCarry.Action.TOGGLE
                            : orange ? PortalCarry.Action.PLACE : PortalCarry.Action.THROW);
            return;
        }
        long tick = world.getGameTime();
        // Per-player cooldown between shots.
        if (tick - SHOTS.getOrDefault(player, tick - 4) < 4) return;
        SHOTS.put(player, tick);
        PortalData data = state(world).data;
        ItemStack stack = player.getItemInHand(hand);
        UUID channel = gun.channel(stack, player.getUUID());
        if (clear) {
            // A reset works on the channel TemporalPortals resolves for the player's position;
            // when nothing was cleared, an orange reset by a player with instabuild opens the
            // settings screen.
            channel = TemporalPortals.channel(world, gun, channel, player.position());
            if (clearChannel(world, channel)) {
                markGunReset(world, stack);
                PortalAudio.play(world, player.getEyePosition(), PortalAudio.Cue.GUN_CLOSE, 0.8f);
            } else if (orange && player.getAbilities().instabuild)
                PortalGunSettingsScreenHandler.open(player, hand);
            return;
        }
        // At most 256 shots may be in flight per level; extra shots are dropped silently.
        if (state(world).shots.size() >= 256) return;
        var itemData = GameVersion.itemData(stack);
        itemData.store("PortalLastOwner", UUIDUtil.CODEC, player.getUUID());
        // Give the gun its own channel, moving a pair stored under the player's id onto it.
        if ((gun.temporal() || gun.mode(stack) == PortalGunItem.Mode.DUAL)
                && itemData.read("PortalChannel", UUIDUtil.CODEC).isEmpty()) {
            PortalPair legacy = channel == null || !channel.equals(player.getUUID())
                    ? null
                    : data.pairs.remove(channel);
            channel = UUID.randomUUID();
            itemData.store("PortalChannel", UUIDUtil.CODEC, channel);
            if (legacy != null)
                put(
                        world,
                        new PortalPair(
                                channel,
                                legacy.owner(),
                                legacy.palette(),
                                legacy.blue(),
                                legacy.orange(),
                                legacy.blueOpened(),
                                legacy.orangeOpened(),
                                legacy.firstColor(),
                                legacy.secondColor()));
        }
        // When a timeline exists the channel is registered to the player before TemporalPortals
        // resolves the channel actually used.
        if (TemporalPortals.timeline(world) != null) TemporalPortals.register(world, channel, player.getUUID());
        channel = TemporalPortals.channel(world, gun, channel, player.position());
        itemData.putBoolean("PortalTime", false);
        orange = gun.side(stack, orange);
        PortalLaunch.Trajectory launch = PortalLaunch.trajectory(player, hand);
        state(world)
                .shots
                .add(new PortalShot(
                        player.getUUID(),
                        channel,
                        gun.palette(),
                        hand,
                        orange,
                        launch.start(),
                        launch.velocity(),
                        player.getDirection(),
                        tick,
                        gun.settings(stack).first(),
                        gun.settings(stack).second(),
                        gun.settings(stack).width(),
                        gun.settings(stack).height()));
        // The bump sends the new shot to clients on the next tick.
        state(world).data.revision++;
        itemData.putBoolean("PortalOrange", orange);
        itemData.putLong("PortalFiredAt", tick);
        itemData.putBoolean("PortalHasFired", true);
        GameVersion.setItemData(stack, itemData);
        PortalAudio.play(
                world,
                player.getEyePosition(),
                orange ? PortalAudio.Cue.FIRE_ORANGE : PortalAudio.Cue.FIRE_BLUE,
                0.85f);
    }

    /**
     * Fires for a pedestal on behalf of owner. Returns false for a non-gun stack, a full shot list
     * or a vertical facing, since shots only fly horizontally from a pedestal.
     */
    public static boolean firePedestal(
            ServerLevel world, UUID owner, ItemStack stack, boolean orange, Vec3 muzzle, Direction facing) {
        if (!(stack.getItem() instanceof PortalGunItem gun)
                || state(world).shots.size() >= 256
                || facing.getAxis() == Direction.Axis.Y) return false;
        var data = GameVersion.itemData(stack);
        data.store("PortalLastOwner", UUIDUtil.CODEC, owner);
        UUID channel = gun.channel(stack, owner);
        // Unlike fire, any pair stored under the gun's current channel is moved to the new random
        // channel, whatever that channel was.
        if ((gun.temporal() || gun.mode(stack) == PortalGunItem.Mode.DUAL)
                && data.read("PortalChannel", UUIDUtil.CODEC).isEmpty()) {
            PortalPair old = channel == null ? null : state(world).data.pairs.remove(channel);
            channel = UUID.randomUUID();
            data.store("PortalChannel", UUIDUtil.CODEC, channel);
            if (old != null)
                put(
                        world,
                        new PortalPair(
                                channel,
                                old.owner(),
                                old.palette(),
                                old.blue(),
                                old.orange(),
                                old.blueOpened(),
                                old.orangeOpened(),
                                old.firstColor(),
                                old.secondColor()));
        }
        if (TemporalPortals.timeline(world) != null) TemporalPortals.register(world, channel, owner);
        channel = TemporalPortals.channel(world, gun, channel, muzzle);
        // The shot flies straight along facing at 3.2 blocks per tick and is always recorded as
        // the main hand.
        PortalShot shot = new PortalShot(
                owner,
                channel,
                gun.palette(),
                InteractionHand.MAIN_HAND,
                orange,
                muzzle,
                Vec3.atLowerCornerOf(facing.getUnitVec3i()).scale(3.2),
                facing,
                world.getGameTime(),
                gun.settings(stack).first(),
                gun.settings(stack).second(),
                gun.settings(stack).width(),
                gun.settings(stack).height());
        state(world).shots.add(shot);
        // Marked automated so tick neither removes it for a missing owner nor traces it with an
        // entity context.
        state(world).automatedShots.add(shot);
        state(world).data.revision++;
        data.putBoolean("PortalOrange", orange);
        data.putLong("PortalFiredAt", world.getGameTime());
        data.putBoolean("PortalHasFired", true);
        GameVersion.setItemData(stack, data);
        PortalAudio.play(
                world,
                muzzle,
                orange ? PortalAudio.Cue.FIRE_ORANGE : PortalAudio.Cue.FIRE_BLUE,
                0.85f);
        return true;
    }

    /**
     * Places the frame for a shot that hit a block; player is null for pedestal shots, which skips
     * the interaction permission check and the gun-side sound.
     */
    private static void impact(ServerLevel world, Player player, PortalShot shot, BlockHitResult hit) {
        PortalData data = state(world).data;
        boolean orange = shot.orange();
        ArrayList<PortalFrame> neighbours = new ArrayList<>();
        // Collects every existing frame except the one this shot will replace, meaning the same
        // colour on the same channel; these are passed to PortalPlacement.resolve as neighbours.
        for (PortalPair pair : data.pairs.values()) {
            if (pair.blue() != null && (!pair.channel().equals(shot.channel()) || orange))
                neighbours.add(pair.blue());
            if (pair.orange() != null && (!pair.channel().equals(shot.channel()) || !orange))
                neighbours.add(pair.orange());
        }
        PortalFrame placed = PortalPlacement.resolve(
                hit,
                shot.up(),
                PortalConfig.get(world).gridportals,
                neighbours,
                frame -> valid(world, frame, player) && !overlaps(data, shot.channel(), orange, frame),
                shot.width(),
                shot.height());
        // Fails when no frame fits, or when the shot would open a new channel while 256 pairs
        // already exist.
        if (placed == null || (!data.pairs.containsKey(shot.channel()) && data.pairs.size() >= 256)) {
            addBurst(
                    state(world),
                    shot,
                    hit.getLocation().add(Vec3.atLowerCornerOf(hit.getDirection().getUnitVec3i()).scale(0.025)));
            PortalAudio.play(world, hit.getLocation(), PortalAudio.Cue.INVALID, 0.8f);
            if (player != null) PortalAudio.play(world, player.getEyePosition(), PortalAudio.Cue.GUN_INVALID, 0.65f);
            return;
        }
        PortalPair pair = data.pairs.getOrDefault(
                shot.channel(),
                new PortalPair(
                        shot.channel(),
                        shot.owner(),
                        shot.palette(),
                        null,
                        null,
                        -1,
                        -1,
                        shot.firstColor(),
                        shot.secondColor()));
        // A blue shot sets firstColor and an orange shot sets secondColor; the other colour keeps
        // the pair's value, or the shot's own value for a new pair.
        pair = new PortalPair(
                pair.channel(),
                pair.owner(),
                pair.palette(),
                pair.blue(),
                pair.orange(),
                pair.blueOpened(),
                pair.orangeOpened(),
                orange ? pair.firstColor() : shot.firstColor(),
                orange ? shot.secondColor() : pair.secondColor());
        PortalFrame previous = orange ? pair.orange() : pair.blue();
        if (previous != null) PortalAudio.play(world, previous.center(), PortalAudio.Cue.CLOSE, 0.6f);
        // Stores the frame with the current tick as its opened time, replacing any earlier frame
        // of that colour, whose close sound was just played.
        put(world, pair.with(orange, placed, world.getGameTime()));
        PortalAudio.play(world, placed.center(), orange ? PortalAudio.Cue.OPEN_ORANGE : PortalAudio.Cue.OPEN_BLUE, 0.8f);
    }

    private static void addBurst(State state, PortalShot shot, Vec3 position) {
        // Bursts are capped at 128, dropping the oldest first.
        if (state.bursts.size() >= 128) state.bursts.remove(0);
        state.bursts.add(PortalBurst.impact(shot, position));
    }

    /**
     * Two frames overlap when their bounds, grown by 0.03, intersect; owner is the channel of the
     * shot being placed.
     */
    private static boolean overlaps(PortalData data, UUID owner, boolean orange, PortalFrame candidate) {
        for (PortalPair pair : data.pairs.values()) {
            for (boolean second : new boolean[] {false, true}) {
                // The endpoint being replaced does not block its own placement.
                if (pair.channel().equals(owner) && second == orange) continue;
                PortalFrame frame = second ? pair.orange() : pair.blue();
                if (frame != null
                        && frame.bounds(0.03).intersects(candidate.bounds(0.03))) return true;
            }
        }
        return false;
    }

    /**
     * A frame is accepted outright when a chamber device supports it; otherwise every support
     * block must pass all the checks below.
     */
    public static boolean valid(Level world, PortalFrame frame, Player player) {
        if (net.draviria.justifylasers.loader.neoforge.block.entity.ChamberDeviceBlockEntity.supports(world, frame))
            return true;
        for (BlockPos support : PortalPlacement.support(frame)) {
            BlockPos front = support.relative(frame.face());
            // Each support needs loaded chunks, a front block inside the world border, a height in
            // [minY, maxY), a sturdy face toward the portal and a surface PortalSurfaces allows.
            // The front block must have no collision shape and no fluid, and a non-null player
            // must be allowed to interact at the support.
            if (!world.hasChunkAt(support)
                    || !world.hasChunkAt(front)
                    || !world.getWorldBorder().isWithinBounds(front)
                    || support.getY() < world.getMinY()
                    || support.getY() >= world.getMaxY()
                    || !world.getBlockState(support).isFaceSturdy(world, support, frame.face())
                    || !PortalSurfaces.allows(world, frame, support)
                    || !world.getBlockState(front)
                            .getCollisionShape(world, front)
                            .isEmpty()
                    || !world.getFluidState(front).isEmpty()
                    || player != null && !world.mayInteract(player, support)) return false;
        }
        return true;
    }

    /**
     * Runs once per server tick for a level: expires bursts, advances shots, rechecks portal
     * surfaces every 20 ticks, and sends state to players whose copy is out of date.
     */
    public static void tick(ServerLevel world) {
        State state = state(world);
        // A burst lives for 4 ticks after it is born.
        if (state.bursts.removeIf(b -> world.getGameTime() - b.born() > 4)) state.data.revision++;
        var iterator = state.shots.iterator();
        while (iterator.hasNext()) {
            PortalShot shot = iterator.next();
            ServerPlayer player = world.getServer().getPlayerList().getPlayer(shot.owner());
            boolean automated = state.automatedShots.contains(shot);
            long age = world.getGameTime() - shot.born();
            // A shot is not moved during the tick it was fired in; its first step covers from born
            // to born plus one.
            if (age <= 0) continue;
            Vec3 from = shot.position(world.getGameTime() - 1), to = shot.position(world.getGameTime());
            // A player's shot dies when its owner is offline, in another level, dead or
            // spectating; any shot dies when its next position lies in an unloaded chunk.
            if ((!automated
                            && (player == null
                                    || player.level() != world
                                    || !player.isAlive()
                                    || player.isSpectator()))
                    || !world.hasChunkAt(BlockPos.containing(to))) {
                iterator.remove();
                state.data.revision++;
                continue;
            }
            // Pedestal shots trace with no entity, which also makes impact skip the permission
            // check.
            ServerPlayer actor = automated ? null : player;
            BlockHitResult hit = automated
                    ? raycastPedestal(world, from, to)
                    : world.clip(new net.minecraft.world.level.ClipContext(
                            from,
                            to,
                            net.minecraft.world.level.ClipContext.Block.COLLIDER,
                            net.minecraft.world.level.ClipContext.Fluid.NONE,
                            actor));
            // A fizzler field in front of the hit destroys the shot.
            double fieldDistance = FizzlerNetwork.rayDistance(world, from, to);
            // On a miss the hit location is the segment end, so a fizzler field anywhere along the
            // step, or closer than the block, consumes the shot, leaving a burst where the field
            // was crossed.
            if (fieldDistance <= from.distanceTo(hit.getLocation())) {
                addBurst(state, shot, from.add(shot.velocity().normalize().scale(fieldDistance)));
                iterator.remove();
                state.data.revision++;
                continue;
            }
            if (hit.getType() == HitResult.Type.BLOCK) {
                iterator.remove();
                state.data.revision++;
                impact(world, actor, shot, hit);
                continue;
            }
            // Range is checked as 3.2 blocks per tick of age whatever the shot's real speed: at
            // age 40 the product reaches 128 and the shot is removed.
            if (age * 3.2 >= 128) {
                iterator.remove();
                state.data.revision++;
            }
        }
        state.automatedShots.retainAll(state.shots);
        // Once a second, close portals whose supporting surface is no longer valid.
        if (world.getGameTime() % 20 == 0) {
            boolean dirty = false;
            // Iterates over a copy because the loop removes and replaces entries in the pairs map.
            for (PortalPair snapshot : List.copyOf(state.data.pairs.values())) {
                PortalPair pair = state.data.pairs.get(snapshot.channel());
                if (pair == null) continue;
                PortalFrame blue = pair.blue(), orange = pair.orange();
                if (blue != null && loaded(world, blue) && !valid(world, blue, null)) blue = null;
                if (orange != null && loaded(world, orange) && !valid(world, orange, null)) orange = null;
                // A TIME palette pair cannot stand with one end, so losing either frame closes
                // both.
                if (pair.palette() == PortalPalette.TIME && (blue == null || orange == null)) {
                    blue = null;
                    orange = null;
                }
                // Comparing references is enough because frames are only ever changed to null
                // here.
                if (blue != pair.blue() || orange != pair.orange()) {
                    if (blue != pair.blue() && pair.blue() != null)
                        PortalAudio.play(world, pair.blue().center(), PortalAudio.Cue.CLOSE, 0.8f);
                    if (orange != pair.orange() && pair.orange() != null)
                        PortalAudio.play(world, pair.orange().center(), PortalAudio.Cue.CLOSE, 0.8f);
                    dirty = true;
                    if (blue == null && orange == null) state.data.pairs.remove(pair.channel());
                    else
                        state.data.pairs.put(
                                pair.channel(),
                                new PortalPair(
                                        pair.channel(),
                                        pair.owner(),
                                        pair.palette(),
                                        blue,
                                        orange,
                                        pair.blueOpened(),
                                        pair.orangeOpened(),
                                        pair.firstColor(),
                                        pair.secondColor()));
                    // TemporalPortals gets the old pair and the new one, which is null when the
                    // pair was removed.
                    TemporalPortals.changed(world, pair, state.data.pairs.get(pair.channel()));
                }
            }
            // changed runs once for all pairs closed in this pass.
            if (dirty) changed(world);
        }
        java.util.HashSet<UUID> present = new java.util.HashSet<>();
        for (ServerPlayer player : world.players()) {
            present.add(player.getUUID());
            Delivery sent = state.sent.get(player.getUUID());
            // Skipped only when the same ServerPlayer object already has this revision; a new
            // player object, such as after a rejoin, gets a full packet.
            if (sent != null
                    && sent.player.get() == player
                    && sent.revision == state.data.revision) continue;
            Platform.sendPortalState(
                    player,
                    new PortalStatePacket(
                            world.dimension().identifier(),
                            pairs(world),
                            shots(world),
                            PortalCarry.snapshot(world),
                            bursts(world)));
            state.sent.put(
                    player.getUUID(), new Delivery(new WeakReference<>(player), state.data.revision));
        }
        // Forgets delivery records for players no longer in this level.
        state.sent.keySet().retainAll(present);
    }

    /**
     * Block trace for pedestal shots that uses an empty collision context instead of an entity's.
     * A miss reports the segment end, facing the direction nearest to from minus to.
     */
    private static BlockHitResult raycastPedestal(ServerLevel world, Vec3 from, Vec3 to) {
        return BlockGetter.traverseBlocks(
                from,
                to,
                world,
                (view, pos) -> {
                    var block = view.getBlockState(pos);
                    return view.clipWithInteractionOverride(
                            from,
                            to,
                            pos,
                            block.getCollisionShape(view, pos, CollisionContext.empty()),
                            block);
                },
                ignored -> BlockHitResult.miss(
                        to,
                        net.minecraft.core.Direction.getApproximateNearest(from.x - to.x, from.y - to.y, from.z - to.z),
                        BlockPos.containing(to)));
    }

    /**
     * Returns the block collision shapes with the open portal apertures cut out, so an eligible
     * entity can walk through a portal in a wall. Ineligible entities get the shapes unchanged.
     */
    public static Iterable<VoxelShape> clipCollisions(Level world, Entity entity, AABB query, Iterable<VoxelShape> blocks) {
        if (!PortalAperture.eligible(entity)) return blocks;
        ArrayList<VoxelShape> cuts = new ArrayList<>();
        for (Link link : links(world)) {
            PortalFrame frame = link.entry;
            // A link cuts when its frame grown by 1.1 touches the query, the entity's center is
            // not behind the portal plane (beyond a tolerance of 1e-7), the link allows opening
            // and movement through it is open.
            if (frame.bounds(1.1).intersects(query)
                    && !(frame.distance(entity.getBoundingBox().getCenter()) < -1.0E-7)
                    && PortalTraversal.allowsOpening(link)
                    && PortalAperture.movementOpen(entity, link)) cuts.add(PortalAperture.cut(frame));
        }
        if (cuts.isEmpty()) return blocks;
        ArrayList<VoxelShape> result = new ArrayList<>();
        VoxelShape queryShape = Shapes.create(query);
        for (VoxelShape shape : blocks) {
            for (VoxelShape cut : cuts) shape = Shapes.join(shape, cut, BooleanOp.ONLY_FIRST);
            // Shapes emptied by the cut or no longer touching the query box are dropped from the
            // result.
            if (!shape.isEmpty() && Shapes.joinIsNotEmpty(shape, queryShape, BooleanOp.AND)) result.add(shape);
        }
        return result;
    }

    public static boolean fits(Entity entity, PortalFrame frame) {
        return PortalAperture.fits(entity.getBoundingBox(), frame);
    }

    public static boolean occupiesOpening(Entity entity) {
        for (Link link : links(entity.level())) {
            // True when the entity's center lies in front of an open entry, closer to its plane
            // than the box's extent along the normal plus 0.05.
            if (link.entry.distance(entity.getBoundingBox().getCenter()) >= -1.0E-7
                    && link.entry.distance(entity.getBoundingBox().getCenter()) < PortalAperture.radius(entity.getBoundingBox(), link.entry.normal())
                            + 0.05
                    && PortalAperture.open(entity, link)) return true;
        }
        return false;
    }

    /**
     * Uses the same link test as clipCollisions, without its eligibility check, and reports only
     * whether any opening touches the query.
     */
    public static boolean intersectsOpening(Entity entity, AABB query) {
        for (Link link : links(entity.level())) {
            if (link.entry().bounds(1.1).intersects(query)
                    && link.entry().distance(entity.getBoundingBox().getCenter()) >= -1.0E-7
                    && PortalTraversal.allowsOpening(link)
                    && PortalAperture.movementOpen(entity, link)) return true;
        }
        return false;
    }

    private PortalNetwork() {}
}
