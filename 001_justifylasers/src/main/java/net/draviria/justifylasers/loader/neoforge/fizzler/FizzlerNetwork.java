/*
 * Keeps fizzler fields per level and applies them on the server. Each server tick rebuilds spans
 * from registered controller emitters and clips each lane at blocks and at unloaded or
 * out-of-bounds cells. It then indexes the spans by chunk, applies them to entities inside, and
 * sends each player the nearby fields when that set changes. Clients install fields through
 * receive, and touch checks a moving entity. Non-lethal contact either resets portal guns or
 * dissolves the entity.
 */
package net.draviria.justifylasers.loader.neoforge.fizzler;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.draviria.justifylasers.loader.neoforge.block.entity.FizzlerBlockEntity;
import net.draviria.justifylasers.loader.neoforge.entity.GelBlobEntity;
import net.draviria.justifylasers.loader.neoforge.entity.PhysicalCubeEntity;
import net.draviria.justifylasers.loader.neoforge.entity.TurretEntity;
import net.draviria.justifylasers.loader.neoforge.item.PortalGunItem;
import net.draviria.justifylasers.loader.neoforge.network.FizzlerPacket;
import net.draviria.justifylasers.loader.neoforge.platform.GameVersion;
import net.draviria.justifylasers.loader.neoforge.platform.Platform;
import net.draviria.justifylasers.loader.neoforge.portal.PortalAudio;
import net.draviria.justifylasers.loader.neoforge.portal.PortalCarry;
import net.draviria.justifylasers.loader.neoforge.portal.PortalChunkTracking;
import net.draviria.justifylasers.loader.neoforge.portal.PortalNetwork;
import net.draviria.justifylasers.loader.neoforge.portal.TemporalPortals;
import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

public final class FizzlerNetwork {
    /**
     * Weak keys let an unloaded level's state be collected; only the map itself is synchronized,
     * not the collections inside each State.
     */
    private static final Map<Level, State> WORLDS = Collections.synchronizedMap(new WeakHashMap<>());

    private static final class State {
        final Set<BlockPos> emitters = new HashSet<>();
        /**
         * Last list sent per player, used to skip unchanged sends and repeated in dissolve
         * packets.
         */
        final Map<UUID, Delivery> sent = new HashMap<>();
        final Map<Long, List<FizzlerSpan>> buckets = new HashMap<>();
        List<FizzlerSpan> fields = List.of();

        /**
         * Equal lists keep the old buckets. Otherwise each span is filed under every chunk its
         * bounds cover after growing by 4; e.g. minX -3.5 grows to -7.5, floors to -8, and -8 >> 4
         * is chunk -1.
         */
        void replace(List<FizzlerSpan> next) {
            if (fields.equals(next)) return;
            fields = List.copyOf(next);
            buckets.clear();
            for (FizzlerSpan s : fields) {
                AABB b = s.bounds().inflate(4.0);
                for (int x = Mth.floor(b.minX) >> 4; x <= Mth.floor(b.maxX) >> 4; x++) {
                    for (int z = Mth.floor(b.minZ) >> 4; z <= Mth.floor(b.maxZ) >> 4; z++) {
                        buckets.computeIfAbsent(ChunkPos.pack(x, z), k -> new ArrayList<>()).add(s);
                    }
                }
            }
        }
    }

    /**
     * The weak reference never keeps a player alive; tick compares it by identity, so a new player
     * object under the same UUID is sent the fields again.
     */
    private record Delivery(WeakReference<ServerPlayer> player, List<FizzlerSpan> fields) {}

    private record Contact(FizzlerSpan field, double fraction) {}

    private static State state(Level w) { return WORLDS.computeIfAbsent(w, k -> new State()); }

    public static void register(Level w, BlockPos p) {
        if (!w.isClientSide()) state(w).emitters.add(p.immutable());
    }

    /**
     * Removes the emitter's span at once instead of waiting for the next tick.
     */
    public static void unregister(Level w, BlockPos p) {
        if (w.isClientSide()) return;
        State s = WORLDS.get(w);
        if (s != null) {
            s.emitters.remove(p);
            s.replace(s.fields.stream().filter(f -> !f.source().equals(p)).toList());
        }
    }

    public static List<FizzlerSpan> fields(Level w) {
        State s = WORLDS.get(w);
        return s == null ? List.of() : s.fields;
    }

    public static void receive(Level w, FizzlerPacket p) {
        if (w != null && w.isClientSide() && w.dimension().identifier().equals(p.dimension()))
            state(w).replace(p.fields());
    }

    /**
     * Nearest field along from-to, 0 if from is inside one, positive infinity if none.
     */
    public static double rayDistance(Level w, Vec3 from, Vec3 to) {
        double hit = Double.POSITIVE_INFINITY;
        for (FizzlerSpan s : fields(w)) hit = Math.min(hit, s.rayDistance(from, to));
        return hit;
    }

    public static void tick(ServerLevel w) {
        State s = WORLDS.get(w);
        if (s == null) return;
        ArrayList<FizzlerSpan> next = new ArrayList<>();
        // Sorted by packed position for a stable order: replace and the per-player check compare
        // lists by order-sensitive equality, so a changing order would rebuild buckets and resend
        // every tick.
        s.emitters.stream().sorted(Comparator.comparingLong(BlockPos::asLong)).forEach(pos -> {
            if (!w.hasChunkAt(pos)) return;
            // Only a group's controller builds a span, with one lane per group member.
            if (!(w.getBlockEntity(pos) instanceof FizzlerBlockEntity be)
                || be.isRemoved() || be.controller() != be) return;
            FizzlerSettings settings = be.settings();
            FizzlerSignals signals = be.signals();
            if (!settings.active(signals)) return;
            List<FizzlerBlockEntity> group = be.group();
            Vec3 axis = Vec3.atLowerCornerOf(be.facing().getUnitVec3i());
            Vec3 across = Vec3.atLowerCornerOf(be.across().getUnitVec3i());
            // Lane 0 runs along the emitter's centre line, starting 0.205 behind its centre; each
            // later lane sits one block further across.
            Vec3 start = Vec3.atCenterOf(pos).subtract(across.scale(0.5)).subtract(axis.scale(0.205));
            // Ends at the near face of the last checked cell, since the first cell's near face is
            // 0.705 ahead of from; e.g. length 8 gives 8.705.
            double length = settings.length() + 0.705;
            // All lanes share length, which only shrinks, so the span takes the shortest lane and
            // later lanes cast that shorter ray.
            for (int lane = 0; lane < group.size(); lane++) {
                Vec3 from = start.add(across.scale(lane + 0.5));
                Vec3 to = from.add(axis.scale(length));
                BlockPos cell = BlockPos.containing(from).relative(be.facing());
                for (int n = 0; n <= settings.length(); n++, cell = cell.relative(be.facing())) {
                    // d is the distance to this cell's near face; an unusable cell ends the lane
                    // there, a solid shape where the ray enters it.
                    double d = Vec3.atCenterOf(cell).subtract(from).dot(axis) - 0.5;
                    if (!w.hasChunkAt(cell) || !w.getWorldBorder().isWithinBounds(cell)
                        || w.isOutsideBuildHeight(cell)) {
                        length = Math.min(length, Math.max(0.0, d));
                        break;
                    }
                    BlockHitResult hit = w.getBlockState(cell)
                        .getCollisionShape(w, cell, CollisionContext.empty())
                        .clip(from, to, cell);
                    if (hit != null) {
                        length = Math.min(length, from.distanceTo(hit.getLocation()));
                        break;
                    }
                }
            }
            if (length > 0.01)
                next.add(new FizzlerSpan(pos, start, be.facing(), be.across(),
                    group.size(), length, settings.lethal(signals)));
        });
        s.replace(next);

        // Entities inside a span are hit every tick even at rest, at their own position since no
        // movement is passed.
        for (FizzlerSpan field : s.fields)
            for (Entity entity : w.getEntities((Entity) null, field.bounds(), e -> !e.isRemoved()))
                apply(w, entity, field, Vec3.ZERO, 0.0);
        HashSet<UUID> present = new HashSet<>();
        for (ServerPlayer p : w.players()) {
            present.add(p.getUUID());
            // Only fields meeting one of the player's view areas are sent, at most 4096.
            List<AABB> areas = PortalChunkTracking.viewAreas(w, p.getEyePosition(), p.getBoundingBox().inflate(128.0));
            List<FizzlerSpan> near = s.fields.stream()
                .filter(f -> areas.stream().anyMatch(f.bounds()::intersects))
                .limit(4096L).toList();
            Delivery old = s.sent.get(p.getUUID());
            if (old != null && old.player.get() == p && near.equals(old.fields)) continue;
            Platform.sendFizzlers(p, new FizzlerPacket(w.dimension().identifier(), near, List.of()));
            s.sent.put(p.getUUID(), new Delivery(new WeakReference<>(p), near));
        }
        // Drops records for players no longer in this level.
        s.sent.keySet().retainAll(present);
    }

    /**
     * Applies the fields a pending movement reaches, in order; returns true if the entity ends up
     * removed or, for a player, dead, and on a client level only reports whether it is already
     * removed.
     */
    public static boolean touch(Entity e, Vec3 movement) {
        if (!(e.level() instanceof ServerLevel w) || e.isRemoved()) return e.isRemoved();
        State s = WORLDS.get(w);
        if (s == null) return false;
        List<FizzlerSpan> candidates = s.buckets.getOrDefault(
            ChunkPos.pack(e.getBlockX() >> 4, e.getBlockZ() >> 4), List.of());
        // Moves over 4 blocks may outrun the current chunk's bucket, so all fields are checked;
        // shorter moves rely on the 4-block margin in replace.
        if (movement.lengthSqr() > 16.0) candidates = s.fields;
        List<Contact> contacts = null;
        for (FizzlerSpan f : candidates) {
            double fraction = f.contactFraction(e.getBoundingBox(), movement);
            if (!Double.isFinite(fraction)) continue;
            if (contacts == null) contacts = new ArrayList<>();
            contacts.add(new Contact(f, fraction));
        }
        if (contacts == null) return false;
        contacts.sort(Comparator.comparingDouble(Contact::fraction));
        for (Contact contact : contacts) {
            apply(w, e, contact.field, movement, contact.fraction);
            if (e.isRemoved() || e instanceof Player p && !p.isAlive()) return true;
        }
        return false;
    }

    private static void apply(ServerLevel w, Entity e, FizzlerSpan f, Vec3 movement, double fraction) {
        if (e.isRemoved()) return;
        // Non-lethal fields discard gel blobs without the dissolve effect.
        if (!f.lethal() && e instanceof GelBlobEntity) {
            e.discard();
            return;
        }
        // Lethal fields act only on living players outside creative or spectator mode; other
        // entities pass through untouched.
        if (f.lethal()) {
            if (e instanceof Player p && p.isAlive()) {
                boolean exempt = p instanceof ServerPlayer server
                    ? server.gameMode.getGameModeForPlayer() == GameType.CREATIVE
                        || server.gameMode.getGameModeForPlayer() == GameType.SPECTATOR
                    : p.isSpectator() || p.getAbilities().instabuild;
                if (!exempt) {
                    p.setHealth(0.0F);
                    p.die(p.damageSources().fellOutOfWorld());
                }
            }
            return;
        }
        // E.g. fraction 0.5 of movement (0, -1, 0) puts the contact half a block lower.
        Vec3 position = e.position().add(movement.scale(fraction));
        if (e instanceof Player p) {
            boolean cleared = false;
            // Players are never dissolved; if resetting any inventory stack cleared portals, every
            // gun in the inventory is marked reset and one sound plays.
            for (int i = 0; i < p.getInventory().getContainerSize(); i++)
                cleared |= reset(w, p.getInventory().getItem(i), p.getUUID());
            if (cleared) {
                for (int i = 0; i < p.getInventory().getContainerSize(); i++) {
                    ItemStack stack = p.getInventory().getItem(i);
                    if (stack.getItem() instanceof PortalGunItem) PortalNetwork.markGunReset(w, stack);
                }
                PortalAudio.play(w, p.getEyePosition(), PortalAudio.Cue.GUN_CLOSE, 0.8F);
            }
            return;
        }
        // A dropped portal gun is reset with its owner's UUID, if any, and left in the world.
        if (e instanceof ItemEntity item && item.getItem().getItem() instanceof PortalGunItem) {
            if (reset(w, item.getItem(), item.getOwner() == null ? null : item.getOwner().getUUID()))
                PortalAudio.play(w, position, PortalAudio.Cue.GUN_CLOSE, 0.8F);
            return;
        }
        // Without meaningful movement, as in tick, the entity's own motion is used.
        Vec3 velocity = movement.lengthSqr() > 1.0E-12 ? movement : e.getDeltaMovement();
        dissolve(e, position, velocity);
    }

    public static void dissolve(Entity e, Vec3 position, Vec3 velocity) {
        dissolve(e, position, velocity, false);
    }

    public static void recall(Entity e) {
        dissolve(e, e.position(), e.getDeltaMovement(), true);
    }

    private static void dissolve(Entity e, Vec3 position, Vec3 velocity, boolean recall) {
        if (!(e.level() instanceof ServerLevel w) || e.isRemoved() || e instanceof Player) return;
        if (!recall && e instanceof TurretEntity turret && turret.different()) return;
        PortalAudio.play(w, position, PortalAudio.Cue.EMANCIPATE, 0.8F);
        // Caps speed at 64 so the DissolveMotion check, which rejects squared lengths above 4096,
        // is not tripped by speed.
        if (velocity.lengthSqr() > 4096.0) velocity = velocity.normalize().scale(64.0);
        DissolveMotion event = new DissolveMotion(e.getId(), position, velocity);
        // Candidates are players within 192 blocks; 36864 is 192 squared.
        for (ServerPlayer p : PortalChunkTracking.watchers(
            w, e.chunkPosition(), w.players().stream().filter(viewer -> viewer.distanceToSqr(e) < 36864.0).toList())) {
            State s = state(w);
            Delivery delivery = s.sent.get(p.getUUID());
            // Each packet repeats the fields last sent to that player, or none, so a client
            // replacing its fields from it keeps that set.
            Platform.sendFizzlers(p, new FizzlerPacket(w.dimension().identifier(),
                delivery == null ? List.of() : delivery.fields, List.of(event)));
        }
        if (e instanceof PhysicalCubeEntity cube) cube.release();
        PortalCarry.forget(e);
        e.discard();
    }

    /**
     * Clears portals on the gun's channel in every level and marks the gun reset; returns false
     * for non-gun stacks, a missing channel or nothing cleared.
     */
    public static boolean reset(ServerLevel world, ItemStack stack, UUID owner) {
        if (!(stack.getItem() instanceof PortalGunItem gun)) return false;
        UUID channel = gun.channel(stack, owner);
        CompoundTag data = GameVersion.itemData(stack);
        // Non-temporal guns outside dual mode use the recorded last owner's single channel when
        // one is stored.
        if (!gun.temporal() && gun.mode(stack) != PortalGunItem.Mode.DUAL
            && data.read("PortalLastOwner", UUIDUtil.CODEC).isPresent())
            channel = PortalGunItem.singleChannel(data.read("PortalLastOwner", UUIDUtil.CODEC).orElseThrow());
        // The time channel is taken from the stored channel, before the online owner's position
        // may change it.
        UUID temporalChannel = gun.temporal() && channel != null
            ? TemporalPortals.time(channel) : null;
        ServerPlayer actor = owner == null ? null : world.getServer().getPlayerList().getPlayer(owner);
        if (actor != null)
            channel = TemporalPortals.channel(world, gun, channel, actor.position());
        if (channel == null) return false;
        boolean cleared = false;
        for (ServerLevel w : world.getServer().getAllLevels()) {
            cleared |= PortalNetwork.clearChannel(w, channel);
            if (temporalChannel != null) cleared |= PortalNetwork.clearChannel(w, temporalChannel);
        }
        if (cleared) PortalNetwork.markGunReset(world, stack);
        return cleared;
    }

    private FizzlerNetwork() {}
}
