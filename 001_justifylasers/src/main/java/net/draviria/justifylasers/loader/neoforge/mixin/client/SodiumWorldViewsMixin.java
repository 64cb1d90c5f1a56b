/*
 * Takes over Sodium's chunk-event processing while a world view is being captured. During a
 * capture, SodiumWorldViews.update handles the events with its own known-chunk set and chunk
 * manager object, and the original processing is cancelled. Outside a capture, Sodium's own
 * processing runs unchanged.
 */
package net.draviria.justifylasers.loader.neoforge.mixin.client;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import net.draviria.justifylasers.loader.neoforge.client.compat.SodiumWorldViews;
import net.draviria.justifylasers.loader.neoforge.client.render.WorldViewCapture;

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
    * Packed chunk positions, kept per renderer and handed to every update call, so they persist
    * between captures.
    */
   @Unique
   private final LongOpenHashSet justifylasers$knownChunks = new LongOpenHashSet();
   /**
    * Whatever update returned last time, passed back on the next call; null before the first
    * capture.
    */
   @Unique
   private Object justifylasers$chunkManager;

   /**
    * While a world view is being captured, chunk events are handled by
    * SodiumWorldViews instead of Sodium's own processing.
    */
   @Inject(method = "processChunkEvents", at = @At("HEAD"), cancellable = true, remap = false)
   private void justifylasers$independentChunkEvents(CallbackInfo info) {
      // Outside a capture, Sodium processes the events itself.
      if (!WorldViewCapture.rendering()) return;
      justifylasers$chunkManager = SodiumWorldViews.update(this, justifylasers$chunkManager, justifylasers$knownChunks);
      info.cancel();
   }
}
