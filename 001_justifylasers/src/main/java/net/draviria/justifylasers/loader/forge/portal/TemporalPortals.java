/*
 * Links portals across a chamber timeline that exists only in the overworld, where each position
 * falls into an era (0, 1, or negative for outside the timeline). Ordinary portal pairs that have
 * a portal in era 0 are mirrored into a derived future channel, shifted by the timeline offset.
 * The temporal gun instead places one TIME pair with a frame in each era. A channel base must be
 * registered in PortalNetwork's temporal guns map before changed will mirror it, and PortalNetwork
 * holds all pair state. A per-player tick cooldown on firing is kept in SHOTS.
 */
package net.draviria.justifylasers.loader.forge.portal;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.WeakHashMap;

import net.draviria.justifylasers.loader.forge.chambers.ChamberRuntime;
import net.draviria.justifylasers.loader.forge.chambers.ChamberTimeline;
import net.draviria.justifylasers.loader.forge.config.PortalConfig;
import net.draviria.justifylasers.loader.forge.fizzler.FizzlerNetwork;
import net.draviria.justifylasers.loader.forge.item.PortalGunItem;
import net.draviria.justifylasers.loader.forge.platform.GameVersion;
import net.minecraft.core.BlockPos;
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

public final class TemporalPortals
{
    /**
     * Last game tick each player fired the temporal gun; weak keys let entries vanish once a
     * Player object is no longer referenced.
     */
    private static final Map<Player, Long> SHOTS = new WeakHashMap<>();

    private TemporalPortals() {}

    /**
     * Returns null for client levels, other dimensions, or when no chamber manifest is loaded, and
     * every caller below treats null as "no temporal behaviour".
     */
    public static ChamberTimeline timeline(Level world)
    {
        if (!(world instanceof ServerLevel level) || level.dimension() != Level.OVERWORLD) return null;
        var state = ChamberRuntime.state(level.getServer());
        return state != null && state.manifest != null ? state.manifest.settings().timeline() : null;
    }

    public static UUID future(UUID base)
    {
        return derived(base, "future");
    }

    public static UUID time(UUID base)
    {
        return derived(base, "time");
    }

    // Stable name-based UUID derived from the base channel and its purpose.
    public static UUID derived(UUID base, String purpose)
    {
        // The UUID is hashed from the text, so the same base and purpose give the same UUID on
        // every call and the derived channels never need to be stored.
        return UUID.nameUUIDFromBytes(("justify:temporal:" + purpose + ":" + base).getBytes(StandardCharsets.UTF_8));
    }

    public static UUID channel(ServerLevel world, PortalGunItem gun, UUID base, Vec3 position)
    {
        var timeline = timeline(world);
        // Only a shot taken from era 1 is redirected to the future channel; a null base, a missing
        // timeline or any other era keeps the base.
        return base == null || timeline == null || timeline.era(position) != 1 ? base : future(base);
    }

    public static void register(ServerLevel world, UUID base, UUID owner)
    {
        var temporal = PortalNetwork.temporal(world);
        // Duplicates are ignored and the registry is capped at 64 bases.
        if (base == null || temporal.guns.containsKey(base) || temporal.guns.size() >= 64) return;
        temporal.guns.put(base, owner);
        PortalNetwork.temporalDirty(world);
        var current = PortalNetwork.pair(world, base);
        // Passing null as the previous pair makes changed treat every side as new, so an already
        // placed pair is mirrored at once.
        if (current != null) changed(world, null, current);
    }

    public static void activate(ServerLevel world)
    {
        var timeline = timeline(world);
        if (timeline == null) return;
        // Iterates a copy because register can add or clear pairs through changed while the loop
        // runs.
        for (var pair : List.copyOf(PortalNetwork.pairs(world)))
            if (pair.palette() != PortalPalette.TIME && ((pair.blue() != null && timeline.era(pair.blue().center()) == 0)
                || (pair.orange() != null && timeline.era(pair.orange().center()) == 0)))
                register(world, pair.channel(), pair.owner());
    }

    /**
     * Callers must pass at least one non-null pair; the base channel comes from after, or from
     * before when the pair was removed.
     */
    public static void changed(ServerLevel world, PortalPair before, PortalPair after)
    {
        var timeline = timeline(world);
        if (timeline == null) return;
        UUID base = after == null ? before.channel() : after.channel();
        if (!PortalNetwork.temporal(world).guns.containsKey(base)) return;
        if (after == null)
        {
            PortalNetwork.clearChannel(world, future(base));
            return;
        }
        var target = PortalNetwork.pair(world, future(base));
        if (target == null)
        {
            // A new mirror pair is not created once 256 pairs exist.
            if (PortalNetwork.pairs(world).size() >= 256) return;
            target = new PortalPair(future(base), after.owner(), after.palette(), null, null, -1, -1, after.firstColor(), after.secondColor());
        }
        // Handles blue (false) then orange (true), skipping a side whose frame, opening tick and
        // colour are all unchanged.
        for (boolean second : new boolean[]{false, true})
        {
            var old = before == null ? null : second ? before.orange() : before.blue();
            var current = second ? after.orange() : after.blue();
            long opened = second ? after.orangeOpened() : after.blueOpened(), oldOpened = before == null ? -1 :
                second ? before.orangeOpened() : before.blueOpened();
            int color = second ? after.secondColor() : after.firstColor(), oldColor = before == null ? -1 :
                second ? before.secondColor() : before.firstColor();
            if (Objects.equals(old, current) && opened == oldOpened && color == oldColor) continue;
            PortalFrame linked = null;
            if (current != null && timeline.era(current.center()) == 0)
            {
                // The mirror is the era-0 frame moved by the timeline offset; its chunks are
                // loaded first so the placement check sees real blocks.
                linked = current.translated(timeline.offset());
                load(world, linked);
                if (!available(world, linked, future(base), second, null)) linked = null;
            }
            // Rebuilds the pair with the latest owner and palette and only this side's colour,
            // keeping the other side's frame and colour.
            target = new PortalPair(target.channel(), after.owner(), after.palette(), target.blue(), target.orange(),
                target.blueOpened(), target.orangeOpened(), second ? target.firstColor() : color,
                second ? color : target.secondColor());
            target = target.with(second, linked, world.getGameTime());
        }
        // A mirror with no portals left is removed rather than stored.
        if (target.blue() == null && target.orange() == null) PortalNetwork.clearChannel(world, target.channel());
        else PortalNetwork.put(world, target);
    }

    private static void load(ServerLevel world, PortalFrame frame)
    {
        // getChunk forces each support block's chunk to load.
        for (BlockPos support : PortalPlacement.support(frame)) world.getChunk(support);
    }

    public static boolean available(ServerLevel world, PortalFrame frame, UUID channel, boolean second, Player player)
    {
        if (!PortalNetwork.valid(world, frame, player)) return false;
        for (var pair : PortalNetwork.pairs(world)) for (boolean other : new boolean[]{false, true})
        {
            // The same side of the same channel is skipped because that is the portal being
            // replaced.
            if (pair.channel().equals(channel) && other == second) continue;
            var old = other ? pair.orange() : pair.blue();
            // Both bounds are grown by 0.03 before testing, so portals that merely touch also
            // count as overlapping.
            if (old != null && old.bounds(0.03).intersects(frame.bounds(0.03))) return false;
        }
        return true;
    }

    public static void fire(Player player, InteractionHand hand, boolean clear)
    {
        // Runs only server side, for a living non-spectator with no open container screen, holding
        // a temporal PortalGunItem.
        if (!(player.level() instanceof ServerLevel world) || !player.isAlive() || player.isSpectator()
            || player.containerMenu != player.inventoryMenu || !(player.getItemInHand(hand).getItem() instanceof PortalGunItem gun)
            || !gun.temporal()) return;
        var timeline = timeline(world);
        if (timeline == null)
        {
            player.displayClientMessage(Component.translatable("jtc.time.unavailable"), true);
            return;
        }
        long now = world.getGameTime();
        // A missing entry defaults to six ticks ago so the first shot passes; a shot at tick 100
        // blocks tick 105 (5 < 6) and allows tick 106.
        if (now - SHOTS.getOrDefault(player, now - 6) < 6) return;
        SHOTS.put(player, now);
        ItemStack stack = player.getItemInHand(hand);
        var data = GameVersion.itemData(stack);
        // The base channel is created lazily and stored on the item, so it stays with the gun.
        if (!data.hasUUID("PortalChannel"))
        {
            data.putUUID("PortalChannel", UUID.randomUUID());
            GameVersion.setItemData(stack, data);
        }
        UUID base = data.getUUID("PortalChannel"), channel = time(base);
        register(world, base, player.getUUID());
        if (clear)
        {
            PortalNetwork.clearChannel(world, channel);
            return;
        }
        // A negative era means the player is outside the timeline.
        if (timeline.era(player.position()) < 0)
        {
            invalid(world, player);
            return;
        }
        Vec3 start = player.getEyePosition(), end = start.add(player.getViewVector(1).scale(128));
        BlockHitResult hit = world.clip(new ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        // Rejects a miss within 128 blocks, or a fizzler reached at or before the hit point.
        if (hit.getType() != HitResult.Type.BLOCK || FizzlerNetwork.rayDistance(world, start, end) <= start.distanceTo(hit.getLocation()))
        {
            invalid(world, player);
            return;
        }
        boolean future = timeline.era(player.position()) == 1;
        // The offset maps era 0 onto era 1, so it is negated when firing from the future to place
        // the partner in the past.
        Vec3 offset = timeline.offset().scale(future ? -1 : 1);
        List<PortalFrame> occupied = new ArrayList<>();
        for (var pair : PortalNetwork.pairs(world)) if (!pair.channel().equals(channel))
        {
            if (pair.blue() != null) occupied.add(pair.blue());
            if (pair.orange() != null) occupied.add(pair.orange());
        }
        PortalFrame frame = PortalPlacement.resolve(hit, player.getDirection(), PortalConfig.get(world).gridportals, occupied,
            candidate -> {
                // A candidate must lie in the shooter's era, and both it and its shifted partner
                // must be free, checked as opposite sides.
                if (!timeline.contains(candidate.center(), future)) return false;
                PortalFrame linked = candidate.translated(offset);
                load(world, linked);
                return available(world, candidate, channel, future, player)
                    && available(world, linked, channel, !future, player);
            }, 2, 3);
        // Replacing an existing time pair is always allowed, but a new one is refused once 256
        // pairs exist.
        if (frame == null || (PortalNetwork.pair(world, channel) == null && PortalNetwork.pairs(world).size() >= 256))
        {
            invalid(world, player);
            return;
        }
        frame = frame.rectangle();
        PortalFrame other = frame.translated(offset);
        // Blue is always the era-0 frame and orange the era-1 frame, whichever era the player
        // fired from.
        PortalNetwork.put(world, new PortalPair(channel, player.getUUID(), PortalPalette.TIME,
            future ? other : frame, future ? frame : other, now, now, 0x65ff56, 0x65ff56));
        data.putBoolean("PortalTime", true);
        data.putLong("PortalFiredAt", now);
        data.putBoolean("PortalHasFired", true);
        GameVersion.setItemData(stack, data);
        PortalAudio.play(world, player.getEyePosition(), PortalAudio.Cue.FIRE_BLUE, 0.85F);
        PortalAudio.play(world, frame.center(), PortalAudio.Cue.OPEN_BLUE, 0.8F);
    }

    private static void invalid(ServerLevel world, Player player)
    {
        PortalAudio.play(world, player.getEyePosition(), PortalAudio.Cue.GUN_INVALID, 0.65F);
        player.displayClientMessage(Component.translatable("jtc.time.surface"), true);
    }
}
