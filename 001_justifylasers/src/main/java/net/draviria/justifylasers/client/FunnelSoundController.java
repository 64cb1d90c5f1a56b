/*
 * Runs once per client tick. It first resets all state when the level changes. It then tracks
 * whether the player is in a funnel, allowing a short grace period after they leave. Inside, it
 * plays the player's own voice, the entry sound first and then the loop. It gives positional loop
 * voices to up to MAX_VOICES nearest funnel sources. duck eases toward 0.22 inside and 1.0
 * outside. The controller only sets each voice's target, and each Voice eases its volume toward
 * it. Sources no longer among the nearest fade out and are removed once quiet.
 */
package net.draviria.justifylasers.client;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import net.draviria.justifylasers.funnel.FunnelNetwork;
import net.draviria.justifylasers.funnel.FunnelSpan;
import net.draviria.justifylasers.registry.ModPortals;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

/// Bounded, client-local set of funnel loop voices.
///
/// Nearness is measured from the start of each funnel span; only the closest spans get a voice,
/// and other sounds are ducked while the player is inside a funnel.
public final class FunnelSoundController {
    private static final int MAX_VOICES = 8;
    /**
     * This is only used while the funnel volume is zero, to mark the entry sound as played after
     * this many ticks.
     */
    private static final int ENTER_DURATION = 74;
    private static final float LOOP_VOLUME = 0.38F;

    /**
     * Entries are keyed by funnel source. The map can exceed MAX_VOICES because dropped sources
     * stay while fading, but new voices are capped at 16 entries.
     */
    private static final Map<BlockPos, Voice> VOICES = new HashMap<>();
    private static WeakReference<Object> world = new WeakReference<>(null);
    private static Voice playerVoice;
    private static boolean inside;
    private static boolean entryPlayed;
    private static int outsideTicks;
    private static int insideTicks;
    private static float duck = 1.0F;

    public static void tick(Minecraft client) {
        if (world.get() != client.level) {
            VOICES.values().forEach(client.getSoundManager()::stop);
            VOICES.clear();
            stopPlayer(client);
            entryPlayed = false;
            inside = false;
            insideTicks = 0;
            outsideTicks = 0;
            duck = 1.0F;
            world = new WeakReference<>(client.level);
        }
        if (client.level == null || client.player == null || ModPortals.FUNNEL_LOOP == null) return;

        // Age counts controller ticks since creation. isActive is only trusted once age passes 4.
        if (playerVoice != null) playerVoice.age++;
        VOICES.values().forEach(voice -> voice.age++);

        boolean occupied = client.player.isAlive()
                && !client.player.isSpectator()
                && FunnelNetwork.at(client.player) != null;
        outsideTicks = occupied ? 0 : outsideTicks + 1;
        // After leaving the funnel, the player counts as inside for 2 more ticks. outsideTicks 1
        // and 2 keep inside true, and 3 ends it.
        boolean next = occupied || (inside && outsideTicks <= 2);
        // On entering, the player voice is restarted so the entry sound plays again.
        if (next && !inside) {
            insideTicks = 0;
            entryPlayed = false;
            stopPlayer(client);
        }
        inside = next;
        float target = inside ? 0.22F : 1.0F;
        // Each tick closes 24% of the gap. Going from 1.0 toward 0.22, the first tick gives 1 +
        // (0.22 − 1) × 0.24 = 0.8128. duck snaps to the target within 0.001.
        duck += (target - duck) * 0.24F;
        if (Math.abs(duck - target) < 0.001F) duck = target;

        if (inside) {
            insideTicks++;
            float volume = (float) ClientSettings.get().funnelVolume;
            // With the volume at zero no voice plays. After ENTER_DURATION ticks inside, the entry
            // counts as played, so raising the volume later starts the loop.
            if (volume <= 0) {
                stopPlayer(client);
                if (insideTicks > ENTER_DURATION) entryPlayed = true;
            } else {
                // An entry voice that is no longer active after 4 ticks has finished, so it is
                // replaced by the loop.
                if (playerVoice != null && !client.getSoundManager().isActive(playerVoice) && playerVoice.age > 4) {
                    stopPlayer(client);
                    entryPlayed = true;
                }
                if (playerVoice == null) {
                    playerVoice = new Voice(
                            entryPlayed ? ModPortals.FUNNEL_PLAYER_LOOP : ModPortals.FUNNEL_PLAYER_ENTER,
                            entryPlayed,
                            true);
                    // A new player voice starts at its full level instead of fading in from 0.001.
                    playerVoice.target = playerVoice.volumeForStart(volume * 0.8F);
                    client.getSoundManager().play(playerVoice);
                }
                playerVoice.target = volume * 0.8F;
            }
        } else {
            stopPlayer(client);
        }

        record Source(BlockPos source, Vec3 position, double distance) {}
        ArrayList<Source> nearest = new ArrayList<>();
        var seen = new HashSet<BlockPos>();
        Vec3 ear = client.player.getEyePosition();
        if (ClientSettings.get().funnelVolume > 0.0) {
            for (FunnelSpan field : FunnelNetwork.fields(client.level)) {
                // Spans with phase above 0.0001, length below 0.01, or a source already seen are
                // skipped, so the first span per source wins.
                if (field.phase() > 0.0001 || field.length() < 0.01 || !seen.add(field.source())) continue;
                Vec3 position = field.start();
                double distance = position.distanceToSqr(ear);
                // Distances are squared, so 576 means 24 blocks.
                if (distance < 24.0 * 24.0) nearest.add(new Source(field.source(), position, distance));
            }
        }
        nearest.sort(Comparator.comparingDouble(Source::distance));
        var live = new HashSet<BlockPos>();
        for (Source source : nearest.subList(0, Math.min(MAX_VOICES, nearest.size()))) {
            live.add(source.source);
            Voice voice = VOICES.get(source.source);
            // A voice is created when none exists, or it replaces one older than 4 ticks that is
            // no longer active; && binds before ||.
            if (voice == null || voice.age > 4 && !client.getSoundManager().isActive(voice)) {
                if (voice != null) client.getSoundManager().stop(voice);
                if (voice == null && VOICES.size() >= 16) {
                    // At 16 entries, the quietest voice outside the nearest eight is evicted. The
                    // nearest sources are distinct, so at most 8 entries are excluded and
                    // orElseThrow always finds one.
                    Map.Entry<BlockPos, Voice> quiet = VOICES.entrySet().stream()
                            .filter(e -> nearest.stream().limit(MAX_VOICES).noneMatch(s -> s.source().equals(e.getKey())))
                            .min(Comparator.comparingDouble(e -> e.getValue().loudness()))
                            .orElseThrow();
                    client.getSoundManager().stop(quiet.getValue());
                    VOICES.remove(quiet.getKey());
                }
                voice = new Voice(ModPortals.FUNNEL_LOOP, true, false);
                voice.move(source.position);
                VOICES.put(source.source, voice);
                client.getSoundManager().play(voice);
            }
            // Position and target are refreshed every tick, so voices follow moving spans and
            // volume changes.
            voice.move(source.position);
            voice.target = (float) ClientSettings.get().funnelVolume * LOOP_VOLUME;
        }
        // Voices outside the nearest set fade to zero. They are stopped and removed only once
        // their volume falls below 0.002.
        VOICES.entrySet().removeIf(e -> {
            if (live.contains(e.getKey())) return false;
            e.getValue().target = 0;
            if (e.getValue().loudness() >= 0.002F) return false;
            client.getSoundManager().stop(e.getValue());
            return true;
        });
    }

    private static void stopPlayer(Minecraft client) {
        if (playerVoice != null) client.getSoundManager().stop(playerVoice);
        playerVoice = null;
    }

    public static float ducking() {
        return duck;
    }

    /// The player's own funnel voice is never ducked.
    public static float attenuation(SoundInstance sound) {
        return sound instanceof Voice v && v.listener ? 1.0F : duck;
    }

    /// Whether the player's voice is the loop rather than the entry sound.
    public static boolean playerLoop() {
        return playerVoice != null && playerVoice.loop;
    }

    public static int voices() {
        // The count includes the player voice when one exists.
        return VOICES.size() + (playerVoice == null ? 0 : 1);
    }

    private FunnelSoundController() {}

    private static final class Voice extends AbstractTickableSoundInstance {
        final boolean listener;
        final boolean loop;
        float target;
        int age;

        Voice(SoundEvent sound, boolean loop, boolean listener) {
            super(sound, listener ? SoundSource.PLAYERS : SoundSource.BLOCKS, RandomSource.create());
            this.listener = listener;
            this.loop = loop;
            looping = loop;
            delay = 0;
            // Voices start almost silent and fade in through tick. The listener voice is relative
            // with no attenuation, so it plays at the listener.
            volume = 0.001F;
            pitch = 1.0F;
            relative = listener;
            attenuation = listener ? SoundInstance.Attenuation.NONE : SoundInstance.Attenuation.LINEAR;
        }

        float volumeForStart(float value) {
            volume = value;
            return value;
        }

        void move(Vec3 pos) {
            x = pos.x;
            y = pos.y;
            z = pos.z;
        }

        float loudness() {
            return volume;
        }

        @Override
        public boolean canStartSilent() {
            return true;
        }

        @Override
        public void tick() {
            // Each sound tick closes 18% of the gap. From 0.001 toward 0.38, the first tick gives
            // 0.001 + 0.379 × 0.18 = 0.06922.
            volume += (target - volume) * 0.18F;
        }
    }
}
