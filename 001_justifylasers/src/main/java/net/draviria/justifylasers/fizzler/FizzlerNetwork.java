/*
 * Keeps one State per level, holding registered fizzler emitters, the field spans built from them,
 * a chunk index of those spans, and what each player was last sent. On each server tick, spans are
 * rebuilt by stepping every active controller's beam forward until a collision or an unloaded
 * block. Each field is applied to the entities inside it, and a player is sent the fields they can
 * see only when that set changes. touch applies the fields an entity crosses during a move,
 * nearest first. Clients fill their State through receive and query it with fields and
 * rayDistance.
 */
package net.draviria.justifylasers.fizzler;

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

import net.draviria.justifylasers.block.entity.FizzlerBlockEntity;
import net.draviria.justifylasers.entity.GelBlobEntity;
import net.draviria.justifylasers.entity.PhysicalCubeEntity;
import net.draviria.justifylasers.entity.TurretEntity;
import net.draviria.justifylasers.item.PortalGunItem;
import net.draviria.justifylasers.network.FizzlerPacket;
import net.draviria.justifylasers.platform.GameVersion;
import net.draviria.justifylasers.platform.Platform;
import net.draviria.justifylasers.portal.PortalAudio;
import net.draviria.justifylasers.portal.PortalCarry;
import net.draviria.justifylasers.portal.PortalChunkTracking;
import net.draviria.justifylasers.portal.PortalNetwork;
import net.draviria.justifylasers.portal.TemporalPortals;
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
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

public final class FizzlerNetwork {
    /**
     * Weak keys let a level's State go once the level is unreachable. The synchronized wrapper
     * guards only the map, not the sets and maps inside each State.
     */
    private static final Map<Level, State> WORLDS = Collections.synchronizedMap(new WeakHashMap<>());

    private static final class State {
        /**
         * Emitter positions are filled only on the server, because register ignores client levels.
         */
        final Set<BlockPos> emitters = new HashSet<>();
        final Map<UUID, Delivery> sent = new HashMap<>();
        /**
         * Maps a packed chunk key to the spans whose bounds, grown by 4 blocks, reach that chunk.
         * This lets touch check only spans near the entity.
         */
        final Map<Long, List<FizzlerSpan>> buckets = new HashMap<>();
        List<FizzlerSpan> fields = List.of();
        void replace(List<FizzlerSpan> next) {
            // tick calls this every time, so unchanged lists skip the bucket rebuild.
            if (fields.equals(next)) return;
            fields = List.copyOf(next); buckets.clear();
            for (FizzlerSpan span : fields) {
                // A span from x=30 to x=34 grows to 26..38 and is filed under chunk columns 1 and
                // 2 (26>>4 and 38>>4).
                AABB bounds = span.bounds().inflate(4);
                for (int x = Mth.floor(bounds.minX) >> 4; x <= Mth.floor(bounds.maxX) >> 4; x++)
                    for (int z = Mth.floor(bounds.minZ) >> 4; z <= Mth.floor(bounds.maxZ) >> 4; z++)
                        buckets.computeIfAbsent(ChunkPos.pack(x, z), ignored -> new ArrayList<>()).add(span);
            }
        }
    }
    /**
     * The player is held weakly, and the identity check in tick makes a new player object with the
     * same UUID get a fresh send.
     */
    private record Delivery(WeakReference<ServerPlayer> player, List<FizzlerSpan> fields) {}
    private record Contact(FizzlerSpan field, double fraction) {}
    private static State state(Level level) { return WORLDS.computeIfAbsent(level, ignored -> new State()); }

    public static void register(Level level, BlockPos pos) {
        if (!level.isClientSide()) state(level).emitters.add(pos.immutable());
    }

    public static void unregister(Level level, BlockPos pos) {
        if (level.isClientSide()) return;
        State state = WORLDS.get(level);
        // The removed emitter's spans are dropped at once, without waiting for the next tick to
        // rebuild.
        if (state != null) { state.emitters.remove(pos); state.replace(state.fields.stream().filter(span -> !span.source().equals(pos)).toList()); }
    }

    public static List<FizzlerSpan> fields(Level level) {
        State state = WORLDS.get(level);
        return state == null ? List.of() : state.fields;
    }

    public static void receive(Level level, FizzlerPacket packet) {
        // Packets are taken only on the client, and only when their dimension matches this level.
        if (level == null || !level.isClientSide() || !level.dimension().identifier().equals(packet.dimension())) return;
        state(level).replace(packet.fields());
    }

    /** Distance along the line to the nearest fizzler field it crosses, or infinity. */
    public static double rayDistance(Level level, Vec3 from, Vec3 to) {
        double hit = Double.POSITIVE_INFINITY;
        for (FizzlerSpan span : fields(level)) hit = Math.min(hit, span.rayDistance(from, to));
        return hit;
    }

    public static void tick(ServerLevel level) {
        State state = WORLDS.get(level);
        if (state == null) return;
        ArrayList<FizzlerSpan> next = new ArrayList<>();
        // Emitters are visited in packed-position order, so the rebuilt list has a stable order
        // and replace's equality check can skip work.
        state.emitters.stream().sorted(Comparator.comparingLong(BlockPos::asLong)).forEach(pos -> {
            if (!level.hasChunkAt(pos)) return;
            BlockEntity blockEntity = level.getBlockEntity(pos);
            // Only a group's controller builds a span, so each group gives at most one.
            if (!(blockEntity instanceof FizzlerBlockEntity emitter) || emitter.isRemoved() || emitter.controller() != emitter) return;
            FizzlerSettings settings = emitter.settings(); FizzlerSignals signals = emitter.signals(); if (!settings.active(signals)) return;
            List<FizzlerBlockEntity> group = emitter.group();
            Vec3 axis = Vec3.atLowerCornerOf(emitter.facing().getUnitVec3i());
            Vec3 across = Vec3.atLowerCornerOf(emitter.across().getUnitVec3i());
            // Each group member gets its own line, one block apart along across. Each line starts
            // 0.205 behind its block's centre along facing.
            Vec3 start = Vec3.atCenterOf(pos).subtract(across.scale(0.5)).subtract(axis.scale(0.205));
            // Combined with the 0.205 back-shift, the line ends 0.5 beyond the centre of the block
            // settings.length() steps ahead. That is the far face of the last probed block.
            double length = settings.length() + 0.705;
            for (int index = 0; index < group.size(); index++) {
                Vec3 origin = start.add(across.scale(index + 0.5)), end = origin.add(axis.scale(length));
                BlockPos probe = BlockPos.containing(origin).relative(emitter.facing());
                for (int step = 0; step <= settings.length(); step++, probe = probe.relative(emitter.facing())) {
                    // This is the distance from the line start to the near face of the probe. For
                    // step 0 it is 1.205 − 0.5 = 0.705.
                    double entry = Vec3.atCenterOf(probe).subtract(origin).dot(axis) - 0.5;
                    // An unloaded, out-of-border or out-of-height block cuts the beam at its near
                    // face. length is shared by all lines, so the shortest line sets the whole
                    // span.
                    if (!level.hasChunkAt(probe) || !level.getWorldBorder().isWithinBounds(probe) || level.isOutsideBuildHeight(probe)) { length = Math.min(length, Math.max(0, entry)); break; }
                    // The line is clipped against the block's collision shape. The first block it
                    // hits ends that line.
                    BlockHitResult hit = level.getBlockState(probe).getCollisionShape(level, probe, CollisionContext.empty()).clip(origin, end, probe);
                    if (hit != null) { length = Math.min(length, origin.distanceTo(hit.getLocation())); break; }
                }
            }
            // Beams blocked to almost nothing (0.01 or less) produce no span.
            if (length > 0.01) next.add(new FizzlerSpan(pos, start, emitter.facing(), emitter.across(), group.size(), length, settings.lethal(signals)));
        });
        state.replace(next);
        for (FizzlerSpan field : state.fields)
            for (Entity entity : level.getEntities((Entity) null, field.bounds(), entity -> !entity.isRemoved())) apply(level, entity, field, Vec3.ZERO, 0);
        HashSet<UUID> watchers = new HashSet<>();
        for (ServerPlayer player : level.players()) {
            watchers.add(player.getUUID());
            // Fields are sent only if they intersect the player's view areas, built from the eye
            // position and the bounding box grown by 128. Each packet carries at most 4096 spans.
            List<AABB> view = PortalChunkTracking.viewAreas(level, player.getEyePosition(), player.getBoundingBox().inflate(128));
            List<FizzlerSpan> visible = state.fields.stream().filter(span -> view.stream().anyMatch(span.bounds()::intersects)).limit(4096).toList();
            Delivery old = state.sent.get(player.getUUID());
            // A player is skipped when the same player object already has exactly this list.
            if (old != null && old.player.get() == player && visible.equals(old.fields)) continue;
            Platform.sendFizzlers(player, new FizzlerPacket(level.dimension().identifier(), visible, List.of()));
            state.sent.put(player.getUUID(), new Delivery(new WeakReference<>(player), visible));
        }
        // Records are dropped for players who are no longer in this level.
        state.sent.keySet().retainAll(watchers);
    }

    /**
     * Returns true when the entity ends up removed, or is a player who died. On a client level, or
     * for an already removed entity, it just reports whether the entity is removed.
     */
    public static boolean touch(Entity entity, Vec3 movement) {
        if (!(entity.level() instanceof ServerLevel level) || entity.isRemoved()) return entity.isRemoved();
        State state = WORLDS.get(level);
        if (state == null) return false;
        // Candidates come from the bucket of the chunk the entity stands in.
        List<FizzlerSpan> candidates = state.buckets.getOrDefault(ChunkPos.pack(entity.getBlockX() >> 4, entity.getBlockZ() >> 4), List.of());
        if (movement.lengthSqr() > 16.0) candidates = state.fields; // Long moves can reach fields outside the current chunk's bucket.
        List<Contact> contacts = null;
        for (FizzlerSpan field : candidates) {
            // A finite fraction means the move touches the field, at that fraction of the
            // movement.
            double fraction = field.contactFraction(entity.getBoundingBox(), movement);
            if (Double.isFinite(fraction)) {
                if (contacts == null) contacts = new ArrayList<>();
                contacts.add(new Contact(field, fraction));
            }
        }
        if (contacts != null) {
            // Contacts are applied nearest first, and applying stops once the entity is removed or
            // killed.
            contacts.sort(Comparator.comparingDouble(Contact::fraction));
            for (Contact contact : contacts) {
                apply(level, entity, contact.field(), movement, contact.fraction());
                if (entity.isRemoved() || entity instanceof Player player && !player.isAlive()) return true;
            }
        }
        return false;
    }

    private static void apply(ServerLevel level, Entity entity, FizzlerSpan span, Vec3 movement, double fraction) {
        if (entity.isRemoved()) return;
        // A non-lethal field removes gel blobs outright, with no dissolve effect.
        if (!span.lethal() && entity instanceof GelBlobEntity) { entity.discard(); return; }
        // Lethal fields affect only players. Every other entity passes through untouched.
        if (span.lethal()) {
            if (entity instanceof Player player && player.isAlive()) {
                // Creative and spectator players are spared, judged by their game mode on the
                // server or by spectator and instabuild flags otherwise.
                boolean allowed = player instanceof ServerPlayer server
                        ? server.gameMode.getGameModeForPlayer() == GameType.CREATIVE || server.gameMode.getGameModeForPlayer() == GameType.SPECTATOR
                        : player.isSpectator() || player.getAbilities().instabuild;
                if (!allowed) { player.setHealth(0); player.die(player.damageSources().fellOutOfWorld()); }
            }
            return;
        }
        // This is where the entity meets the field, partway along its move.
        Vec3 position = entity.position().add(movement.scale(fraction));
        if (entity instanceof Player player) {
            boolean reset = false;
            // The |= keeps looping over every slot after the first success, so each gun's channel
            // is cleared.
            for (int index = 0; index < player.getInventory().getContainerSize(); index++) reset |= reset(level, player.getInventory().getItem(index), player.getUUID());
            if (reset) {
                for (int index = 0; index < player.getInventory().getContainerSize(); index++) {
                    ItemStack stack = player.getInventory().getItem(index);
                    // When anything was cleared, every portal gun in the inventory is marked
                    // reset, not only the ones that had portals.
                    if (stack.getItem() instanceof PortalGunItem) PortalNetwork.markGunReset(level, stack);
                }
                PortalAudio.play(level, player.getEyePosition(), PortalAudio.Cue.GUN_CLOSE, 0.8F);
            }
        } else if (entity instanceof ItemEntity item && item.getItem().getItem() instanceof PortalGunItem)
            { if (reset(level, item.getItem(), item.getOwner() == null ? null : item.getOwner().getUUID())) PortalAudio.play(level, position, PortalAudio.Cue.GUN_CLOSE, 0.8F); }
        else { Vec3 velocity = movement.lengthSqr() > 1e-12 ? movement : entity.getDeltaMovement(); dissolve(entity, position, velocity); }
    }

    /** Removes the entity and sends the dissolve effect to nearby watchers. */
    public static void dissolve(Entity entity, Vec3 position, Vec3 velocity) { dissolve(entity, position, velocity, false); }

    /** Dissolves the entity in place, including turrets that a field would spare. */
    public static void recall(Entity entity) { dissolve(entity, entity.position(), entity.getDeltaMovement(), true); }

    private static void dissolve(Entity entity, Vec3 position, Vec3 velocity, boolean recall) {
        if (!(entity.level() instanceof ServerLevel level) || entity.isRemoved() || entity instanceof Player) return;
        // Turrets reporting different() are spared by fields, but recall still dissolves them.
        if (!recall && entity instanceof TurretEntity turret && turret.different()) return;
        PortalAudio.play(level, position, PortalAudio.Cue.EMANCIPATE, 0.8F);
        // The speed is capped at 64 blocks per tick, so DissolveMotion's limit of 4096 squared
        // speed is never exceeded.
        if (velocity.lengthSqr() > 4096.0) velocity = velocity.normalize().scale(64.0);
        DissolveMotion event = new DissolveMotion(entity.getId(), position, velocity);
        // The event goes to players within 192 blocks who are watching the entity's chunk.
        for (ServerPlayer watcher : PortalChunkTracking.watchers(level, entity.chunkPosition(), level.players().stream().filter(player -> player.distanceToSqr(entity) < 192.0 * 192.0).toList())) {
            State state = state(level); Delivery retained = state.sent.get(watcher.getUUID());
            // receive replaces the client's field list with the packet's fields. Resending the
            // fields last delivered keeps that list intact, while a watcher with no record gets an
            // empty one.
            Platform.sendFizzlers(watcher, new FizzlerPacket(level.dimension().identifier(), retained == null ? List.of() : retained.fields, List.of(event)));
        }
        // A physical cube is released and the entity is dropped from carry tracking before it is
        // discarded.
        if (entity instanceof PhysicalCubeEntity cube) cube.release();
        PortalCarry.forget(entity); entity.discard();
    }

    /** Clears the portals of the gun's channel in every level; returns whether any were removed. */
    public static boolean reset(ServerLevel level, ItemStack stack, UUID holder) {
        if (!(stack.getItem() instanceof PortalGunItem gun)) return false;
        UUID channel = gun.channel(stack, holder);
        CompoundTag data = GameVersion.itemData(stack);
        // A non-temporal gun that is not in DUAL mode and has a stored last owner uses that
        // owner's single channel instead.
        if (!gun.temporal() && gun.mode(stack) != PortalGunItem.Mode.DUAL && data.read("PortalLastOwner", UUIDUtil.CODEC).isPresent())
            channel = PortalGunItem.singleChannel(data.read("PortalLastOwner", UUIDUtil.CODEC).orElseThrow());
        // The time channel is taken from the channel as it stands here, before an online holder
        // can remap it below.
        UUID time = gun.temporal() && channel != null ? TemporalPortals.time(channel) : null;
        ServerPlayer player = holder == null ? null : level.getServer().getPlayerList().getPlayer(holder);
        // An online holder's position can swap the channel through TemporalPortals.
        if (player != null) channel = TemporalPortals.channel(level, gun, channel, player.position());
        if (channel == null) return false;
        boolean cleared = false;
        // Both channels are cleared in every level on the server, not just the one passed in.
        for (ServerLevel dimension : level.getServer().getAllLevels()) {
            cleared |= PortalNetwork.clearChannel(dimension, channel);
            if (time != null) cleared |= PortalNetwork.clearChannel(dimension, time);
        }
        // The gun is marked reset only when some portal was actually removed.
        if (cleared) PortalNetwork.markGunReset(level, stack); return cleared;
    }

    private FizzlerNetwork() {}
}
