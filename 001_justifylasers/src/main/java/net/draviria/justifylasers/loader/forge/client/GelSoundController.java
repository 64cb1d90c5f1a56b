/*
 * Plays client-side gel sounds once per client tick. There are looping flow sounds at the nearest
 * active gel dispensers, looping flow sounds that follow nearby players who just fired a tag gun,
 * and one-shot step cues when the local player walks over upward-facing gel. tick drives
 * everything: it drops all voices when the level object changes, reconciles dispenser voices,
 * calls guns to reconcile gun voices, then adds up walked distance for footsteps. Voices live in
 * static maps keyed by block position or player UUID, and any entry not chosen this tick is
 * stopped and removed. tick also installs GelAudio.local as the one-shot cue player.
 */
package net.draviria.justifylasers.loader.forge.client;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.draviria.justifylasers.loader.forge.block.entity.GelDispenserBlockEntity;
import net.draviria.justifylasers.loader.forge.gel.GelAudio;
import net.draviria.justifylasers.loader.forge.gel.GelNetwork;
import net.draviria.justifylasers.loader.forge.item.TagGunItem;
import net.draviria.justifylasers.loader.forge.platform.GameVersion;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.Vec3;

/** Client-side gel sounds: flow loops at active dispensers and firing tag guns, and footsteps on gel. */
public final class GelSoundController {

    /**
     * Held weakly so an unloaded level is not kept alive here. It is compared by identity with
     * client.level to detect a world change, including a change to null on disconnect.
     */
    private static WeakReference<Object> world = new WeakReference<>(null);
    private static final Map<BlockPos, Voice> voices = new HashMap<>();
    private static final Map<UUID, GunVoice> gunVoices = new HashMap<>();
    /**
     * Last sampled position of the local player. Null after a level change, so the first tick
     * there counts as zero movement.
     */
    private static Vec3 previous;
    /**
     * Horizontal distance walked on gel since the last step cue. Reset to zero whenever the player
     * leaves gel, is airborne or sneaking, or moves implausibly.
     */
    private static double stride;
    /**
     * Tick count of the last step cue, used to keep steps at least four ticks apart.
     */
    private static int lastStep;

    private GelSoundController() {
    }

    public static void tick(Minecraft client) {
        // Existing voices belong to the old level, so they are all stopped before the new level is
        // remembered.
        if (world.get() != client.level) {
            voices.values().forEach(client.getSoundManager()::stop);
            voices.clear();
            gunVoices.values().forEach(client.getSoundManager()::stop);
            gunVoices.clear();
            world = new WeakReference<>(client.level);
            previous = null;
            stride = 0.0D;
        }
        if (client.level == null || client.player == null || GelAudio.event(GelAudio.Cue.FLOW) == null) {
            return;
        }
        // Reassigned every tick so the lambda captures the current client. It plays a cue at the
        // entity at volume 0.65 with pitch randomized between 0.95 and 1.05, and plays nothing
        // when gelVolume is zero.
        GelAudio.local = (entity, cue) -> {
            var event = GelAudio.event(cue);
            if (event != null && ClientSettings.get().gelVolume > 0.0D) {
                client.getSoundManager().play(new SimpleSoundInstance(
                        event, SoundSource.PLAYERS, 0.65F, 0.95F + entity.level().random.nextFloat() * 0.1F,
                        entity.level().random, entity.getX(), entity.getY(), entity.getZ()));
            }
        };
        // Stays empty when gel volume is zero, so the removeIf below then stops every dispenser
        // voice.
        List<BlockPos> near = new ArrayList<>();
        if (ClientSettings.get().gelVolume > 0.0D) {
            for (BlockPos head : GelNetwork.emitters(client.level)) {
                // Squared distance against 24 squared (576), so only dispensers within 24 blocks
                // whose block entity reports active() qualify.
                if (client.player.distanceToSqr(Vec3.atCenterOf(head)) < 24.0D * 24.0D
                        && client.level.getBlockEntity(head) instanceof GelDispenserBlockEntity source && source.active()) {
                    near.add(head);
                }
            }
        }
        near.sort(Comparator.comparingDouble(head -> client.player.distanceToSqr(Vec3.atCenterOf(head))));
        // Keeps the eight closest. With eleven candidates, the three farthest get no voice and
        // lose any they had.
        Set<BlockPos> live = new HashSet<>(near.subList(0, Math.min(8, near.size())));
        voices.entrySet().removeIf(entry -> {
            if (live.contains(entry.getKey())) {
                return false;
            }
            client.getSoundManager().stop(entry.getValue());
            return true;
        });
        for (BlockPos head : live) {
            var voice = voices.get(head);
            if (voice != null) {
                voice.age++;
            }
            // A voice is restarted if it is new, or if it has existed more than five ticks and the
            // sound manager no longer reports it active. This means a just-played voice is not
            // replaced before it has had time to start.
            if (voice == null || voice.age > 5 && !client.getSoundManager().isActive(voice)) {
                if (voice != null) {
                    client.getSoundManager().stop(voice);
                }
                voice = new Voice(head);
                voices.put(head, voice);
                client.getSoundManager().play(voice);
            }
        }
        guns(client);

        LocalPlayer player = client.player;
        Vec3 location = player.position();
        double moved = previous == null ? 0 : previous.subtract(location).horizontalDistance();
        previous = location;
        // A jump over 2 blocks in a tick is treated as a teleport and under 0.002 as standing
        // still, and neither counts toward a step.
        if (!player.onGround() || player.isShiftKeyDown() || moved > 2.0 || moved < 0.002) {
            stride = 0;
            return;
        }
        boolean paint = false;
        var body = player.getBoundingBox();
        var data = GelNetwork.paint(client.level);
        // Scans the blocks under the player's footprint, from 0.08 below the feet to 0.01 above
        // them.
        for (BlockPos position : BlockPos.betweenClosed(
                BlockPos.containing(body.minX, body.minY - 0.08, body.minZ),
                BlockPos.containing(body.maxX, body.minY + 0.01, body.maxZ))) {
            var chunk = data.chunk(ChunkPos.asLong(position));
            if (chunk == null) {
                continue;
            }
            for (var coating : chunk.at(position)) {
                // Only coatings on a block's top face count, and only where their combined colour
                // mask overlaps the body with a 0.08 tolerance.
                if (coating.face().side() == Direction.UP
                        && coating.face().overlaps(body, coating.blue() | coating.orange() | coating.white(), 0.08)) {
                    paint = true;
                }
            }
        }
        if (!paint) {
            stride = 0;
            return;
        }
        stride += moved;
        // Walking 0.2 blocks per tick passes 0.9 on the fifth tick, so a step plays about every
        // five ticks. The second condition handles tickCount falling below lastStep, which would
        // otherwise block steps.
        if (stride > 0.9 && (player.tickCount - lastStep >= 4 || player.tickCount < lastStep)) {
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
     * Chooses up to four players who fired a tag gun within the last three game ticks, nearest
     * first, and keeps one looping GunVoice per chosen player using the same restart rule as the
     * dispenser voices.
     */
    private static void guns(Minecraft client) {
        List<Player> firing = new ArrayList<>();
        if (ClientSettings.get().gelVolume > 0.0D) {
            for (AbstractClientPlayer player : client.level.players()) {
                // The local player is also checked here, at distance zero.
                if (!player.isAlive() || player.distanceToSqr(client.player) > 24.0D * 24.0D) {
                    continue;
                }
                for (InteractionHand hand : InteractionHand.values()) {
                    ItemStack stack = player.getItemInHand(hand);
                    if (stack.getItem() instanceof TagGunItem) {
                        CompoundTag data = GameVersion.itemData(stack);
                        long elapsed = client.level.getGameTime() - data.getLong("TagFiredAt");
                        // Counts as firing only when TagHasFired is set and TagFiredAt lies 0 to 3
                        // ticks in the past. A shot at time 100 still counts at 103 but not at
                        // 104, and the break keeps a player from being added twice for two guns.
                        if (data.getBoolean("TagHasFired") && elapsed >= 0 && elapsed <= 3) {
                            firing.add(player);
                            break;
                        }
                    }
                }
            }
        }
        firing.sort(Comparator.comparingDouble(player -> player.distanceToSqr(client.player)));
        if (firing.size() > 4) {
            firing.subList(4, firing.size()).clear();
        }

        Set<UUID> live = new HashSet<>();
        for (Player player : firing) {
            live.add(player.getUUID());
        }
        gunVoices.entrySet().removeIf(entry -> {
            if (live.contains(entry.getKey())) {
                return false;
            }
            client.getSoundManager().stop(entry.getValue());
            return true;
        });
        for (Player player : firing) {
            UUID id = player.getUUID();
            GunVoice voice = gunVoices.get(id);
            if (voice != null) {
                voice.age++;
            }
            if (voice == null || voice.age > 5 && !client.getSoundManager().isActive(voice)) {
                if (voice != null) {
                    client.getSoundManager().stop(voice);
                }
                voice = new GunVoice(player);
                gunVoices.put(id, voice);
                client.getSoundManager().play(voice);
            }
        }
    }

    /** Looping flow sound that follows a player firing a tag gun. */
    private static final class GunVoice extends AbstractTickableSoundInstance {

        /**
         * Weak so the sound does not keep a removed player entity alive.
         */
        private final WeakReference<Player> player;
        int age;

        GunVoice(Player owner) {
            super(GelAudio.event(GelAudio.Cue.FLOW), SoundSource.PLAYERS, RandomSource.create());
            this.player = new WeakReference<>(owner);
            this.looping = true;
            this.delay = 0;
            this.volume = 0.24F;
            this.pitch = 1.12F;
            position(owner);
        }

        private void position(Player owner) {
            this.x = owner.getX();
            this.y = owner.getEyeY();
            this.z = owner.getZ();
        }

        @Override
        public void tick() {
            Player owner = player.get();
            // Stops itself once its player is gone or dead. The map entry is only dropped by guns
            // when that player is no longer in the firing set.
            if (owner == null || !owner.isAlive()) {
                stop();
                return;
            }
            position(owner);
        }

        /**
         * Lets the sound manager start the loop even when its computed volume is zero.
         */
        @Override
        public boolean canStartSilent() {
            return true;
        }
    }

    /** Looping flow sound at an active gel dispenser. */
    private static final class Voice extends AbstractTickableSoundInstance {

        int age;

        /**
         * Fixed at the block centre. The empty tick below leaves it there, and stopping is left to
         * the controller.
         */
        Voice(BlockPos head) {
            super(GelAudio.event(GelAudio.Cue.FLOW), SoundSource.BLOCKS, RandomSource.create());
            this.x = head.getX() + 0.5;
            this.y = head.getY() + 0.5;
            this.z = head.getZ() + 0.5;
            this.looping = true;
            this.delay = 0;
            this.volume = 0.36F;
            this.pitch = 1.0F;
        }

        @Override
        public void tick() {
        }

        @Override
        public boolean canStartSilent() {
            return true;
        }
    }
}
