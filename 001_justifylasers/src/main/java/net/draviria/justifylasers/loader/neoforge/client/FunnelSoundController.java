/*
 * Drives funnel audio on the client with a listener voice and positional voices. The listener
 * voice plays for the local player while inside a funnel: first a one-shot entry sound, then a
 * loop. Positional loops play at the nearest funnel sources. Each tick resets everything on a
 * level change and works out whether the player is inside, with a short grace. It eases the duck
 * factor and then assigns voices to the 8 nearest sources within 24 blocks, with at most 16 kept.
 * Voices fade toward their target volume in their own tick, and voices that drop out of range fade
 * out before they are removed.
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

import net.draviria.justifylasers.loader.neoforge.funnel.FunnelNetwork;
import net.draviria.justifylasers.loader.neoforge.funnel.FunnelSpan;
import net.draviria.justifylasers.loader.neoforge.registry.ModPortals;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

/** Client-only listener loop and spatial funnel emitters. */
public final class FunnelSoundController {
  private static final Map<BlockPos, Voice> VOICES = new HashMap<>();
  private static WeakReference<Object> world = new WeakReference<>(null);
  private static Voice playerVoice;
  private static boolean inside;
  private static boolean entryPlayed;
  private static int outsideTicks;
  private static int insideTicks;
  private static float duck = 1.0F;

  private FunnelSoundController() {}

  public static void tick(Minecraft client) {
    if (world.get() != client.level) {
      VOICES.values().forEach(client.getSoundManager()::stop);
      VOICES.clear();
      stopPlayer(client);
      inside = false;
      entryPlayed = false;
      outsideTicks = insideTicks = 0;
      duck = 1.0F;
      world = new WeakReference<>(client.level);
    }
    if (client.level == null || client.player == null || ModPortals.FUNNEL_LOOP == null) return;
    // Age counts controller ticks, so a new sound gets more than four ticks before an inactive
    // check can replace it.
    if (playerVoice != null) playerVoice.age++;
    VOICES.values().forEach(v -> v.age++);

    boolean occupied = client.player.isAlive() && !client.player.isSpectator()
        && FunnelNetwork.at(client.player) != null;
    // Grace period: with occupied false, ticks 1 and 2 keep inside true. On tick 3 outsideTicks
    // becomes 3 and inside ends.
    outsideTicks = occupied ? 0 : outsideTicks + 1;
    boolean next = occupied || (inside && outsideTicks <= 2);
    // A fresh entry stops the current listener voice and clears entryPlayed, so the entry sound
    // plays again.
    if (next && !inside) {
      insideTicks = 0;
      entryPlayed = false;
      stopPlayer(client);
    }
    inside = next;
    float wanted = inside ? 0.22F : 1.0F;
    // Eases 24% of the gap each tick. Going from 1.0 toward 0.22, the first tick gives 1 - 0.78 *
    // 0.24 = 0.8128.
    duck += (wanted - duck) * 0.24F;
    // Snaps to the target once within 0.001, so duck settles at exactly 0.22 or 1.0.
    if (Math.abs(duck - wanted) < 0.001F) duck = wanted;

    if (inside) {
      insideTicks++;
      float volume = (float) ClientSettings.get().funnelVolume;
      if (volume <= 0.0F) {
        stopPlayer(client);
        // While muted, staying more than 74 ticks marks the entry as done, so raising the volume
        // later starts the loop directly.
        if (insideTicks > 74) entryPlayed = true;
      } else {
        // Once the entry one-shot has finished, switch to the player loop.
        if (playerVoice != null && !client.getSoundManager().isActive(playerVoice) && playerVoice.age > 4) {
          stopPlayer(client);
          entryPlayed = true;
        }
        if (playerVoice == null) {
          playerVoice = new Voice(entryPlayed ? ModPortals.FUNNEL_PLAYER_LOOP : ModPortals.FUNNEL_PLAYER_ENTER,
              entryPlayed, true);
          // The start volume is set directly, skipping the fade-in from 0.001.
          playerVoice.target = playerVoice.volumeForStart(volume * 0.80F);
          client.getSoundManager().play(playerVoice);
        }
        playerVoice.target = volume * 0.80F;
      }
    } else stopPlayer(client);

    record Source(BlockPos source, Vec3 position, double distance) {}
    List<Source> nearest = new ArrayList<>();
    Set<BlockPos> seen = new HashSet<>();
    Vec3 ear = client.player.getEyePosition();
    if (ClientSettings.get().funnelVolume > 0.0) {
      for (FunnelSpan field : FunnelNetwork.fields(client.level)) {
        // Skips fields with a phase above 0.0001, fields shorter than 0.01, and further fields
        // from a source already seen.
        if (field.phase() > 0.0001 || field.length() < 0.01 || !seen.add(field.source())) continue;
        Vec3 p = field.start();
        double d = p.distanceToSqr(ear);
        if (d < 24.0 * 24.0) nearest.add(new Source(field.source(), p, d));
      }
    }
    nearest.sort(Comparator.comparingDouble(Source::distance));
    Set<BlockPos> live = new HashSet<>();
    for (Source source : nearest.subList(0, Math.min(8, nearest.size()))) {
      live.add(source.source);
      Voice voice = VOICES.get(source.source);
      // A voice is replaced when it is missing, or when it is older than four ticks and no longer
      // active.
      if (voice == null || voice.age > 4 && !client.getSoundManager().isActive(voice)) {
        if (voice != null) client.getSoundManager().stop(voice);
        // When the map is full, the quietest voice that is not among the nearest 8 is evicted to
        // make room.
        if (voice == null && VOICES.size() >= 16) {
          var quiet = VOICES.entrySet().stream().filter(e -> nearest.stream().limit(8).noneMatch(s -> s.source().equals(e.getKey()))).min(Comparator.comparingDouble(e -> e.getValue().loudness())).orElseThrow();
          client.getSoundManager().stop(quiet.getValue());
          VOICES.remove(quiet.getKey());
        }
        voice = new Voice(ModPortals.FUNNEL_LOOP, true, false);
        voice.move(source.position);
        VOICES.put(source.source, voice);
        client.getSoundManager().play(voice);
      }
      voice.move(source.position);
      voice.target = (float) ClientSettings.get().funnelVolume * 0.38F;
    }
    // Voices outside the nearest set fade toward 0 and are stopped and removed once quieter than
    // 0.002.
    VOICES.entrySet().removeIf(entry -> {
      if (live.contains(entry.getKey())) return false;
      entry.getValue().target = 0.0F;
      if (entry.getValue().loudness() < 0.002F) {
        client.getSoundManager().stop(entry.getValue());
        return true;
      }
      return false;
    });
  }

  private static void stopPlayer(Minecraft client) {
    if (playerVoice != null) client.getSoundManager().stop(playerVoice);
    playerVoice = null;
  }

  /** Current ducking factor applied to sounds other than the listener's own voice. */
  public static float ducking() { return duck; }

  /**
   * The listener's own voice returns 1.0; every other sound gets the current duck factor.
   */
  public static float attenuation(SoundInstance sound) {
    return sound instanceof Voice v && v.listener ? 1.0F : duck;
  }

  public static boolean playerLoop() { return playerVoice != null && playerVoice.loop; }
  public static int voices() { return VOICES.size() + (playerVoice == null ? 0 : 1); }

  private static final class Voice extends AbstractTickableSoundInstance {
    final boolean listener;
    final boolean loop;
    float target;
    int age;

    Voice(SoundEvent sound, boolean loop, boolean listener) {
      super(sound, listener ? SoundSource.PLAYERS : SoundSource.BLOCKS, RandomSource.create());
      this.listener = listener;
      this.loop = loop;
      this.looping = loop;
      this.delay = 0;
      this.volume = 0.001F;
      this.pitch = 1.0F;
      this.relative = listener;
      this.attenuation = listener ? Attenuation.NONE : Attenuation.LINEAR;
    }

    float volumeForStart(float value) {
      this.volume = value;
      return value;
    }

    void move(Vec3 p) { x = p.x; y = p.y; z = p.z; }
    float loudness() { return volume; }
    @Override public boolean canStartSilent() { return true; }
    /**
     * Each sound tick moves the volume 18% of the way toward target.
     */
    @Override public void tick() { volume += (target - volume) * 0.18F; }
  }
}
