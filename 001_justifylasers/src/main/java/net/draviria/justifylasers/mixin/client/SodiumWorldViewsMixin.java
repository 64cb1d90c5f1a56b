/*
 * While WorldViewCapture reports that a capture is rendering, replaces Sodium's chunk event
 * processing with SodiumWorldViews.update. Otherwise, Sodium runs its own handling. The known-key
 * set and the chunk manager live on the renderer instance and persist between frames. Each update
 * receives the current manager and returns the one to keep.
 */
package net.draviria.justifylasers.mixin.client;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import net.draviria.justifylasers.client.compat.SodiumWorldViews;
import net.draviria.justifylasers.client.render.WorldViewCapture;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "net.caffeinemc.mods.sodium.client.render.SodiumWorldRenderer", remap = false)
public abstract class SodiumWorldViewsMixin {
  /**
   * This is the same set object for the renderer's whole life, handed to every update call by
   * reference.
   */
  @Unique
  private final LongOpenHashSet justifylasers$knownChunks = new LongOpenHashSet();
  /**
   * Starts as null, so the first update receives null. Each result is stored back and passed into
   * the next call.
   */
  @Unique
  private Object justifylasers$chunkManager;

  @Inject(method = "processChunkEvents", at = @At("HEAD"), cancellable = true, remap = false)
  private void justifylasers$independentChunkEvents(CallbackInfo ci) {
    // Outside a capture, the method returns before cancelling, so Sodium's own chunk event
    // processing runs unchanged.
    if (!WorldViewCapture.rendering()) return;
    justifylasers$chunkManager = SodiumWorldViews.update(this, justifylasers$chunkManager, justifylasers$knownChunks);
    ci.cancel();
  }
}
