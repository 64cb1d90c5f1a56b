/*
 * Keeps each world's portal state: blue/orange frame pairs keyed by channel, shots in flight,
 * impact bursts and, on the client, held-object data. On the server, fire and firePedestal queue
 * shots, and tick moves them, places frames through impact or drops the shots, re-checks frames
 * every 20 ticks, and sends the full state to each player whose last copy is stale; receive
 * applies that copy on the client. A revision counter on the shared data ties this together:
 * changes bump it, which rebuilds the cached directed links and triggers a resend. The query
 * methods read those links so entities and rays can pass through openings.
 */
package net.draviria.justifylasers.portal;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.draviria.justifylasers.api.JustifyApi;
import net.draviria.justifylasers.block.entity.ChamberDeviceBlockEntity;
import net.draviria.justifylasers.config.PortalConfig;
import net.draviria.justifylasers.fizzler.FizzlerNetwork;
import net.draviria.justifylasers.item.PortalGunItem;
import net.draviria.justifylasers.laser.LaserBeamNetwork;
import net.draviria.justifylasers.network.PortalStatePacket;
import net.draviria.justifylasers.platform.GameVersion;
import net.draviria.justifylasers.platform.Platform;
import net.draviria.justifylasers.platform.PortalStorage;
import net.draviria.justifylasers.screen.PortalGunSettingsScreenHandler;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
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
     * One State per Level, created lazily by state(). Keys are weak, so an entry goes away once
     * its Level is no longer referenced, and client and server levels never share a State.
     */
    private static final Map<Level, State> WORLDS = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * SHOTS holds the game tick of each player's last accepted fire attempt and drives the 4-tick
     * cooldown in fire; weak keys drop players once nothing else references them.
     */
    private static final Map<Player, Long> SHOTS = new WeakHashMap<>(); public static final int MAX_HOPS = 16;
    /**
     * A directed view of a linked pair: entry is the frame that is crossed and exit is where one
     * arrives; orange is true when entry is the orange frame.
     */
    public record Link(UUID owner, boolean orange, PortalFrame entry, PortalFrame exit) {}
    /**
     * distance is the scale factor on the ray's delta, not necessarily blocks, so point equals
     * start plus delta times distance.
     */
    public record Hit(Link link, Vec3 point, double distance) {}
    /**
     * On a server, data is the same PortalData object that PortalStorage persists, so edits here
     * are saved once the storage is marked dirty. automatedShots is the subset of shots fired by
     * pedestals, which tick treats differently. sent remembers the revision last pushed to each
     * player, and links is a cache valid only while linkRevision equals data.revision.
     */
    private static final class State { PortalData data = new PortalData(); final List<PortalShot> shots = new ArrayList<>(); final List<PortalBurst> bursts = new ArrayList<>(); final java.util.Set<PortalShot> automatedShots = new java.util.HashSet<>(); final Map<UUID, Delivery> sent = new HashMap<>(); long linkRevision = Long.MIN_VALUE; List<Link> links = List.of(); Map<UUID, Integer> held = Map.of(); }
    /**
     * The weak reference lets tick see when a player entity was replaced by a new object with the
     * same UUID, so that it resends.
     */
    private record Delivery(WeakReference<ServerPlayer> player, long revision) {}
    /**
     * Server levels adopt the persisted data on first access; client levels start empty and are
     * filled by receive.
     */
    private static State state(Level world) { return WORLDS.computeIfAbsent(world, key -> { var value = new State(); if (key instanceof ServerLevel server) value.data = PortalStorage.get(server).data; return value; }); }
    /**
     * Returns a copy so callers can iterate while tick or receive edits the map; the result is
     * empty when the portals feature is off.
     */
    public static List<PortalPair> pairs(Level world) { return world == null || !JustifyApi.portals() ? List.of() : List.copyOf(state(world).data.pairs.values()); }
    public static List<PortalShot> shots(Level world) { return world == null ? List.of() : List.copyOf(state(world).shots); }
    public static Map<UUID, Integer> held(Level world) { return world == null ? Map.of() : state(world).held; }
    public static List<PortalBurst> bursts(Level world) { return world == null ? List.of() : List.copyOf(state(world).bursts); }
    /**
     * Each linked pair gives two links, blue to orange and then orange to blue. The list is
     * rebuilt only when data.revision has moved since the last build. Because linkRevision starts
     * at Long.MIN_VALUE, the first call normally builds it.
     */
    public static List<Link> links(Level world) { if (world == null || !JustifyApi.portals()) return List.of(); var state = state(world); if (state.linkRevision == state.data.revision) return state.links; var out = new ArrayList<Link>(); for (var pair : pairs(world)) if (pair.linked()) { out.add(new Link(pair.channel(), false, pair.blue(), pair.orange())); out.add(new Link(pair.channel(), true, pair.orange(), pair.blue())); } state.links = List.copyOf(out); state.linkRevision = state.data.revision; return state.links; }
    /**
     * A link counts only when the chunks under both of its frames are loaded, so a crossing never
     * lands in an unloaded area.
     */
    public static boolean ready(Level world, Link link) {
        return loaded(world, link.entry) && loaded(world, link.exit);
    }

    private static boolean loaded(Level world, PortalFrame frame) {
        for (var cell : PortalPlacement.support(frame)) {
            // Both the supporting cell and the cell in front of it, on the face side, must be
            // loaded.
            if (!world.hasChunkAt(cell) || !world.hasChunkAt(cell.relative(frame.face()))) return false;
        }
        return true;
    }
    /**
     * Tests the entry frame of every ready link and keeps the smallest finite distance; a
     * non-finite value from intersect counts as a miss. Returns null when no frame is hit within
     * maximum.
     */
    public static Hit intersect(Level world, Vec3 start, Vec3 delta, double maximum) { Hit nearest = null; for (var link : links(world)) { if (!ready(world, link)) continue; double distance = link.entry.intersect(start, delta, maximum); if (Double.isFinite(distance) && (nearest == null || distance < nearest.distance)) nearest = new Hit(link, start.add(delta.scale(distance)), distance); } return nearest; }
    /**
     * Runs only on the client and only for a packet from the same dimension. It replaces pairs,
     * shots, bursts and held wholesale rather than merging them. It then bumps the revision so the
     * link cache rebuilds, and invalidates laser beams so they re-trace through the new frames.
     */
    public static void receive(Level world, PortalStatePacket packet) { if (world == null || !world.isClientSide() || !world.dimension().identifier().equals(packet.dimension())) return; var data = state(world).data; data.pairs.clear(); for (var pair : packet.pairs()) data.pairs.put(pair.channel(), pair); state(world).shots.clear(); state(world).shots.addAll(packet.shots()); state(world).bursts.clear(); state(world).bursts.addAll(packet.bursts()); state(world).held = packet.held(); data.revision++; LaserBeamNetwork.invalidate(world); }
    /**
     * Use this for any change to pairs. Bumping the revision clears the link cache and makes tick
     * resend state, setDirty persists the data, and beams are re-traced.
     */
    public static void changed(ServerLevel world) { state(world).data.revision++; PortalStorage.get(world).setDirty(); LaserBeamNetwork.invalidate(world); }
    public static TemporalData temporal(ServerLevel world) { return state(world).data.temporal; }
    public static void temporalDirty(ServerLevel world) { PortalStorage.get(world).setDirty(); }
    /**
     * The pair replaced under this channel, or null, goes to TemporalPortals so it can react to
     * the old and new ends.
     */
    public static void put(ServerLevel world, PortalPair pair) { var before = state(world).data.pairs.put(pair.channel(), pair); changed(world); TemporalPortals.changed(world, before, pair); } public static PortalPair pair(Level world, UUID channel) { return state(world).data.pairs.get(channel); }
    /**
     * Removes one end only when it still equals expected, so a stale request cannot close a newer
     * portal on the same side. A pair with neither end left is deleted outright. Returns false
     * when nothing matched.
     */
    public static boolean removeEndpoint(ServerLevel world, UUID channel, boolean orange, PortalFrame expected, boolean broadcast) { var pair = pair(world, channel); if (pair == null || !expected.equals(orange ? pair.orange() : pair.blue())) return false; var updated = pair.with(orange, null, -1L); if (updated.blue() == null && updated.orange() == null) { state(world).data.pairs.remove(channel); changed(world); TemporalPortals.changed(world, pair, null); } else put(world, updated); if (broadcast) PortalAudio.play(world, expected.center(), PortalAudio.Cue.CLOSE, .8f); return true; }
    /**
     * Removes the channel's pair and every shot still flying on it, then prunes automatedShots to
     * match. Returns true if either removal happened; the close sounds play before the change is
     * published.
     */
    public static boolean clearChannel(ServerLevel world, UUID channel) { if (channel == null) return false; var state = state(world); var pair = state.data.pairs.remove(channel); boolean changed = pair != null; if (pair != null) { if (pair.blue() != null) PortalAudio.play(world, pair.blue().center(), PortalAudio.Cue.CLOSE, .8f); if (pair.orange() != null) PortalAudio.play(world, pair.orange().center(), PortalAudio.Cue.CLOSE, .8f); } changed |= state.shots.removeIf(shot -> shot.channel().equals(channel)); state.automatedShots.retainAll(state.shots); if (changed) changed(world); if (pair != null) TemporalPortals.changed(world, pair, null); return changed; }
    /**
     * Stores the current game time and a flag in the item data, marking when this gun was last
     * reset.
     */
    public static void markGunReset(Level world, ItemStack stack) { var data = GameVersion.itemData(stack); data.putLong("PortalResetAt", world.getGameTime()); data.putBoolean("PortalHasReset", true); GameVersion.setItemData(stack, data); }
    /**
     * Only a living, non-spectator server player with no container open and a portal gun in this
     * hand can fire. While carrying an object, the inputs drive the carry instead: clear toggles,
     * right click places and left click throws.
     */
    public static void fire(Player player, InteractionHand hand, boolean rightClick, boolean clear) { if (!(player.level() instanceof ServerLevel world) || !player.isAlive() || player.isSpectator() || player.containerMenu != player.inventoryMenu || !(player.getItemInHand(hand).getItem() instanceof PortalGunItem gun)) return; if (PortalCarry.holding(player) != null) { PortalCarry.action(player, hand, clear ? PortalCarry.Action.TOGGLE : rightClick ? PortalCarry.Action.PLACE : PortalCarry.Action.THROW); return; }
        // Cooldown: with no entry, the default makes the gap exactly 4, so the first shot passes.
        // A shot at tick 100 blocks ticks 101 to 103 and allows 104. The tick is recorded before
        // the clear and shot-cap checks, so those attempts also use up the cooldown. A clear that
        // removes nothing opens the settings screen instead, but only on right click in creative
        // mode.
        long now = world.getGameTime(); if (now - SHOTS.getOrDefault(player, now - 4) < 4) return; SHOTS.put(player, now); var data = state(world).data; var stack = player.getItemInHand(hand); var channel = gun.channel(stack, player.getUUID()); if (clear) { channel = TemporalPortals.channel(world, gun, channel, player.position()); if (clearChannel(world, channel)) { markGunReset(world, stack); PortalAudio.play(world, player.getEyePosition(), PortalAudio.Cue.GUN_CLOSE, .8f); } else if (rightClick && player.getAbilities().instabuild) PortalGunSettingsScreenHandler.open(player, hand); return; }
        // Temporal or dual-mode guns without a stored channel get a fresh random channel. A pair
        // kept under the player's own UUID is moved to it, with the re-put publishing the change.
        // Only the revision is bumped for the new shot, because shots are not written to storage
        // and only need to reach clients.
        if (state(world).shots.size() >= PortalShot.MAX_SHOTS) return; var stackTag = GameVersion.itemData(stack); stackTag.store("PortalLastOwner", UUIDUtil.CODEC, player.getUUID()); if ((gun.temporal() || gun.mode(stack) == PortalGunItem.Mode.DUAL) && stackTag.read("PortalChannel", UUIDUtil.CODEC).isEmpty()) { var old = channel != null && channel.equals(player.getUUID()) ? data.pairs.remove(channel) : null; channel = UUID.randomUUID(); stackTag.store("PortalChannel", UUIDUtil.CODEC, channel); if (old != null) put(world, new PortalPair(channel, old.owner(), old.palette(), old.blue(), old.orange(), old.blueOpened(), old.orangeOpened(), old.firstColor(), old.secondColor())); } if (TemporalPortals.timeline(world) != null) TemporalPortals.register(world, channel, player.getUUID()); channel = TemporalPortals.channel(world, gun, channel, player.position()); stackTag.putBoolean("PortalTime", false); boolean orange = gun.side(stack, rightClick); var launch = PortalLaunch.trajectory(player, hand); state(world).shots.add(new PortalShot(player.getUUID(), channel, gun.palette(), hand, orange, launch.start(), launch.velocity(), player.getDirection(), now, gun.settings(stack).first(), gun.settings(stack).second(), gun.settings(stack).width(), gun.settings(stack).height())); state(world).data.revision++; stackTag.putBoolean("PortalOrange", orange); stackTag.putLong("PortalFiredAt", now); stackTag.putBoolean("PortalHasFired", true); GameVersion.setItemData(stack, stackTag); PortalAudio.play(world, player.getEyePosition(), orange ? PortalAudio.Cue.FIRE_ORANGE : PortalAudio.Cue.FIRE_BLUE, .85f); }
    /**
     * Fires from a fixed origin along a horizontal facing at PortalShot.SPEED; vertical facings
     * are refused. Unlike fire, any existing pair on the old channel is moved to the new one. The
     * shot is also listed in automatedShots, so tick keeps it alive without an owner online.
     * Returns false when nothing was fired.
     */
    public static boolean firePedestal(ServerLevel world, UUID owner, ItemStack stack, boolean orange, Vec3 origin, Direction facing) { if (!(stack.getItem() instanceof PortalGunItem gun) || state(world).shots.size() >= PortalShot.MAX_SHOTS || facing.getAxis() == Direction.Axis.Y) return false; var tag = GameVersion.itemData(stack); tag.store("PortalLastOwner", UUIDUtil.CODEC, owner); var channel = gun.channel(stack, owner); if ((gun.temporal() || gun.mode(stack) == PortalGunItem.Mode.DUAL) && tag.read("PortalChannel", UUIDUtil.CODEC).isEmpty()) { var old = channel == null ? null : state(world).data.pairs.remove(channel); channel = UUID.randomUUID(); tag.store("PortalChannel", UUIDUtil.CODEC, channel); if (old != null) put(world, new PortalPair(channel, old.owner(), old.palette(), old.blue(), old.orange(), old.blueOpened(), old.orangeOpened(), old.firstColor(), old.secondColor())); } if (TemporalPortals.timeline(world) != null) TemporalPortals.register(world, channel, owner); channel = TemporalPortals.channel(world, gun, channel, origin); var shot = new PortalShot(owner, channel, gun.palette(), InteractionHand.MAIN_HAND, orange, origin, Vec3.atLowerCornerOf(facing.getUnitVec3i()).scale(PortalShot.SPEED), facing, world.getGameTime(), gun.settings(stack).first(), gun.settings(stack).second(), gun.settings(stack).width(), gun.settings(stack).height()); state(world).shots.add(shot); state(world).automatedShots.add(shot); state(world).data.revision++; tag.putBoolean("PortalOrange", orange); tag.putLong("PortalFiredAt", world.getGameTime()); tag.putBoolean("PortalHasFired", true); GameVersion.setItemData(stack, tag); PortalAudio.play(world, origin, orange ? PortalAudio.Cue.FIRE_ORANGE : PortalAudio.Cue.FIRE_BLUE, .85f); return true; }
    private static void impact(ServerLevel world, Player player, PortalShot shot, BlockHitResult hit) {
        var data = state(world).data;
        boolean orange = shot.orange();
        // Frames the placement search must steer around: all frames of other channels, plus this
        // channel's opposite-colour end. The end being replaced is left out so the new frame may
        // reuse its spot.
        var avoid = new ArrayList<PortalFrame>();
        for (var current : data.pairs.values()) {
            if (current.blue() != null && (!current.channel().equals(shot.channel()) || orange)) avoid.add(current.blue());
            if (current.orange() != null && (!current.channel().equals(shot.channel()) || !orange)) avoid.add(current.orange());
        }
        // Each candidate must pass the block checks in valid and must not touch any other frame;
        // grid snapping comes from the world's config.
        var frame = PortalPlacement.resolve(hit, shot.up(), PortalConfig.get(world).gridportals, avoid,
                measuredFrame -> valid(world, measuredFrame, player) && !overlaps(data, shot.channel(), orange, measuredFrame),
                shot.width(), shot.height());
        // Placement fails when no frame fits, or when the shot would open a new channel while
        // MAX_PAIRS pairs already exist.
        if (frame == null || (!data.pairs.containsKey(shot.channel()) && data.pairs.size() >= PortalData.MAX_PAIRS)) {
            // The burst sits 0.025 out from the surface along the hit face normal.
            addBurst(state(world), shot, hit.getLocation().add(Vec3.atLowerCornerOf(hit.getDirection().getUnitVec3i()).scale(0.025)));
            PortalAudio.play(world, hit.getLocation(), PortalAudio.Cue.INVALID, .8f);
            if (player != null) {
                PortalAudio.play(world, player.getEyePosition(), PortalAudio.Cue.GUN_INVALID, .65f);
            }
            return;
        }
        // A channel with no pair yet starts empty, with both opened times at -1.
        var pair = data.pairs.getOrDefault(shot.channel(),
                new PortalPair(shot.channel(), shot.owner(), shot.palette(), null, null, -1, -1, shot.firstColor(), shot.secondColor()));
        // An orange shot sets the second colour and a blue shot sets the first, so each end keeps
        // the colour of the gun that placed it.
        pair = new PortalPair(pair.channel(), pair.owner(), pair.palette(), pair.blue(), pair.orange(), pair.blueOpened(), pair.orangeOpened(), orange ? pair.firstColor() : shot.firstColor(), orange ? shot.secondColor() : pair.secondColor());
        var previous = orange ? pair.orange() : pair.blue();
        if (previous != null) PortalAudio.play(world, previous.center(), PortalAudio.Cue.CLOSE, .6f);
        put(world, pair.with(orange, frame, world.getGameTime()));
        PortalAudio.play(world, frame.center(), orange ? PortalAudio.Cue.OPEN_ORANGE : PortalAudio.Cue.OPEN_BLUE, .8f);
    }
    /**
     * Once full, the oldest burst is dropped to make room, so the list never holds more than
     * MAX_BURSTS.
     */
    private static void addBurst(State state, PortalShot shot, Vec3 position) { if (state.bursts.size() >= PortalBurst.MAX_BURSTS) state.bursts.remove(0); state.bursts.add(PortalBurst.impact(shot, position)); }
    private static boolean overlaps(PortalData data, UUID channel, boolean orange, PortalFrame candidate) {
        // Checks every existing frame except the one this shot replaces (same channel, same
        // colour). Both boxes grow by 0.03, so frames that only touch at their edges still count
        // as overlapping.
        for (var pair : data.pairs.values()) for (boolean second : new boolean[]{false, true}) if (pair.channel().equals(channel) && second == orange) continue; else { var frame = second ? pair.orange() : pair.blue(); if (frame != null && frame.bounds(.03).intersects(candidate.bounds(.03))) return true; } return false;
    }
    /**
     * A chamber device that supports the frame accepts it at once and skips the other tests.
     * Otherwise every support cell must be loaded, inside the height range, sturdy on the frame's
     * face and allowed by PortalSurfaces. The cell in front must be inside the world border and
     * free of collision and fluid. A null player skips the permission check, which tick and
     * pedestal shots rely on.
     */
    public static boolean valid(Level world, PortalFrame frame, Player player) { if (ChamberDeviceBlockEntity.supports(world, frame)) return true; for (var support : PortalPlacement.support(frame)) { BlockPos outside = support.relative(frame.face()); if (!world.hasChunkAt(support) || !world.hasChunkAt(outside) || !world.getWorldBorder().isWithinBounds(outside) || support.getY() < world.getMinY() || support.getY() >= world.getMaxY() || !world.getBlockState(support).isFaceSturdy(world, support, frame.face()) || !PortalSurfaces.allows(world, frame, support) || !world.getBlockState(outside).getCollisionShape(world, outside).isEmpty() || !world.getFluidState(outside).isEmpty() || player != null && !world.mayInteract(player, support)) return false; } return true; }
    /**
     * A shot with age 0 was fired this tick and waits a tick before moving. It is then swept from
     * its previous-tick position to its current one. Player shots die when their owner is offline,
     * in another world, dead or spectating; all shots die when they enter unloaded chunks.
     */
    public static void tick(ServerLevel world) { var state = state(world); if (state.bursts.removeIf(burst -> world.getGameTime() - burst.born() > PortalBurst.LIFETIME)) state.data.revision++; var iterator = state.shots.iterator(); while (iterator.hasNext()) { var shot = iterator.next(); var player = world.getServer().getPlayerList().getPlayer(shot.owner()); boolean automated = state.automatedShots.contains(shot); long age = world.getGameTime() - shot.born(); if (age <= 0) continue; Vec3 from = shot.position(world.getGameTime() - 1), to = shot.position(world.getGameTime()); if ((!automated && (player == null || player.level() != world || !player.isAlive() || player.isSpectator())) || !world.hasChunkAt(BlockPos.containing(to))) { iterator.remove(); state.data.revision++; continue; } Player actor = automated ? null : player;
            // Pedestal shots trace against plain block collision shapes with no entity context.
            // Player shots use a collider clip that ignores fluids.
            var hit = automated ? raycastPedestal(world, from, to)
                    : world.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, actor));
            // A fizzler field nearer than the block hit stops the shot with a burst at the field.
            // Otherwise a block hit places a portal, and a shot with no hit expires once age times
            // SPEED reaches RANGE.
            double fieldDistance = FizzlerNetwork.rayDistance(world, from, to); if (fieldDistance <= from.distanceTo(hit.getLocation())) { addBurst(state, shot, from.add(shot.velocity().normalize().scale(fieldDistance))); iterator.remove(); state.data.revision++; continue; } if (hit.getType() == HitResult.Type.BLOCK) { iterator.remove(); state.data.revision++; impact(world, actor, shot, hit); }
            else if (age * PortalShot.SPEED >= PortalShot.RANGE) { iterator.remove(); state.data.revision++; }
        } state.automatedShots.retainAll(state.shots); if (world.getGameTime() % 20 == 0) { boolean broken = false; for (var original : List.copyOf(state.data.pairs.values())) { var pair = state.data.pairs.get(original.channel()); if (pair == null) continue; PortalFrame blue = pair.blue(), orange = pair.orange(); if (blue != null && loaded(world, blue) && !valid(world, blue, null)) blue = null; if (orange != null && loaded(world, orange) && !valid(world, orange, null)) orange = null; if (pair.palette() == PortalPalette.TIME && (blue == null || orange == null)) { blue = null; orange = null; } if (blue == pair.blue() && orange == pair.orange()) continue; if (blue != pair.blue() && pair.blue() != null) PortalAudio.play(world, pair.blue().center(), PortalAudio.Cue.CLOSE, .8f); if (orange != pair.orange() && pair.orange() != null) PortalAudio.play(world, pair.orange().center(), PortalAudio.Cue.CLOSE, .8f); broken = true; if (blue == null && orange == null) state.data.pairs.remove(pair.channel()); else state.data.pairs.put(pair.channel(), new PortalPair(pair.channel(), pair.owner(), pair.palette(), blue, orange, pair.blueOpened(), pair.orangeOpened(), pair.firstColor(), pair.secondColor())); TemporalPortals.changed(world, pair, state.data.pairs.get(pair.channel())); } if (broken) changed(world); }
        // Each player gets the full state only when their stored delivery is for another revision
        // or another entity object. Records for players no longer in this world are dropped, so
        // anyone who returns is sent fresh state.
        java.util.Set<UUID> online = new HashSet<>(); for (var player : world.players()) { online.add(player.getUUID()); var delivery = state.sent.get(player.getUUID()); if (delivery != null && delivery.player.get() == player && delivery.revision == state.data.revision) continue; Platform.sendPortalState(player, new PortalStatePacket(world.dimension().identifier(), pairs(world), shots(world), PortalCarry.snapshot(world), bursts(world))); state.sent.put(player.getUUID(), new Delivery(new WeakReference<>(player), state.data.revision)); } state.sent.keySet().retainAll(online); }
    /**
     * When no block is hit, the result is a miss at the target point, which tick then treats as
     * open air.
     */
    private static BlockHitResult raycastPedestal(ServerLevel world, Vec3 from, Vec3 to) { return BlockGetter.traverseBlocks(from, to, world, (view, position) -> { var state = view.getBlockState(position); return view.clipWithInteractionOverride(from, to, position, state.getCollisionShape(view, position, CollisionContext.empty()), state); }, ignored -> BlockHitResult.miss(to, Direction.getApproximateNearest(from.x - to.x, from.y - to.y, from.z - to.z), BlockPos.containing(to))); }
    /**
     * Removes from each collision shape the volume in front of every open entry frame near the
     * query. The entity's centre must not be behind the frame plane (tolerance 1e-7). Only pieces
     * left non-empty and still overlapping the query are returned, which lets an eligible entity
     * move into the wall behind the portal.
     */
    public static Iterable<VoxelShape> clipCollisions(Level world, Entity entity, AABB query, Iterable<VoxelShape> shapes) { if (!PortalAperture.eligible(entity)) return shapes; java.util.List<VoxelShape> cuts = new java.util.ArrayList<>(); for (var link : links(world)) { var frame = link.entry; if (frame.bounds(1.1).intersects(query) && !(frame.distance(entity.getBoundingBox().getCenter()) < -1.0E-7)) if (PortalTraversal.allowsOpening(link) && PortalAperture.movementOpen(entity, link)) cuts.add(PortalAperture.cut(frame)); } if (cuts.isEmpty()) return shapes; var output = new java.util.ArrayList<VoxelShape>(); var boundsShape = Shapes.create(query); for (var shape : shapes) { VoxelShape remaining = shape; for (var cut : cuts) remaining = Shapes.join(remaining, cut, BooleanOp.ONLY_FIRST); if (!remaining.isEmpty() && Shapes.joinIsNotEmpty(remaining, boundsShape, BooleanOp.AND)) output.add(remaining); } return output; }
    public static boolean fits(Entity entity, PortalFrame frame) { return PortalAperture.fits(entity.getBoundingBox(), frame); }
    /**
     * True when the entity's centre is in front of an open entry frame and within its aperture
     * radius along the normal plus 0.05.
     */
    public static boolean occupiesOpening(Entity entity) { for (var link : links(entity.level())) { var center = entity.getBoundingBox().getCenter(); if (link.entry.distance(center) >= -1.0E-7 && link.entry.distance(center) < PortalAperture.radius(entity.getBoundingBox(), link.entry.normal()) + .05 && PortalAperture.open(entity, link)) return true; } return false; }
    /**
     * Applies the same frame selection as clipCollisions but only reports whether any opening
     * applies.
     */
    public static boolean intersectsOpening(Entity entity, AABB query) { for (var link : links(entity.level())) if (link.entry().bounds(1.1).intersects(query) && link.entry().distance(entity.getBoundingBox().getCenter()) >= -1.0E-7 && PortalTraversal.allowsOpening(link) && PortalAperture.movementOpen(entity, link)) return true; return false; }
    private PortalNetwork() {}
}
