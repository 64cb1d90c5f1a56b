/*
 * Keeps chunks outside the client's normal view square in a private map when portal tracking wants
 * them, so they stay loaded and visible through portals. A packet for a wanted out-of-view chunk
 * fills a chunk in that map and bypasses the normal storage, and getChunk falls back to the map
 * when the normal lookup finds nothing. Changes to the view centre or radius first retain wanted
 * chunks that are about to leave the view. Each tick, at most every 20 game ticks, chunks that
 * have not been wanted for 100 ticks are pruned, unloaded and have their light cleared.
 * Throughout, the cache's loaded-chunk and empty-section tracking sets are kept in step with the
 * map.
 */
package net.draviria.justifylasers.loader.neoforge.mixin.client;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import net.draviria.justifylasers.loader.neoforge.client.RemoteRailChunks;
import net.draviria.justifylasers.loader.neoforge.client.compat.PortalTerrainCompatibility;
import net.draviria.justifylasers.loader.neoforge.portal.PortalChunkTracking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientChunkCache;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.SectionPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.game.ClientboundLevelChunkPacketData;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.chunk.EmptyLevelChunk;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ClientChunkCache.class)
public abstract class PortalChunkCacheMixin implements RemoteRailChunks {
   @Shadow @Final private ClientLevel level;
   /**
    * Retained out-of-view chunks keyed by packed chunk position; the chunk stored first for a key
    * stays the one served until it is removed.
    */
   @Unique private final Map<Long, LevelChunk> justifylasers$remote = new LinkedHashMap<>();
   /**
    * Game time at which each retained chunk was last wanted; pruning compares the current time
    * against it.
    */
   @Unique private final Map<Long, Long> justifylasers$lastWanted = new HashMap<>();
   /**
    * Copy of the view centre and the padded half-width of the view square, read by ordinary().
    */
   @Unique private int justifylasers$centerX, justifylasers$centerZ, justifylasers$radius;

   /**
    * putIfAbsent keeps the chunk already stored, so when a different object arrives for the same
    * position its block entities are cleared, and only the stored copy is served. The wanted time
    * is refreshed in either case.
    */
   @Override public void justifyRetainRail(LevelChunk chunk) {
      LevelChunk previous = justifylasers$remote.putIfAbsent(chunk.getPos().pack(), chunk);
      if (previous != null && previous != chunk) chunk.clearAllBlockEntities();
      justifylasers$lastWanted.put(chunk.getPos().pack(), level.getGameTime());
   }

   /**
    * Returning true tells the level's unload hook to skip the unload. A chunk is kept when it is
    * already retained or portal tracking currently wants it.
    */
   @Override public boolean justifyRetainOnUnload(LevelChunk chunk) {
      long key = chunk.getPos().pack();
      if (justifylasers$remote.containsKey(key) || justifylasers$wanted().contains(key)) {
         justifyRetainRail(chunk);
         return true;
      }
      return false;
   }

   /**
    * Used when the server forgets a chunk. Only a real FULL chunk in the cache can be retained; a
    * null result or an empty placeholder means there is nothing to keep.
    */
   @Override public boolean justifyRetainIfNeeded(ChunkPos pos) {
      if (justifylasers$remote.containsKey(pos.pack())) return true;
      if (!justifylasers$wanted().contains(pos.pack())) return false;
      LevelChunk chunk = ((ClientChunkCache) (Object) this).getChunk(pos.x(), pos.z(), ChunkStatus.FULL, false);
      if (chunk == null || chunk instanceof EmptyLevelChunk) return false;
      justifyRetainRail(chunk);
      return true;
   }

   @Inject(method = "<init>", at = @At("RETURN"))
   private void justifylasers$radius(ClientLevel eventualLevel, int radius, CallbackInfo ci) {
      // Pads the view radius so the square test stays wider than the real view: radius 8 gives 11,
      // and radius 0 or 1 gives 5.
      justifylasers$radius = Math.max(2, radius) + 3;
   }

   /**
    * Runs at HEAD so the centre fields still describe the old view: retainLeaving tests chunks
    * against the old square through ordinary() and against the new centre through its arguments.
    */
   @Inject(method = "updateViewCenter", at = @At("HEAD"))
   private void justifylasers$center(int x, int z, CallbackInfo ci) {
      justifylasers$retainLeaving(x, z, justifylasers$radius);
      justifylasers$centerX = x;
      justifylasers$centerZ = z;
   }

   @Inject(method = "updateViewRadius", at = @At("HEAD"))
   private void justifylasers$distance(int radius, CallbackInfo ci) {
      // Same padding as the constructor. The old radius is still in the field while retainLeaving
      // runs.
      int actual = Math.max(2, radius) + 3;
      justifylasers$retainLeaving(justifylasers$centerX, justifylasers$centerZ, actual);
      justifylasers$radius = actual;
   }

   // Retains wanted chunks that are in the current view but fall outside the new one.
   @Unique private void justifylasers$retainLeaving(int x, int z, int radius) {
      LocalPlayer player = Minecraft.getInstance().player;
      if (player == null) return;
      // Copied into a new set so the wanted positions seen from the new centre can be added to it.
      HashSet<Long> wanted = new HashSet<>(justifylasers$wanted());
      // Asks for wanted chunks as seen from the middle of the new centre chunk at the player's eye
      // height; centre chunk x = 3 gives block x 3 * 16 + 8 = 56.0.
      wanted.addAll(PortalChunkTracking.wanted(level, new Vec3(x * 16 + 8.0D, player.getEyeY(), z * 16 + 8.0D)));
      ClientChunkCache cache = (ClientChunkCache) (Object) this;
      for (long key : wanted) {
         ChunkPos pos = ChunkPos.unpack(key);
         // Skips chunks that were outside the old view, since those are handled elsewhere, and
         // chunks that stay inside the new square.
         if (!justifylasers$ordinary(pos.x(), pos.z())
               || Math.abs(pos.x() - x) <= radius && Math.abs(pos.z() - z) <= radius) continue;
         LevelChunk chunk = cache.getChunk(pos.x(), pos.z(), ChunkStatus.FULL, false);
         if (chunk != null && !(chunk instanceof EmptyLevelChunk)) justifyRetainRail(chunk);
      }
   }

   @Unique private boolean justifylasers$ordinary(int x, int z) {
      // Square (not circular) test against the padded radius: with centre (0, 0) and radius 11,
      // chunk (11, -11) is ordinary and (12, 0) is not.
      return Math.abs(x - justifylasers$centerX) <= justifylasers$radius
            && Math.abs(z - justifylasers$centerZ) <= justifylasers$radius;
   }

   @Unique private Set<Long> justifylasers$wanted() {
      LocalPlayer player = Minecraft.getInstance().player;
      // With no player, nothing counts as wanted.
      return player == null ? Set.of() : PortalChunkTracking.wanted(level, player.getEyePosition());
   }

   @Inject(method = "replaceWithPacketData", at = @At("HEAD"), cancellable = true)
   private void justifylasers$remoteChunk(int x, int z, FriendlyByteBuf data,
         Map<Heightmap.Types, long[]> heightmap,
         Consumer<ClientboundLevelChunkPacketData.BlockEntityTagOutput> output,
         CallbackInfoReturnable<LevelChunk> cir) {
      long key = ChunkPos.pack(x, z);
      // A chunk inside the view is left to the normal path, and any retained copy of it is dropped
      // so two chunk objects do not exist for one position.
      if (justifylasers$ordinary(x, z)) {
         LevelChunk stale = justifylasers$remote.remove(key);
         if (stale != null) stale.clearAllBlockEntities();
         justifylasers$lastWanted.remove(key);
         return;
      }
      // Out-of-view chunks that are not wanted fall through to the normal handling.
      if (!justifylasers$wanted().contains(key)) return;
      justifylasers$lastWanted.put(key, level.getGameTime());
      // Reuses an existing retained chunk, so repeated packets for a position update the same
      // object in place.
      LevelChunk chunk = justifylasers$remote.computeIfAbsent(key, ignored -> new LevelChunk(level, new ChunkPos(x, z)));
      chunk.replaceWithPacketData(data, heightmap, output);
      justifylasers$loaded(chunk);
      level.onChunkLoaded(new ChunkPos(x, z));
      PortalTerrainCompatibility.loaded(level, x, z);
      // Setting a return value cancels the original method, so the chunk never enters the cache's
      // normal storage.
      cir.setReturnValue(chunk);
   }

   @Inject(method = "getChunk(IILnet/minecraft/world/level/chunk/status/ChunkStatus;Z)Lnet/minecraft/world/level/chunk/LevelChunk;",
         at = @At("RETURN"), cancellable = true)
   private void justifylasers$lookup(int x, int z, ChunkStatus status, boolean load,
         CallbackInfoReturnable<LevelChunk> cir) {
      // The retained map is used only when the normal lookup returns null or an empty placeholder,
      // so chunks in normal storage always win.
      if (cir.getReturnValue() == null || cir.getReturnValue() instanceof EmptyLevelChunk) {
         LevelChunk remote = justifylasers$remote.get(ChunkPos.pack(x, z));
         if (remote != null) cir.setReturnValue(remote);
      }
   }

   @Inject(method = "tick", at = @At("TAIL"))
   private void justifylasers$prune(BooleanSupplier hasTime, boolean tickChunks, CallbackInfo ci) {
      // Pruning runs only on game times divisible by 20 and only when something is retained.
      if (justifylasers$remote.isEmpty() || level.getGameTime() % 20L != 0L) return;
      Set<Long> wanted = justifylasers$wanted();
      // Wanted retained chunks get a fresh timestamp, so the age test below only removes chunks
      // that have gone unwanted.
      for (long key : wanted) if (justifylasers$remote.containsKey(key)) justifylasers$lastWanted.put(key, level.getGameTime());
      var iterator = justifylasers$remote.entrySet().iterator();
      while (iterator.hasNext()) {
         var entry = iterator.next();
         ChunkPos pos = entry.getValue().getPos();
         // A chunk is dropped when it is unwanted, outside the view and last wanted at least 100
         // ticks ago: last wanted at 1000, it survives the check at 1080 and is removed at 1100. A
         // missing time defaults to Long.MIN_VALUE / 2, which makes the chunk old at once without
         // overflowing the subtraction.
         if (!wanted.contains(entry.getKey()) && !justifylasers$ordinary(pos.x(), pos.z())
               && level.getGameTime() - justifylasers$lastWanted.getOrDefault(entry.getKey(), Long.MIN_VALUE / 2) >= 100L) {
            // Removed from the map before level.unload, because the unload hook retains any chunk
            // still in the map.
            iterator.remove();
            justifylasers$lastWanted.remove(entry.getKey());
            ClientChunkCache cache = (ClientChunkCache) (Object) this;
            // Records the chunk and every one of its section positions as removed, so the tracking
            // sets report it gone.
            cache.removedLoadedChunks().add(entry.getKey());
            for (int y = entry.getValue().getMinSectionY(); y <= entry.getValue().getMaxSectionY(); ++y)
               cache.removedEmptySections().add(SectionPos.asLong(pos.x(), y, pos.z()));
            PortalTerrainCompatibility.unloaded(level, pos.x(), pos.z());
            level.unload(entry.getValue());
            // Deferred light clearing is skipped if a chunk is present at the position again by
            // the time it runs. Otherwise light is disabled for the chunk, block and sky data are
            // cleared for every light section, and every section is marked empty.
            level.queueLightUpdate(() -> {
               if (cache.getChunk(pos.x(), pos.z(), ChunkStatus.FULL, false) != null) return;
               LevelLightEngine lights = cache.getLightEngine();
               lights.setLightEnabled(pos, false);
               for (int lightY = lights.getMinLightSection(); lightY < lights.getMaxLightSection(); ++lightY) {
                  SectionPos section = SectionPos.of(pos, lightY);
                  lights.queueSectionData(LightLayer.BLOCK, section, null);
                  lights.queueSectionData(LightLayer.SKY, section, null);
               }
               for (int sectionY = level.getMinSectionY(); sectionY <= level.getMaxSectionY(); ++sectionY)
                  lights.updateSectionStatus(SectionPos.of(pos, sectionY), true);
            });
         }
      }
   }

   /**
    * Marks a chunk as loaded in the tracking sets and classifies each section as empty or not.
    * Each section is removed from the opposite set, so it ends up in only one of the two.
    */
   @Unique private void justifylasers$loaded(LevelChunk chunk) {
      ClientChunkCache cache = (ClientChunkCache) (Object) this;
      ChunkPos pos = chunk.getPos();
      cache.removedLoadedChunks().remove(pos.pack());
      cache.addedLoadedChunks().add(pos.pack());
      LevelChunkSection[] sections = chunk.getSections();
      for (int index = 0; index < sections.length; ++index) {
         long section = SectionPos.asLong(pos.x(), chunk.getSectionYFromSectionIndex(index), pos.z());
         if (sections[index].hasOnlyAir()) {
            cache.removedEmptySections().remove(section);
            cache.addedEmptySections().add(section);
         } else {
            cache.addedEmptySections().remove(section);
            cache.removedEmptySections().add(section);
         }
      }
   }

   /**
    * Runs at HEAD, before the sets flip: any retained chunk whose position was put in the removed
    * set is marked loaded again, so it is not dropped. toLongArray iterates over a copy, because
    * loaded() removes entries from that same set.
    */
   @Inject(method = "flipUpdateTrackingSets", at = @At("HEAD"))
   private void justifylasers$retainedUpdates(CallbackInfo ci) {
      ClientChunkCache cache = (ClientChunkCache) (Object) this;
      if (cache.removedLoadedChunks().isEmpty()) return;
      for (long key : cache.removedLoadedChunks().toLongArray()) {
         LevelChunk chunk = justifylasers$remote.get(key);
         if (chunk != null) justifylasers$loaded(chunk);
      }
   }

   @Inject(method = "onSectionEmptinessChanged", at = @At("HEAD"))
   private void justifylasers$remoteSection(int x, int sectionY, int z, boolean empty, CallbackInfo ci) {
      // Only retained out-of-view chunks are mirrored here; chunks in the view are left to the
      // normal update.
      if (justifylasers$ordinary(x, z) || !justifylasers$remote.containsKey(ChunkPos.pack(x, z))) return;
      ClientChunkCache cache = (ClientChunkCache) (Object) this;
      long section = SectionPos.asLong(x, sectionY, z);
      if (empty) {
         cache.removedEmptySections().remove(section);
         cache.addedEmptySections().add(section);
      } else {
         cache.addedEmptySections().remove(section);
         cache.removedEmptySections().add(section);
      }
   }
}
