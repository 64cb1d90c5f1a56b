/*
 * Adds a time-gun variant to the portal network, active only in an overworld whose chamber
 * manifest defines a timeline. Firing a temporal gun stores a pair on a "time" channel derived
 * from the gun's channel, with one frame where the player aimed and a twin shifted by the timeline
 * offset. Guns registered in the shared temporal data also have their era-0 portals mirrored onto
 * a "future" channel each time changed is called with their pair. Helpers check placement against
 * every stored frame, and the cap of 256 pairs limits creation of new pairs.
 */
package net.draviria.justifylasers.loader.neoforge.portal;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.WeakHashMap;

import net.draviria.justifylasers.loader.neoforge.chambers.ChamberRuntime;
import net.draviria.justifylasers.loader.neoforge.chambers.ChamberTimeline;
import net.draviria.justifylasers.loader.neoforge.config.PortalConfig;
import net.draviria.justifylasers.loader.neoforge.fizzler.FizzlerNetwork;
import net.draviria.justifylasers.loader.neoforge.item.PortalGunItem;
import net.draviria.justifylasers.loader.neoforge.platform.GameVersion;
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
     * Last successful fire tick per player, held weakly so entries go once a player object is no
     * longer referenced.
     */
    private static final Map<Player, Long> SHOTS = new WeakHashMap<>();

    public static ChamberTimeline timeline(Level level) {
        // Any other level, or a missing state or manifest, gives null, and every caller treats
        // null as the feature being off.
        if (level instanceof ServerLevel levelServer && levelServer.dimension() == Level.OVERWORLD) {
            ChamberRuntime.State state = ChamberRuntime.state(levelServer.getServer());
            return state != null && state.manifest != null ? state.manifest.settings().timeline() : null;
        }
        return null;
    }

    public static UUID future(UUID channel) {
        return derived(channel, "future");
    }

    public static UUID time(UUID channel) {
        return derived(channel, "time");
    }

    /**
     * A name-based UUID is deterministic, so the same channel and phase always yield the same ID,
     * and "future" and "time" give different IDs for one channel.
     */
    public static UUID derived(UUID channel, String phase) {
        return UUID.nameUUIDFromBytes(("justify:temporal:" + phase + ':' + channel).getBytes(StandardCharsets.UTF_8));
    }

    public static UUID channel(ServerLevel level, PortalGunItem gun, UUID channel, Vec3 center) {
        ChamberTimeline timeline = timeline(level);
        // A null channel, or no timeline, or a center outside era 1 leaves the channel unchanged.
        return channel != null && timeline != null && timeline.era(center) == 1 ? future(channel) : channel;
    }

    public static void register(ServerLevel level, UUID parent, UUID owner) {
        TemporalData temporal = PortalNetwork.temporal(level);
        // Each parent is registered once, and at most 64 guns are kept; a new entry marks temporal
        // data dirty and mirrors any existing pair at once.
        if (parent != null && !temporal.guns.containsKey(parent) && temporal.guns.size() < 64) {
            temporal.guns.put(parent, owner);
            PortalNetwork.temporalDirty(level);
            PortalPair current = PortalNetwork.pair(level, parent);
            if (current != null) {
                // A null previous makes changed treat every side as changed.
                changed(level, null, current);
            }
        }
    }

    public static void activate(ServerLevel level) {
        ChamberTimeline timeline = timeline(level);
        if (timeline == null) {
            return;
        }
        // Iterates a snapshot, since register can store pairs through changed while the loop runs.
        for (PortalPair pair : List.copyOf(PortalNetwork.pairs(level))) {
            // TIME-palette pairs come from fire and are skipped; other pairs register when either
            // frame lies in era 0.
            if (pair.palette() != PortalPalette.TIME && (pair.blue() != null && timeline.era(pair.blue().center()) == 0 || pair.orange() != null && timeline.era(pair.orange().center()) == 0)) {
                register(level, pair.channel(), pair.owner());
            }
        }
    }

    // Mirrors the past-era portals of a registered gun onto its future channel.
    public static void changed(ServerLevel level, PortalPair previous, PortalPair next) {
        ChamberTimeline timeline = timeline(level);
        if (timeline == null) {
            return;
        }
        // Needs at least one of previous and next; the parent comes from whichever pair still
        // exists.
        UUID parent = next == null ? previous.channel() : next.channel();
        if (!PortalNetwork.temporal(level).guns.containsKey(parent)) {
            return;
        }
        // Removing the source pair removes its whole mirror channel.
        if (next == null) {
            PortalNetwork.clearChannel(level, future(parent));
            return;
        }
        PortalPair current = PortalNetwork.pair(level, future(parent));
        // At 256 pairs no new mirror is created, though an existing mirror is still updated.
        if (current == null && PortalNetwork.pairs(level).size() >= 256) {
            return;
        }
        PortalPair pair = current == null
            ? new PortalPair(future(parent), next.owner(), next.palette(), null, null, -1, -1, next.firstColor(), next.secondColor())
            : current;
        // Handles blue (false), then orange (true).
        for (boolean orange : new boolean[]{false, true}) {
            PortalFrame oldFrame = previous == null ? null : orange ? previous.orange() : previous.blue();
            PortalFrame frame = orange ? next.orange() : next.blue();
            long opened = orange ? next.orangeOpened() : next.blueOpened();
            long oldOpened = previous == null ? -1 : orange ? previous.orangeOpened() : previous.blueOpened();
            int color = orange ? next.secondColor() : next.firstColor();
            int oldColor = previous == null ? -1 : orange ? previous.secondColor() : previous.firstColor();
            // A side is skipped only when frame, open tick and color all match; with no previous
            // pair the old values are null, -1 and -1.
            if (Objects.equals(oldFrame, frame) && opened == oldOpened && color == oldColor) {
                continue;
            }
            PortalFrame projected = null;
            // A frame outside era 0 leaves projected null, which empties that side of the mirror.
            if (frame != null && timeline.era(frame.center()) == 0) {
                projected = frame.translated(timeline.offset());
                // Chunks under the shifted frame are loaded first so the availability check sees
                // real blocks.
                load(level, projected);
                if (!available(level, projected, future(parent), orange, null)) {
                    projected = null;
                }
            }
            // Copies owner and palette from next and replaces only this side's color before with
            // sets the side's frame at the current tick.
            pair = new PortalPair(pair.channel(), next.owner(), next.palette(), pair.blue(), pair.orange(), pair.blueOpened(), pair.orangeOpened(), orange ? pair.firstColor() : color, orange ? color : pair.secondColor());
            pair = pair.with(orange, projected, level.getGameTime());
        }
        // An empty mirror is cleared rather than stored.
        if (pair.blue() == null && pair.orange() == null) {
            PortalNetwork.clearChannel(level, pair.channel());
        } else {
            PortalNetwork.put(level, pair);
        }
    }

    private static void load(ServerLevel level, PortalFrame frame) {
        for (BlockPos support : PortalPlacement.support(frame)) {
            level.getChunk(support);
        }
    }

    public static boolean available(ServerLevel level, PortalFrame candidate, UUID channel, boolean orange, Player player) {
        // Besides network validity, the candidate's bounds grown by 0.03 must not touch any stored
        // frame's grown bounds, except the same side of the same channel, which the new frame
        // replaces.
        if (!PortalNetwork.valid(level, candidate, player)) {
            return false;
        }
        for (PortalPair pair : PortalNetwork.pairs(level)) {
            for (boolean oldOrange : new boolean[]{false, true}) {
                if (pair.channel().equals(channel) && oldOrange == orange) {
                    continue;
                }
                PortalFrame old = oldOrange ? pair.orange() : pair.blue();
                if (old != null && old.bounds(0.03).intersects(candidate.bounds(0.03))) {
                    return false;
                }
            }
        }
        return true;
    }

    public static void fire(Player player, InteractionHand hand, boolean altFire) {
        // Acts only on the server for a living, non-spectating player with no container open who
        // holds a temporal portal gun in that hand.
        if (!(player.level() instanceof ServerLevel level) || !player.isAlive() || player.isSpectator() || player.containerMenu != player.inventoryMenu || !(player.getItemInHand(hand).getItem() instanceof PortalGunItem gun) || !gun.temporal()) {
            return;
        }
        ChamberTimeline timeline = timeline(level);
        if (timeline == null) {
            player.sendOverlayMessage(Component.translatable("jtc.time.unavailable"));
            return;
        }
        long now = level.getGameTime();
        // The default lets a first shot through; with a shot at tick 100, tick 105 is rejected (5
        // < 6) and 106 is accepted.
        long last = SHOTS.getOrDefault(player, now - 6);
        if (now - last < 6) {
            return;
        }
        // Recorded before the checks below, so a shot that fails still uses the cooldown.
        SHOTS.put(player, now);
        ItemStack stack = player.getItemInHand(hand);
        CompoundTag tag = GameVersion.itemData(stack);
        // A gun gets a random channel on first use, written back to the stack.
        if (tag.read("PortalChannel", UUIDUtil.CODEC).isEmpty()) {
            tag.store("PortalChannel", UUIDUtil.CODEC, UUID.randomUUID());
            GameVersion.setItemData(stack, tag);
        }
        UUID parent = tag.read("PortalChannel", UUIDUtil.CODEC).orElseThrow();
        UUID channel = time(parent);
        // The parent is registered even for alt fire, which only clears the time pair.
        register(level, parent, player.getUUID());
        if (altFire) {
            PortalNetwork.clearChannel(level, channel);
            return;
        }
        if (timeline.era(player.position()) < 0) {
            invalid(level, player);
            return;
        }
        Vec3 eye = player.getEyePosition();
        Vec3 end = eye.add(player.getViewVector(1).scale(128));
        BlockHitResult hit = level.clip(new ClipContext(eye, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        // A fizzler crossing the ray at or before the block hit makes the shot invalid.
        if (hit.getType() != HitResult.Type.BLOCK || FizzlerNetwork.rayDistance(level, eye, end) <= eye.distanceTo(hit.getLocation())) {
            invalid(level, player);
            return;
        }
        // From era 1 the twin goes back by the offset; otherwise it goes forward.
        boolean fuse = timeline.era(player.position()) == 1;
        Vec3 shift = timeline.offset().scale(fuse ? -1 : 1);
        // Frames of this gun's own time channel are left out, so refiring can reuse their spot.
        List<PortalFrame> neighbors = new ArrayList<>();
        for (PortalPair pair : PortalNetwork.pairs(level)) {
            if (pair.channel().equals(channel)) {
                continue;
            }
            if (pair.blue() != null) {
                neighbors.add(pair.blue());
            }
            if (pair.orange() != null) {
                neighbors.add(pair.orange());
            }
        }
        PortalFrame blue = PortalPlacement.resolve(
            hit,
            player.getDirection(),
            PortalConfig.get(level).gridportals,
            neighbors,
            candidate -> {
                // The candidate is checked as the fuse side and its twin as the other side,
                // matching where put stores them below.
                if (!timeline.contains(candidate.center(), fuse)) {
                    return false;
                }
                PortalFrame twin = candidate.translated(shift);
                load(level, twin);
                return available(level, candidate, channel, fuse, player) && available(level, twin, channel, !fuse, player);
            },
            2,
            3
        );
        // At 256 pairs only a channel that already has a pair may be replaced.
        if (blue == null || PortalNetwork.pair(level, channel) == null && PortalNetwork.pairs(level).size() >= 256) {
            invalid(level, player);
            return;
        }
        blue = blue.rectangle();
        PortalFrame orange = blue.translated(shift);
        // The blue slot holds the unshifted-direction frame: with offset z+100, an era-1 shot at
        // z=150 stores blue at z=50 and orange at z=150. Both sides share one color and open tick.
        PortalNetwork.put(level, new PortalPair(channel, player.getUUID(), PortalPalette.TIME, fuse ? orange : blue, fuse ? blue : orange, now, now, 0x65FF56, 0x65FF56));
        tag.putBoolean("PortalTime", true);
        tag.putLong("PortalFiredAt", now);
        tag.putBoolean("PortalHasFired", true);
        GameVersion.setItemData(stack, tag);
        PortalAudio.play(level, player.getEyePosition(), PortalAudio.Cue.FIRE_BLUE, 0.85f);
        PortalAudio.play(level, blue.center(), PortalAudio.Cue.OPEN_BLUE, 0.80f);
    }

    private static void invalid(ServerLevel level, Player player) {
        PortalAudio.play(level, player.getEyePosition(), PortalAudio.Cue.GUN_INVALID, 0.65f);
        player.sendOverlayMessage(Component.translatable("jtc.time.surface"));
    }

    private TemporalPortals() {
    }
}
