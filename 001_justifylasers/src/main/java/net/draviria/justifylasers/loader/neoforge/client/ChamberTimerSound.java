/*
 * Keeps up to 16 looping timer sounds on the client, one for each chamber device block position.
 * track starts a voice when a device's timer runs, the player is within 24 blocks and sound slot 7
 * is registered. tick drops every voice when the level changes, along with any voice that is no
 * longer valid or that the sound manager no longer plays. Each Voice also stops itself once
 * invalid. valid allows 28 blocks, so a loop already playing survives between 24 and 28 blocks,
 * though none starts there.
 */
package net.draviria.justifylasers.loader.neoforge.client;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import net.draviria.justifylasers.loader.neoforge.block.entity.ChamberDeviceBlockEntity;
import net.draviria.justifylasers.loader.neoforge.registry.ModPortals;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

/** Client-only spatial loops that check the block-entity timer each tick. */
public final class ChamberTimerSound {
  /**
   * Held weakly, so this field does not keep a discarded level reachable.
   */
  private static WeakReference<Object> world = new WeakReference<>(null);
  private static final Map<BlockPos, Voice> voices = new HashMap<>();

  public static int voices() { return voices.size(); }

  /**
   * Stops and clears all voices but keeps the level reference.
   */
  public static void reload() {
    Minecraft c = Minecraft.getInstance();
    voices.values().forEach(c.getSoundManager()::stop);
    voices.clear();
  }

  public static void track(ChamberDeviceBlockEntity be) {
    Minecraft c = Minecraft.getInstance();
    if (c.level == null || c.player == null || be.getLevel() != c.level || !be.timerRunning()
        || c.player.distanceToSqr(be.center()) > 24.0 * 24.0 || ModPortals.CHAMBER_SOUNDS[7] == null) return;
    // Running tick first flushes voices from an old level before the duplicate and 16-voice
    // checks.
    if (world.get() != c.level) tick(c);
    if (voices.containsKey(be.getBlockPos()) || voices.size() >= 16) return;
    Voice voice = new Voice(be);
    // The key is made immutable, so a mutable position cannot later change the map key.
    voices.put(be.getBlockPos().immutable(), voice);
    c.getSoundManager().play(voice);
  }

  public static void tick(Minecraft c) {
    if (world.get() != c.level) {
      voices.values().forEach(c.getSoundManager()::stop);
      voices.clear();
      world = new WeakReference<>(c.level);
    }
    voices.entrySet().removeIf(e -> {
      if (e.getValue().valid(c) && c.getSoundManager().isActive(e.getValue())) return false;
      c.getSoundManager().stop(e.getValue());
      return true;
    });
  }

  private static final class Voice extends AbstractTickableSoundInstance {
    private final WeakReference<ChamberDeviceBlockEntity> owner;

    Voice(ChamberDeviceBlockEntity be) {
      super(ModPortals.CHAMBER_SOUNDS[7], SoundSource.BLOCKS, RandomSource.create());
      owner = new WeakReference<>(be);
      Vec3 p = be.center(); x = p.x; y = p.y; z = p.z;
      volume = 0.50F; pitch = 1.0F; looping = true; delay = 0;
    }

    boolean valid(Minecraft c) {
      ChamberDeviceBlockEntity be = owner.get();
      return c.level != null && c.player != null && be != null && !be.isRemoved()
          && be.getLevel() == c.level && c.level.getBlockEntity(be.getBlockPos()) == be
          && be.timerRunning() && c.player.distanceToSqr(be.center()) <= 28.0 * 28.0;
    }

    @Override public boolean canStartSilent() { return true; }
    @Override public void tick() { if (!valid(Minecraft.getInstance())) stop(); }
  }

  private ChamberTimerSound() {}
}
