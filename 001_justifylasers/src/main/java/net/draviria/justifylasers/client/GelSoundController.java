/*
 * Each client tick keeps up to 8 looping flow sounds at the nearest active gel dispensers within
 * 24 blocks. It also keeps up to 4 looping sounds on the nearest players whose tag gun fired
 * within the last 3 game ticks. A step cue plays when the local player walks on an upward gel
 * coating. Both pools are maps that are stopped and emptied whenever the client level changes.
 * Each tick also installs GelAudio.local, which plays one-shot cues at an entity's position, and
 * the step cue goes through it.
 */
package net.draviria.justifylasers.client;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.UUID;

import net.draviria.justifylasers.block.entity.GelDispenserBlockEntity;
import net.draviria.justifylasers.gel.GelAudio;
import net.draviria.justifylasers.gel.GelNetwork;
import net.draviria.justifylasers.item.TagGunItem;
import net.draviria.justifylasers.platform.GameVersion;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.Vec3;

/** Gel flow audio and local player walking feedback. */
public final class GelSoundController {
    /**
     * Held weakly and compared by identity each tick to spot a level change, including leaving to
     * no level.
     */
    private static WeakReference<Object> world = new WeakReference<>(null);
    /**
     * Dispenser position mapped to its flow loop; after each tick only positions chosen as live
     * remain.
     */
    private static final Map<BlockPos, Voice> voices = new HashMap<>();
    private static final Map<UUID, GunVoice> gunVoices = new HashMap<>();
    /**
     * Last local player position, null after a level change so the first sample measures 0
     * movement.
     */
    private static Vec3 previous;
    /**
     * Horizontal distance walked on gel since the last step cue; reset whenever the player is off
     * gel or not walking.
     */
    private static double stride;
    private static int lastStep;

    public static void tick(Minecraft c) {
        if (world.get() != c.level) {
            // This also runs when the new level is null, so leaving a world silences every tracked
            // loop.
            voices.values().forEach(c.getSoundManager()::stop);
            voices.clear();
            gunVoices.values().forEach(c.getSoundManager()::stop);
            gunVoices.clear();
            world = new WeakReference<>(c.level);
            previous = null;
            stride = 0;
        }
        // Without a flow sound event no voice can be built, so the whole tick is skipped, step
        // tracking included.
        if (c.level == null || c.player == null
                || GelAudio.event(GelAudio.Cue.FLOW) == null) return;
        // Reassigned every tick so it captures the current client; pitch varies from 0.95 to 1.05,
        // and nothing plays at zero gel volume.
        GelAudio.local = (e, cue) -> {
            SoundEvent event = GelAudio.event(cue);
            if (event == null || ClientSettings.get().gelVolume <= 0)
                return;
            c.getSoundManager().play(new SimpleSoundInstance(event,
                    SoundSource.PLAYERS, 0.65f,
                    0.95f + e.level().getRandom().nextFloat() * 0.1f,
                    e.level().getRandom(), e.getX(), e.getY(), e.getZ()));
        };
        ArrayList<BlockPos> near = new ArrayList<>();
        // At zero gel volume near stays empty, so the removeIf below stops every existing flow
        // voice.
        if (ClientSettings.get().gelVolume > 0) {
            for (BlockPos pos : GelNetwork.emitters(c.level))
                if (c.player.distanceToSqr(Vec3.atCenterOf(pos)) < 24
                        * 24
                        && c.level.getBlockEntity(pos) instanceof GelDispenserBlockEntity be
                        && be.active())
                    near.add(pos);
        }
        // Sorted nearest first so the sublist keeps the closest; with 11 candidates only the 8
        // nearest become live.
        near.sort(Comparator.comparingDouble(p -> c.player
                .distanceToSqr(Vec3.atCenterOf(p))));
        HashSet<BlockPos> live = new HashSet<>(near.subList(0,
                Math.min(8, near.size())));
        voices.entrySet().removeIf(e -> {
            if (live.contains(e.getKey())) return false;
            c.getSoundManager().stop(e.getValue());
            return true;
        });
        for (BlockPos pos : live) {
            var voice = voices.get(pos);
            if (voice != null)
                voice.age++;
            // A voice up to 5 ticks old is left alone even if not yet active, which gives the
            // manager time to start it. An older voice the manager no longer reports active is
            // stopped and replaced.
            if (voice == null || voice.age > 5
                    && !c.getSoundManager().isActive(voice)) {
                if (voice != null)
                    c.getSoundManager().stop(voice);
                voice = new Voice(pos);
                voices.put(pos, voice);
                c.getSoundManager().play(voice);
            }
        }
        guns(c);
        var p = c.player;
        var location = p.position();
        double moved = previous == null ? 0
                : previous.subtract(location).horizontalDistance();
        previous = location;
        // Being airborne or sneaking resets the stride. So does moving less than 0.002 or more
        // than 2 blocks horizontally in one tick.
        if (!p.onGround() || p.isShiftKeyDown() || moved > 2 || moved < 0.002) {
            stride = 0;
            return;
        }
        var body = p.getBoundingBox();
        boolean paint = false;
        var data = GelNetwork.paint(c.level);
        // Scans the blocks under the body's footprint, from 0.08 below the feet to 0.01 above
        // them, for coatings.
        for (var pos : BlockPos.betweenClosed(BlockPos.containing(
                        body.minX, body.minY - 0.08, body.minZ),
                BlockPos.containing(body.maxX, body.minY + 0.01,
                        body.maxZ))) {
            var chunk = data.chunk(ChunkPos.pack(pos));
            if (chunk != null)
                for (var coating : chunk.at(pos))
                    paint |= coating.face().side() == Direction.UP && coating.face().overlaps(
                            body, coating.blue() | coating.orange() | coating.white(), 0.08);
        }
        if (!paint) {
            stride = 0;
            return;
        }
        stride += moved;
        // Walking 0.25 blocks per tick on gel gives stride 1.0 on the fourth tick and a cue, if 4
        // ticks have passed since the last one. A tick count below lastStep also allows the cue.
        if (stride > 0.9 && (p.tickCount - lastStep >= 4 || p.tickCount < lastStep)) {
            stride = 0;
            lastStep = p.tickCount;
            GelAudio.local.accept(p, GelAudio.Cue.STEP);
        }
    }

    public static int voices() {
        return voices.size();
    }

    public static int gunVoices() {
        return gunVoices.size();
    }

    /**
     * A player counts as firing when a held tag gun stack has TagHasFired and TagFiredAt is 0 to 3
     * game ticks ago; a stamp in the future is ignored. The break stops checking the other hand
     * once one hand qualifies.
     */
    private static void guns(Minecraft c) {
        ArrayList<Player> firing = new ArrayList<>();
        if (ClientSettings.get().gelVolume > 0) {
            for (var player : c.level.players()) {
                if (!player.isAlive() || player.distanceToSqr(c.player) > 24 * 24)
                    continue;
                for (var hand : InteractionHand.values()) {
                    var stack = player.getItemInHand(hand);
                    if (!(stack.getItem() instanceof TagGunItem))
                        continue;
                    var data = GameVersion.itemData(stack);
                    long elapsed = c.level.getGameTime()
                            - data.getLongOr("TagFiredAt", 0L);
                    if (data.getBooleanOr("TagHasFired", false)
                            && elapsed >= 0 && elapsed <= 3) {
                        firing.add(player);
                        break;
                    }
                }
            }
        }
        firing.sort(Comparator.comparingDouble(p -> p.distanceToSqr(c.player)));
        // Trims to the 4 nearest firing players.
        if (firing.size() > 4) firing.subList(4, firing.size()).clear();
        var live = new HashSet<UUID>();
        for (Player player : firing) live.add(player.getUUID());
        gunVoices.entrySet().removeIf(e -> {
            if (live.contains(e.getKey())) return false;
            c.getSoundManager().stop(e.getValue());
            return true;
        });
        for (Player player : firing) {
            var id = player.getUUID();
            var voice = gunVoices.get(id);
            if (voice != null) voice.age++;
            // This uses the same 5-tick grace as flow voices before an inactive loop is replaced.
            if (voice != null && (voice.age <= 5
                    || c.getSoundManager().isActive(voice))) continue;
            if (voice != null) c.getSoundManager().stop(voice);
            voice = new GunVoice(player);
            gunVoices.put(id, voice);
            c.getSoundManager().play(voice);
        }
    }

    /**
     * A loop that follows a player's eye position every tick and stops itself once the player is
     * collected or dead.
     */
    private static final class GunVoice extends AbstractTickableSoundInstance {
        private final WeakReference<Player> player;
        int age;

        GunVoice(Player owner) {
            super(GelAudio.event(GelAudio.Cue.FLOW), SoundSource.PLAYERS,
                    RandomSource.create());
            player = new WeakReference<>(owner);
            looping = true;
            delay = 0;
            volume = 0.24f;
            pitch = 1.12f;
            position(owner);
        }

        private void position(Player p) {
            x = p.getX();
            y = p.getEyeY();
            z = p.getZ();
        }

        @Override
        public void tick() {
            var p = player.get();
            if (p == null || !p.isAlive()) stop();
            else position(p);
        }

        @Override
        public boolean canStartSilent() {
            return true;
        }
    }

    /**
     * A loop fixed at the block centre; its empty tick means it plays until the controller stops
     * it.
     */
    private static final class Voice extends AbstractTickableSoundInstance {
        int age;

        Voice(BlockPos pos) {
            super(GelAudio.event(GelAudio.Cue.FLOW), SoundSource.BLOCKS,
                    RandomSource.create());
            x = pos.getX() + 0.5;
            y = pos.getY() + 0.5;
            z = pos.getZ() + 0.5;
            looping = true;
            delay = 0;
            volume = 0.36f;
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
