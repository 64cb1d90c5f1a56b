/*
 * Runs once per client tick to keep looping gel flow sounds on the closest active dispensers and
 * on nearby players who just fired a tag gun, and to play gel footstep cues for the local player.
 * Each voice is one sound instance stored in a static map keyed by block position or player UUID.
 * Entries that fall out of the nearest set are stopped and removed, and voices the sound manager
 * no longer plays are replaced. A change of client level stops every voice and resets footstep
 * tracking before anything else runs. Each tick also installs the one-shot cue player behind
 * GelAudio.local.
 */
package net.draviria.justifylasers.loader.neoforge.client;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.draviria.justifylasers.loader.neoforge.block.entity.GelDispenserBlockEntity;
import net.draviria.justifylasers.loader.neoforge.gel.GelAudio;
import net.draviria.justifylasers.loader.neoforge.gel.GelNetwork;
import net.draviria.justifylasers.loader.neoforge.gel.GelPaint;
import net.draviria.justifylasers.loader.neoforge.item.TagGunItem;
import net.draviria.justifylasers.loader.neoforge.platform.GameVersion;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Plays looping gel flow sounds for nearby active dispensers and firing tag guns,
 * plus gel footsteps for the local player. */
public final class GelSoundController {
    /**
     * Compared by identity with the current client level to detect a level change. The weak
     * reference keeps an unloaded level from being held by this field.
     */
    private static WeakReference<Object> world = new WeakReference<>(null);
    /**
     * One flow voice per dispenser position, at most eight after each tick's pruning.
     */
    private static final Map<BlockPos, Voice> voices = new HashMap<>();
    /**
     * One flow voice per firing player, at most four after pruning in guns.
     */
    private static final Map<UUID, GunVoice> gunVoices = new HashMap<>();
    /**
     * Position on the previous tick; null after a level change, so the first tick measures no
     * movement.
     */
    private static Vec3 previous;
    /**
     * Horizontal distance walked on gel since the last step cue.
     */
    private static double stride;
    /**
     * Tick count of the last step cue. It is not reset on a level change, which is why the step
     * check also accepts a tick count that has gone below it.
     */
    private static int lastStep;

    public static void tick(Minecraft c) {
        if (world.get() != c.level) {
            voices.values().forEach(c.getSoundManager()::stop);
            voices.clear();
            gunVoices.values().forEach(c.getSoundManager()::stop);
            gunVoices.clear();
            world = new WeakReference<>(c.level);
            previous = null;
            stride = 0;
        }
        // Nothing to play without a world, a player or the flow sound
        if (c.level == null || c.player == null || GelAudio.event(GelAudio.Cue.FLOW) == null) return;
        // Reassigned on every tick that gets this far. Each cue plays once at the entity's
        // position, with pitch .95 to 1.05 drawn from the level's random source.
        GelAudio.local = (e, c2) -> {
            SoundEvent s = GelAudio.event(c2);
            if (s != null && ClientSettings.get().gelVolume > 0) {
                c.getSoundManager().play(new SimpleSoundInstance(s, SoundSource.PLAYERS, .65f,
                        .95f + e.level().getRandom().nextFloat() * .1f,
                        e.level().getRandom(), e.getX(), e.getY(), e.getZ()));
            }
        };
        List<BlockPos> emitters = new ArrayList<>();
        // Uses squared distance, 24 * 24 = 576, to skip dispensers more than 24 blocks away. At
        // zero gel volume the list stays empty, so the pruning below stops every dispenser voice.
        if (ClientSettings.get().gelVolume > 0) for (BlockPos p : GelNetwork.emitters(c.level))
            if (c.player.distanceToSqr(Vec3.atCenterOf(p)) < 24 * 24
                    && c.level.getBlockEntity(p) instanceof GelDispenserBlockEntity d
                    && d.active()) emitters.add(p);
        emitters.sort(Comparator.comparingDouble(p -> c.player.distanceToSqr(Vec3.atCenterOf(p))));
        // Only the eight nearest active dispensers get a voice
        Set<BlockPos> near = new HashSet<>(emitters.subList(0, Math.min(8, emitters.size())));
        voices.entrySet().removeIf(e -> {
            if (near.contains(e.getKey())) return false;
            c.getSoundManager().stop(e.getValue());
            return true;
        });
        for (BlockPos p : near) {
            Voice v = voices.get(p);
            if (v != null) v.age++;
            // A voice gets five ticks after creation before its inactivity counts; after that, a
            // voice that has stopped playing is replaced with a fresh one.
            if (v != null && (v.age <= 5 || c.getSoundManager().isActive(v))) continue;
            if (v != null) c.getSoundManager().stop(v);
            v = new Voice(p);
            voices.put(p, v);
            c.getSoundManager().play(v);
        }
        guns(c);
        // Gel footsteps: accumulate horizontal movement while standing on painted top faces
        LocalPlayer player = c.player;
        Vec3 pos = player.position();
        // Horizontal distance only, so falling or climbing does not build stride.
        double moved = previous == null ? 0 : previous.subtract(pos).horizontalDistance();
        previous = pos;
        // Above 2 blocks a tick is treated as a jump in position rather than walking; below 0.002
        // the player is standing still.
        if (!player.onGround() || player.isShiftKeyDown() || moved > 2.0 || moved < 0.002) {
            stride = 0;
            return;
        }
        boolean wet = false;
        AABB feet = player.getBoundingBox();
        GelPaint paint = GelNetwork.paint(c.level);
        // Covers every block under the player's box, from .08 below the feet to .01 above, so a
        // coating on a block just beneath still counts.
        for (BlockPos p : BlockPos.betweenClosed(
                BlockPos.containing(feet.minX, feet.minY - .08, feet.minZ),
                BlockPos.containing(feet.maxX, feet.minY + .01, feet.maxZ))) {
            GelPaint.Chunk chunk = paint.chunk(ChunkPos.pack(p));
            if (chunk == null) continue;
            // Only upward faces count. The coating's blue, orange and white flags are combined
            // with OR before the overlap test.
            for (GelPaint.Coating f : chunk.at(p)) wet |= f.face().side() == Direction.UP
                    && f.face().overlaps(feet, f.blue() | f.orange() | f.white(), .08);
        }
        if (!wet) {
            stride = 0;
            return;
        }
        stride += moved;
        // At 0.2 blocks per tick, stride passes .9 on the fifth tick (1.0), giving a step every
        // five ticks. At 0.5 it passes after two ticks, but the four-tick gap still limits steps
        // to one every four ticks.
        if (stride > .9 && (player.tickCount - lastStep >= 4 || player.tickCount < lastStep)) {
            stride = 0;
            lastStep = player.tickCount;
            GelAudio.local.accept(player, GelAudio.Cue.STEP);
        }
    }

    public static int voices() {
        return voices.size();
    }

    public static int gunVoices() {
        return gunVoices.size();
    }

    /**
     * Chooses the players near the local player whose tag gun fired within the last three game
     * ticks. It then keeps one looping voice for each of the four nearest, using the same
     * keep-or-restart rule as the dispenser voices.
     */
    private static void guns(Minecraft c) {
        List<Player> near = new ArrayList<>();
        if (ClientSettings.get().gelVolume > 0) for (AbstractClientPlayer entity : c.level.players()) {
            if (!entity.isAlive() || entity.distanceToSqr(c.player) > 24 * 24) continue;
            for (InteractionHand hand : InteractionHand.values()) {
                var stack = entity.getItemInHand(hand);
                if (!(stack.getItem() instanceof TagGunItem)) continue;
                CompoundTag data = GameVersion.itemData(stack);
                long age = c.level.getGameTime() - data.getLongOr("TagFiredAt", 0);
                // Counts as firing for up to 3 ticks after the last shot
                if (data.getBooleanOr("TagHasFired", false) && age >= 0 && age <= 3) {
                    near.add(entity);
                    // Stops after the first firing hand, so a player holding two tag guns is added
                    // once.
                    break;
                }
            }
        }
        near.sort(Comparator.comparingDouble(e -> e.distanceToSqr(c.player)));
        if (near.size() > 4) near.subList(4, near.size()).clear(); // keep the four nearest
        Set<UUID> source = new HashSet<>();
        for (Player p : near) source.add(p.getUUID());
        gunVoices.entrySet().removeIf(e -> {
            if (source.contains(e.getKey())) return false;
            c.getSoundManager().stop(e.getValue());
            return true;
        });
        for (Player p : near) {
            UUID id = p.getUUID();
            GunVoice voice = gunVoices.get(id);
            if (voice != null) voice.age++;
            if (voice != null && (voice.age <= 5 || c.getSoundManager().isActive(voice))) continue;
            if (voice != null) c.getSoundManager().stop(voice);
            voice = new GunVoice(p);
            gunVoices.put(id, voice);
            c.getSoundManager().play(voice);
        }
    }

    /**
     * Follows its player through a weak reference and sits at eye height.
     */
    private static final class GunVoice extends AbstractTickableSoundInstance {
        private final WeakReference<Player> player;
        int age;

        GunVoice(Player p) {
            super(GelAudio.event(GelAudio.Cue.FLOW), SoundSource.PLAYERS, RandomSource.create());
            this.player = new WeakReference<>(p);
            looping = true;
            delay = 0;
            volume = .24f;
            pitch = 1.12f;
            position(p);
        }

        private void position(Player p) {
            x = p.getX();
            y = p.getEyeY();
            z = p.getZ();
        }

        @Override
        public void tick() {
            Player p = player.get();
            // Stops itself once the player is gone or dead; the controller then drops or replaces
            // it on a later tick.
            if (p == null || !p.isAlive()) stop();
            else position(p);
        }

        /**
         * Lets the sound manager start this voice even when its volume is zero.
         */
        @Override
        public boolean canStartSilent() {
            return true;
        }
    }

    /**
     * Stays fixed at the block's centre; only the controller stops it.
     */
    private static final class Voice extends AbstractTickableSoundInstance {
        int age;

        Voice(BlockPos pos) {
            super(GelAudio.event(GelAudio.Cue.FLOW), SoundSource.BLOCKS, RandomSource.create());
            x = pos.getX() + .5;
            y = pos.getY() + .5;
            z = pos.getZ() + .5;
            looping = true;
            delay = 0;
            volume = .36f;
            pitch = 1f;
        }

        @Override
        public void tick() {
        }

        @Override
        public boolean canStartSilent() {
            return true;
        }
    }

    private GelSoundController() {
    }
}
