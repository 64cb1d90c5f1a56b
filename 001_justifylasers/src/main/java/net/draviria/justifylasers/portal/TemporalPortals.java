/*
 * Ties portals in two eras of a chamber timeline that only the server overworld has, so nothing
 * happens without it. Guns recorded in the temporal data get their normal pair mirrored onto a
 * derived future channel, with each frame in era 0 moved by the timeline offset. Temporal guns
 * instead fire one shot that places a frame in the shooter's era and its shifted twin, stored as
 * one TIME pair on a derived time channel. Both paths reject frames that overlap others and
 * respect fixed caps on pairs and registered guns.
 */
package net.draviria.justifylasers.portal;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.WeakHashMap;

import net.draviria.justifylasers.chambers.ChamberRuntime;
import net.draviria.justifylasers.chambers.ChamberTimeline;
import net.draviria.justifylasers.config.PortalConfig;
import net.draviria.justifylasers.fizzler.FizzlerNetwork;
import net.draviria.justifylasers.item.PortalGunItem;
import net.draviria.justifylasers.platform.GameVersion;
import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class TemporalPortals {

    /**
     * Last fire tick per player, for the shot cooldown in fire; weak keys let entries go once a
     * player object is no longer referenced elsewhere.
     */
    private static final Map<Player, Long> SHOTS = new WeakHashMap<>();
    /**
     * Caps on the total pair count before a new mirrored or time pair is added, and on how many
     * guns the temporal data may register.
     */
    private static final int PAIR_LIMIT = 256;
    private static final int GUN_LIMIT = 64;

    /**
     * Returns null off the server, outside the overworld, or when no chamber runtime state or
     * manifest exists; callers treat null as temporal portals being unavailable.
     */
    public static ChamberTimeline timeline(Level world) {
        if (!(world instanceof ServerLevel level) || level.dimension() != Level.OVERWORLD) return null;
        ChamberRuntime.State state = ChamberRuntime.state(level.getServer());
        return state == null || state.manifest == null ? null : state.manifest.settings().timeline();
    }

    public static UUID future(UUID base) { return derived(base, "future"); }
    public static UUID time(UUID base) { return derived(base, "time"); }

    /**
     * Name-based UUIDs are deterministic, so a given base and namespace always yield the same
     * channel without storing the mapping, and the two namespaces keep future and time channels
     * apart.
     */
    public static UUID derived(UUID base, String namespace) {
        return UUID.nameUUIDFromBytes(("justify:temporal:" + namespace + ':' + base)
                .getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Only a position in era 1 switches to the future channel; a null base or a missing timeline
     * leaves the base channel as is.
     */
    public static UUID channel(ServerLevel world, PortalGunItem gun, UUID base, Vec3 position) {
        ChamberTimeline timeline = timeline(world);
        return base != null && timeline != null && timeline.era(position) == 1 ? future(base) : base;
    }

    /**
     * Registration is first-come: an already known base keeps its original owner. A pair that
     * already exists on the base is mirrored at once, as if it had just appeared.
     */
    public static void register(ServerLevel world, UUID base, UUID owner) {
        TemporalData data = PortalNetwork.temporal(world);
        if (base == null || data.guns.containsKey(base) || data.guns.size() >= GUN_LIMIT) return;
        data.guns.put(base, owner);
        PortalNetwork.temporalDirty(world);
        PortalPair current = PortalNetwork.pair(world, base);
        if (current != null) changed(world, null, current);
    }

    /**
     * Registers the channel of every non-TIME pair with at least one frame in era 0, so mirroring
     * starts for portals placed before the timeline existed.
     */
    public static void activate(ServerLevel world) {
        ChamberTimeline timeline = timeline(world);
        if (timeline == null) return;
        for (PortalPair pair : List.copyOf(PortalNetwork.pairs(world))) {
            if (pair.palette() == PortalPalette.TIME) continue;
            if ((pair.blue() != null && timeline.era(pair.blue().center()) == 0)
                    || (pair.orange() != null && timeline.era(pair.orange().center()) == 0)) {
                register(world, pair.channel(), pair.owner());
            }
        }
    }

    /**
     * Mirrors a base-channel pair change onto future(base); after is null when the base pair was
     * removed, and then the whole mirror is cleared.
     */
    public static void changed(ServerLevel world, PortalPair before, PortalPair after) {
        ChamberTimeline timeline = timeline(world);
        if (timeline == null) return;
        UUID base = after == null ? before.channel() : after.channel();
        if (!PortalNetwork.temporal(world).guns.containsKey(base)) return;
        if (after == null) {
            PortalNetwork.clearChannel(world, future(base));
            return;
        }
        PortalPair target = PortalNetwork.pair(world, future(base));
        if (target == null) {
            // A missing mirror is only created under the pair cap; it starts with no frames, unset
            // open times and the source colors.
            if (PortalNetwork.pairs(world).size() >= PAIR_LIMIT) return;
            target = new PortalPair(future(base), after.owner(), after.palette(),
                    null, null, -1, -1, after.firstColor(), after.secondColor());
        }
        // Handles blue (false) then orange (true); a slot whose frame, open time and color all
        // match the previous pair is left untouched.
        for (boolean orange : new boolean[]{false, true}) {
            PortalFrame prior = before == null ? null : orange ? before.orange() : before.blue();
            PortalFrame active = orange ? after.orange() : after.blue();
            long priorOpen = before == null ? -1L : orange ? before.orangeOpened() : before.blueOpened();
            long openTime = orange ? after.orangeOpened() : after.blueOpened();
            int priorColor = before == null ? -1 : orange ? before.secondColor() : before.firstColor();
            int color = orange ? after.secondColor() : after.firstColor();
            if (Objects.equals(prior, active) && priorOpen == openTime && priorColor == color) continue;
            PortalFrame mapped = null;
            // Only frames in era 0 are mirrored; a frame in another era, a removed frame, or a
            // shifted frame that is not available leaves mapped null, which empties that slot of
            // the mirror.
            if (active != null && timeline.era(active.center()) == 0) {
                PortalFrame candidate = active.translated(timeline.offset());
                // Loads the chunks under the shifted frame so the availability check sees real
                // blocks.
                load(world, candidate);
                if (available(world, candidate, future(base), orange, null)) mapped = candidate;
            }
            // Rebuilds the mirror with this slot's color (first color is blue, second is orange)
            // and passes the slot, the mapped frame and the current game time to with.
            target = new PortalPair(target.channel(), after.owner(), after.palette(), target.blue(),
                    target.orange(), target.blueOpened(), target.orangeOpened(),
                    orange ? target.firstColor() : color, orange ? color : target.secondColor())
                    .with(orange, mapped, world.getGameTime());
        }
        // A mirror with both slots empty is removed rather than stored.
        if (target.blue() == null && target.orange() == null) PortalNetwork.clearChannel(world, target.channel());
        else PortalNetwork.put(world, target);
    }

    private static void load(ServerLevel world, PortalFrame frame) {
        for (BlockPos position : PortalPlacement.support(frame)) world.getChunk(position);
    }

    /**
     * A frame is available when PortalNetwork accepts it and its bounds, grown by 0.03 on every
     * side, overlap no other frame.
     */
    public static boolean available(ServerLevel world, PortalFrame frame, UUID channel,
                                    boolean orange, Player owner) {
        if (!PortalNetwork.valid(world, frame, owner)) return false;
        for (PortalPair pair : PortalNetwork.pairs(world)) {
            for (boolean candidateOrange : new boolean[]{false, true}) {
                // The slot being replaced on the same channel is skipped, so moving a portal is
                // not blocked by its own old position.
                if (pair.channel().equals(channel) && candidateOrange == orange) continue;
                PortalFrame other = candidateOrange ? pair.orange() : pair.blue();
                if (other != null && other.bounds(0.03).intersects(frame.bounds(0.03))) return false;
            }
        }
        return true;
    }

    /**
     * Ignored off the server, for dead or spectating players, while a container other than the
     * inventory is open, or unless the held item is a temporal portal gun.
     */
    public static void fire(Player player, InteractionHand hand, boolean secondary) {
        if (!(player.level() instanceof ServerLevel world) || !player.isAlive() || player.isSpectator()
                || player.containerMenu != player.inventoryMenu) return;
        if (!(player.getItemInHand(hand).getItem() instanceof PortalGunItem gun) || !gun.temporal()) return;
        ChamberTimeline timeline = timeline(world);
        if (timeline == null) {
            player.sendOverlayMessage(Component.translatable("jtc.time.unavailable"));
            return;
        }
        long tick = world.getGameTime();
        // Six-tick cooldown; the default tick - 6 lets a first shot through, for example tick 100
        // gives 100 - 94 = 6, which is not below 6.
        long last = SHOTS.getOrDefault(player, tick - 6L);
        if (tick - last < 6L) return;
        SHOTS.put(player, tick);
        ItemStack stack = player.getItemInHand(hand);
        CompoundTag data = GameVersion.itemData(stack);
        // Gives the stack a random base UUID on first use so each gun keeps its own channels.
        if (data.read("PortalChannel", UUIDUtil.CODEC).isEmpty()) {
            data.store("PortalChannel", UUIDUtil.CODEC, UUID.randomUUID());
            GameVersion.setItemData(stack, data);
        }
        UUID base = data.read("PortalChannel", UUIDUtil.CODEC).orElseThrow();
        UUID channel = time(base);
        register(world, base, player.getUUID());
        if (secondary) {
            // Secondary fire removes the time pair; the gun stays registered.
            PortalNetwork.clearChannel(world, channel);
            return;
        }
        if (timeline.era(player.position()) < 0) {
            invalid(world, player);
            return;
        }
        Vec3 from = player.getEyePosition();
        Vec3 to = from.add(player.getViewVector(1).scale(128.0));
        BlockHitResult hit = world.clip(new ClipContext(from, to,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        // The ray must hit a block within 128 blocks, and any fizzler on the ray must lie beyond
        // the hit point.
        if (hit.getType() != HitResult.Type.BLOCK
                || FizzlerNetwork.rayDistance(world, from, to) <= from.distanceTo(hit.getLocation())) {
            invalid(world, player);
            return;
        }
        boolean inFuture = timeline.era(player.position()) == 1;
        // Delta points toward the other era: the timeline offset from the present, its negation
        // from the future.
        Vec3 delta = timeline.offset().scale(inFuture ? -1.0 : 1.0);
        List<PortalFrame> obstacles = new ArrayList<>();
        for (PortalPair pair : PortalNetwork.pairs(world)) {
            if (pair.channel().equals(channel)) continue;
            if (pair.blue() != null) obstacles.add(pair.blue());
            if (pair.orange() != null) obstacles.add(pair.orange());
        }
        // Other channels' frames are obstacles. A candidate must lie in the shooter's era, and
        // both it and its shifted twin must be available, the twin in the opposite slot.
        PortalFrame source = PortalPlacement.resolve(hit, player.getDirection(),
                PortalConfig.get(world).gridportals, obstacles, frame -> {
                    if (!timeline.contains(frame.center(), inFuture)) return false;
                    PortalFrame paired = frame.translated(delta);
                    load(world, paired);
                    return available(world, frame, channel, inFuture, player)
                            && available(world, paired, channel, !inFuture, player);
                }, 2.0, 3.0);
        // Fails if no frame fits, or if a new time pair would exceed the pair cap; replacing an
        // existing one is allowed at the cap.
        if (source == null || PortalNetwork.pair(world, channel) == null
                && PortalNetwork.pairs(world).size() >= PAIR_LIMIT) {
            invalid(world, player);
            return;
        }
        source = source.rectangle();
        PortalFrame paired = source.translated(delta);
        // Blue always holds the present-era frame and orange the future-era one, whichever era the
        // shot came from; both open at this tick with the same color.
        PortalNetwork.put(world, new PortalPair(channel, player.getUUID(), PortalPalette.TIME,
                inFuture ? paired : source, inFuture ? source : paired, tick, tick,
                6684502, 6684502));
        data.putBoolean("PortalTime", true);
        data.putLong("PortalFiredAt", tick);
        data.putBoolean("PortalHasFired", true);
        GameVersion.setItemData(stack, data);
        PortalAudio.play(world, player.getEyePosition(), PortalAudio.Cue.FIRE_BLUE, 0.85F);
        PortalAudio.play(world, source.center(), PortalAudio.Cue.OPEN_BLUE, 0.8F);
    }

    /**
     * Shared failure feedback: the invalid-gun sound at the eyes and the surface overlay message.
     */
    private static void invalid(ServerLevel world, Player player) {
        PortalAudio.play(world, player.getEyePosition(), PortalAudio.Cue.GUN_INVALID, 0.65F);
        player.sendOverlayMessage(Component.translatable("jtc.time.surface"));
    }

    private TemporalPortals() {}
}
