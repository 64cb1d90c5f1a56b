/*
 * Keeps chunks outside the normal client view square loaded while portals need them. Besides
 * vanilla storage, the cache holds a map of retained remote chunks and the game time each was last
 * wanted, and PortalChunkTracking.wanted decides which chunk keys count as wanted from a position.
 * A chunk is adopted when the view center or radius moves away from it, when a forget packet or
 * unload would drop it, or when its packet arrives for a wanted position outside the square.
 * Lookups fall back to this map, the update-tracking sets treat retained chunks as loaded, and
 * tick unloads chunks that have gone unwanted for 100 game ticks.
 */
package net.draviria.justifylasers.mixin.client;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import net.draviria.justifylasers.client.RemoteRailChunks;
import net.draviria.justifylasers.client.compat.PortalTerrainCompatibility;
import net.draviria.justifylasers.portal.PortalChunkTracking;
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
     * Retained chunks keyed by packed ChunkPos; the prune walks them in insertion order.
     */
    @Unique private final Map<Long, LevelChunk> justifylasers$remote = new LinkedHashMap<>();
    /**
     * Game time at which each retained key was last wanted, read by the age test in the prune.
     */
    @Unique private final Map<Long, Long> justifylasers$lastWanted = new HashMap<>();
    /**
     * Center and radius of the ordinary square. The radius is the view distance, raised to at
     * least 2, plus 3.
     */
    @Unique private int justifylasers$centerX, justifylasers$centerZ, justifylasers$radius;

    /**
     * Adopts a chunk into the remote map and stamps it as wanted now. The first chunk stored at a
     * position stays, and later duplicates are never stored.
     */
    @Override
    public void justifyRetainRail(LevelChunk chunk) {
        LevelChunk existing = justifylasers$remote.putIfAbsent(chunk.getPos().pack(), chunk);
        // Another chunk is already retained at this position; drop the duplicate's block entities.
        if (existing != null && existing != chunk) chunk.clearAllBlockEntities();
        justifylasers$lastWanted.put(chunk.getPos().pack(), level.getGameTime());
    }

    /**
     * Keeps an unloading chunk only if it is already retained or wanted from the player's eye. In
     * that case it is adopted, or its timestamp is refreshed, and true is returned.
     */
    @Override
    public boolean justifyRetainOnUnload(LevelChunk chunk) {
        long key = chunk.getPos().pack();
        if (!justifylasers$remote.containsKey(key) && !justifylasers$wanted().contains(key)) return false;
        justifyRetainRail(chunk);
        return true;
    }

    /**
     * Returns true when the chunk at this position should be kept: at once if it is already
     * retained, false if it is unwanted, and for a wanted key only after adopting a real chunk
     * that vanilla still holds (not null and not an EmptyLevelChunk).
     */
    @Override
    public boolean justifyRetainIfNeeded(ChunkPos position) {
        long key = position.pack();
        if (justifylasers$remote.containsKey(key)) return true;
        if (!justifylasers$wanted().contains(key)) return false;

        // Keep the still-loaded chunk instead of letting it be forgotten.
        ClientChunkCache accessor = (ClientChunkCache) (Object) this;
        LevelChunk owned = accessor.getChunk(position.x(), position.z(), ChunkStatus.FULL, false);
        if (owned == null || owned instanceof EmptyLevelChunk) return false;
        justifyRetainRail(owned);
        return true;
    }

    /**
     * For example, distance 8 gives max(2,8)+3 = 11, and distance 0 gives 5.
     */
    @Inject(method = "<init>", at = @At("RETURN"))
    private void justifylasers$radius(ClientLevel level, int distance, CallbackInfo ci) {
        justifylasers$radius = Math.max(2, distance) + 3;
    }

    /**
     * Runs at HEAD, before vanilla moves its storage, so chunks about to leave can still be found
     * and adopted. The stored center is updated only afterwards, because the leaving test compares
     * against the old square.
     */
    @Inject(method = "updateViewCenter", at = @At("HEAD"))
    private void justifylasers$center(int x, int z, CallbackInfo ci) {
        justifylasers$retainLeaving(x, z, justifylasers$radius);
        justifylasers$centerX = x;
        justifylasers$centerZ = z;
    }

    /**
     * Follows the same order as the center hook: adopt using the new radius against the old
     * square, then store the new radius.
     */
    @Inject(method = "updateViewRadius", at = @At("HEAD"))
    private void justifylasers$distance(int distance, CallbackInfo ci) {
        int radius = Math.max(2, distance) + 3;
        justifylasers$retainLeaving(justifylasers$centerX, justifylasers$centerZ, radius);
        justifylasers$radius = radius;
    }

    @Unique
    private void justifylasers$retainLeaving(int x, int z, int radius) {
        LocalPlayer player = Minecraft.getInstance().player;
        // With no local player there is no eye position, so nothing is adopted.
        if (player == null) return;
        Set<Long> wanted = new HashSet<>(justifylasers$wanted());
        wanted.addAll(PortalChunkTracking.wanted(level,
                new Vec3(x * 16 + 8, player.getEyeY(), z * 16 + 8)));
        ClientChunkCache cache = (ClientChunkCache) (Object) this;
        for (long key : wanted) {
            ChunkPos pos = ChunkPos.unpack(key);
            if (justifylasers$ordinary(pos.x(), pos.z())
                    && (Math.abs(pos.x() - x) > radius || Math.abs(pos.z() - z) > radius)) {
                // Only chunks vanilla still holds as real chunks are adopted; null and
                // EmptyLevelChunk results are skipped.
                LevelChunk chunk = cache.getChunk(pos.x(), pos.z(), ChunkStatus.FULL, false);
                if (chunk != null && !(chunk instanceof EmptyLevelChunk)) justifyRetainRail(chunk);
            }
        }
    }

    @Unique
    private boolean justifylasers$ordinary(int x, int z) {
        return Math.abs(x - justifylasers$centerX) <= justifylasers$radius
                && Math.abs(z - justifylasers$centerZ) <= justifylasers$radius;
    }

    @Unique
    private Set<Long> justifylasers$wanted() {
        LocalPlayer player = Minecraft.getInstance().player;
        return player == null ? Set.of() : PortalChunkTracking.wanted(level, player.getEyePosition());
    }

    /**
     * Intercepts chunk packets before vanilla handles them. Inside the square, any retained copy
     * is dropped and vanilla proceeds. Outside it, unwanted packets also go to vanilla. Wanted
     * ones are loaded into the remote map, reusing any chunk object already stored at that key,
     * and setting the return value cancels vanilla.
     */
    @Inject(method = "replaceWithPacketData", at = @At("HEAD"), cancellable = true)
    private void justifylasers$remoteChunk(int x, int z, FriendlyByteBuf buffer,
            Map<Heightmap.Types, long[]> heightmaps,
            Consumer<ClientboundLevelChunkPacketData.BlockEntityTagOutput> blockEntities,
            CallbackInfoReturnable<LevelChunk> cir) {
        long key = ChunkPos.pack(x, z);
        if (justifylasers$ordinary(x, z)) {
            LevelChunk old = justifylasers$remote.remove(key);
            // Clears the block entities of the dropped retained copy before vanilla's own chunk
            // takes over the position.
            if (old != null) old.clearAllBlockEntities();
            justifylasers$lastWanted.remove(key);
            return;
        }
        if (!justifylasers$wanted().contains(key)) return;

        // Record when the chunk was last wanted, for the prune in tick.
        justifylasers$lastWanted.put(key, level.getGameTime());
        LevelChunk chunk = justifylasers$remote.computeIfAbsent(key,
                ignored -> new LevelChunk(level, new ChunkPos(x, z)));
        chunk.replaceWithPacketData(buffer, heightmaps, blockEntities);
        // Registers the chunk and its sections in the update-tracking sets before the level and
        // compatibility hooks hear that it loaded.
        justifylasers$loaded(chunk);
        level.onChunkLoaded(new ChunkPos(x, z));
        PortalTerrainCompatibility.loaded(level, x, z);
        cir.setReturnValue(chunk);
    }

    /**
     * Falls back to the remote map only when vanilla finds nothing real. A null or EmptyLevelChunk
     * result is replaced by the retained chunk, while a real vanilla chunk always wins; the create
     * flag plays no part.
     */
    @Inject(method = "getChunk(IILnet/minecraft/world/level/chunk/status/ChunkStatus;Z)Lnet/minecraft/world/level/chunk/LevelChunk;",
            at = @At("RETURN"), cancellable = true)
    private void justifylasers$lookup(int x, int z, ChunkStatus status, boolean create,
            CallbackInfoReturnable<LevelChunk> cir) {
        if (cir.getReturnValue() == null || cir.getReturnValue() instanceof EmptyLevelChunk) {
            LevelChunk remote = justifylasers$remote.get(ChunkPos.pack(x, z));
            if (remote != null) cir.setReturnValue(remote);
        }
    }

    @Inject(method = "tick", at = @At("TAIL"))
    private void justifylasers$prune(BooleanSupplier shouldKeepTicking, boolean tickChunks, CallbackInfo ci) {
        // Runs at most once every 20 game ticks, and not at all while nothing is retained.
        if (justifylasers$remote.isEmpty() || level.getGameTime() % 20 != 0) return;
        Set<Long> wanted = justifylasers$wanted();
        // Still-wanted retained chunks get a fresh timestamp first, so the age test below only
        // ages chunks that have stopped being wanted.
        for (long key : wanted) {
            if (justifylasers$remote.containsKey(key)) {
                justifylasers$lastWanted.put(key, level.getGameTime());
            }
        }
        Iterator<Map.Entry<Long, LevelChunk>> it = justifylasers$remote.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Long, LevelChunk> entry = it.next();
            ChunkPos pos = entry.getValue().getPos();
            // A chunk is kept if it is wanted, inside the square, or last wanted fewer than 100
            // ticks ago. For example, if it was last wanted at 950, at 1040 the age of 90 keeps
            // it, and at 1060 the age of 110 removes it. The default of -2^62 for a missing stamp
            // makes the age huge without overflowing the subtraction, so an unstamped chunk is
            // never kept by age.
            if (wanted.contains(entry.getKey()) || justifylasers$ordinary(pos.x(), pos.z())
                    || level.getGameTime() - justifylasers$lastWanted.getOrDefault(entry.getKey(), -4611686018427387904L) < 100) {
                continue;
            }
            // Removal goes through the iterator so the map can shrink during the walk.
            it.remove();
            justifylasers$lastWanted.remove(entry.getKey());

            ClientChunkCache cache = (ClientChunkCache) (Object) this;
            // Marks the chunk and each of its sections as removed in the tracking sets, the
            // reverse of justifylasers$loaded.
            cache.removedLoadedChunks().add(entry.getKey());
            for (int y = entry.getValue().getMinSectionY(); y <= entry.getValue().getMaxSectionY(); ++y) {
                cache.removedEmptySections().add(SectionPos.asLong(pos.x(), y, pos.z()));
            }
            PortalTerrainCompatibility.unloaded(level, pos.x(), pos.z());
            level.unload(entry.getValue());
            // The light cleanup is queued and first checks whether a chunk is present again at
            // that position; if one is, its light is left alone.
            level.queueLightUpdate(() -> {
                if (cache.getChunk(pos.x(), pos.z(), ChunkStatus.FULL, false) != null) return;
                LevelLightEngine lighting = cache.getLightEngine();
                lighting.setLightEnabled(pos, false);
                // Light sections run from the minimum inclusive to the maximum exclusive, and
                // block and sky data are both cleared. Then every level section from the minimum
                // to the maximum inclusive gets a status update with true.
                for (int light = lighting.getMinLightSection(); light < lighting.getMaxLightSection(); ++light) {
                    SectionPos section = SectionPos.of(pos, light);
                    lighting.queueSectionData(LightLayer.BLOCK, section, null);
                    lighting.queueSectionData(LightLayer.SKY, section, null);
                }
                for (int y = level.getMinSectionY(); y <= level.getMaxSectionY(); ++y) {
                    lighting.updateSectionStatus(SectionPos.of(pos, y), true);
                }
            });
        }
    }

    @Unique
    private void justifylasers$loaded(LevelChunk chunk) {
        ClientChunkCache cache = (ClientChunkCache) (Object) this;
        ChunkPos pos = chunk.getPos();
        cache.removedLoadedChunks().remove(pos.pack());
        cache.addedLoadedChunks().add(pos.pack());
        LevelChunkSection[] sections = chunk.getSections();
        for (int i = 0; i < sections.length; ++i) {
            long key = SectionPos.asLong(pos.x(), chunk.getSectionYFromSectionIndex(i), pos.z());
            if (sections[i].hasOnlyAir()) {
                cache.removedEmptySections().remove(key);
                cache.addedEmptySections().add(key);
            } else {
                cache.addedEmptySections().remove(key);
                cache.removedEmptySections().add(key);
            }
        }
    }

    /**
     * Before vanilla flips its tracking sets, any retained chunk listed as removed is registered
     * as loaded again, which also takes it off the removed list. The keys are copied to an array
     * first, because justifylasers$loaded removes from that same set during the loop.
     */
    @Inject(method = "flipUpdateTrackingSets", at = @At("HEAD"))
    private void justifylasers$retainedUpdates(CallbackInfo ci) {
        ClientChunkCache cache = (ClientChunkCache) (Object) this;
        if (cache.removedLoadedChunks().isEmpty()) return;
        for (long key : cache.removedLoadedChunks().toLongArray()) {
            LevelChunk retained = justifylasers$remote.get(key);
            if (retained != null) justifylasers$loaded(retained);
        }
    }

    /**
     * Keeps empty-section tracking current for retained chunks outside the square, using the same
     * added/removed rule as justifylasers$loaded. Chunks inside the square, and positions that are
     * not retained, are left to vanilla.
     */
    @Inject(method = "onSectionEmptinessChanged", at = @At("HEAD"))
    private void justifylasers$remoteSection(int x, int y, int z, boolean empty, CallbackInfo ci) {
        if (justifylasers$ordinary(x, z) || !justifylasers$remote.containsKey(ChunkPos.pack(x, z))) return;
        ClientChunkCache cache = (ClientChunkCache) (Object) this;
        long key = SectionPos.asLong(x, y, z);
        if (empty) {
            cache.removedEmptySections().remove(key);
            cache.addedEmptySections().add(key);
        } else {
            cache.addedEmptySections().remove(key);
            cache.removedEmptySections().add(key);
        }
    }
}
