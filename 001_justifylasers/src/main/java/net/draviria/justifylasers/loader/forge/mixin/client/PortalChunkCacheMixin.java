/*
 * Keeps client chunks that portal tracking wants but that lie outside the normal view window,
 * holding them in a side map the vanilla cache never evicts. Before the window moves, the
 * view-center and view-radius hooks copy chunks that are about to leave into the map. Packet hooks
 * send wanted out-of-window chunk data into it, and chunk lookups fall back to it. The tick hook
 * unloads entries once they have gone unwanted long enough, and the stored center and radius must
 * track vanilla's for the window test to hold.
 */
package net.draviria.justifylasers.loader.forge.mixin.client;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import net.draviria.justifylasers.loader.forge.client.RemoteRailChunks;
import net.draviria.justifylasers.loader.forge.client.compat.PortalTerrainCompatibility;
import net.draviria.justifylasers.loader.forge.portal.PortalChunkTracking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientChunkCache;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.game.ClientboundLevelChunkPacketData;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.EmptyLevelChunk;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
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
	 * Retained out-of-window chunks keyed by packed ChunkPos; lastWanted holds the game time each
	 * key was last wanted, which drives the grace period in the prune hook.
	 */
	@Unique private final Map<Long, LevelChunk> justifylasers$remote = new LinkedHashMap<>();
	@Unique private final Map<Long, Long> justifylasers$lastWanted = new HashMap<>();
	/**
	 * Copy of the view window: the center chunk and a half-width three wider than the view
	 * distance, never below five.
	 */
	@Unique private int justifylasers$centerX, justifylasers$centerZ, justifylasers$radius;

	@Override
	public void justifyRetainRail(final LevelChunk chunk) {
		// Replaces any chunk already kept at the same position and restarts its grace period at
		// the current game time.
		justifylasers$remote.put(chunk.getPos().toLong(), chunk);
		justifylasers$lastWanted.put(chunk.getPos().toLong(), level.getGameTime());
	}

	@Inject(method = "<init>(Lnet/minecraft/client/multiplayer/ClientLevel;I)V", at = @At("RETURN"))
	private void justifylasers$radius(final ClientLevel world, final int distance, final CallbackInfo ci) {
		// Example: a distance of 8 gives 11, while 0 or 1 still gives 5.
		justifylasers$radius = Math.max(2, distance) + 3;
	}

	@Inject(method = "updateViewCenter(II)V", at = @At("HEAD"))
	private void justifylasers$center(final int x, final int z, final CallbackInfo ci) {
		// Runs before the fields change, so justifylasers$ordinary still tests against the old
		// window and picks chunks that are in view now but fall outside the new one.
		justifylasers$retainLeaving(x, z, justifylasers$radius);
		justifylasers$centerX = x;
		justifylasers$centerZ = z;
	}

	@Inject(method = "updateViewRadius(I)V", at = @At("HEAD"))
	private void justifylasers$distance(final int distance, final CallbackInfo ci) {
		final int radius = Math.max(2, distance) + 3;
		// The old center is kept because only the radius changes here.
		justifylasers$retainLeaving(justifylasers$centerX, justifylasers$centerZ, radius);
		justifylasers$radius = radius;
	}

	@Unique
	private void justifylasers$retainLeaving(final int x, final int z, final int radius) {
		final var player = Minecraft.getInstance().player;
		if (player == null) return;
		final var wanted = new HashSet<>(justifylasers$wanted());
		wanted.addAll(PortalChunkTracking.wanted(level,
				new Vec3(x * 16 + 8, player.getEyeY(), z * 16 + 8)));
		final var cache = (ClientChunkCache) (Object) this;
		for (final long key : wanted) {
			final var pos = new ChunkPos(key);
			if (justifylasers$ordinary(pos.x, pos.z)
					&& (Math.abs(pos.x - x) > radius || Math.abs(pos.z - z) > radius)) {
				// Because create is false, only chunks already held are taken, and null or empty
				// placeholder chunks are skipped.
				final var chunk = cache.getChunk(pos.x, pos.z, ChunkStatus.FULL, false);
				if (chunk != null && !(chunk instanceof EmptyLevelChunk)) justifyRetainRail(chunk);
			}
		}
	}

	@Unique
	private boolean justifylasers$ordinary(final int x, final int z) {
		return Math.abs(x - justifylasers$centerX) <= justifylasers$radius
				&& Math.abs(z - justifylasers$centerZ) <= justifylasers$radius;
	}

	@Unique
	private Set<Long> justifylasers$wanted() {
		final var player = Minecraft.getInstance().player;
		return player == null ? Set.of()
				: PortalChunkTracking.wanted(level, player.getEyePosition());
	}

	@Inject(method = "replaceWithPacketData(IILnet/minecraft/network/FriendlyByteBuf;"
			+ "Lnet/minecraft/nbt/CompoundTag;"
			+ "Ljava/util/function/Consumer;)Lnet/minecraft/world/level/chunk/LevelChunk;", at = @At("HEAD"), cancellable = true)
	private void justifylasers$remoteChunk(final int x, final int z, final FriendlyByteBuf buffer,
			final CompoundTag heightmaps,
			final Consumer<ClientboundLevelChunkPacketData.BlockEntityTagOutput> blockEntities,
			final CallbackInfoReturnable<LevelChunk> cir) {
		final long key = ChunkPos.asLong(x, z);
		// Inside the window vanilla owns the chunk, so any remote copy is dropped with its block
		// entities cleared and the normal path runs.
		if (justifylasers$ordinary(x, z)) {
			final var old = justifylasers$remote.remove(key);
			if (old != null) old.clearAllBlockEntities();
			justifylasers$lastWanted.remove(key);
			return;
		}
		// Chunks that are neither in the window nor wanted fall through to vanilla handling.
		if (!justifylasers$wanted().contains(key)) return;
		justifylasers$lastWanted.put(key, level.getGameTime());
		// A kept chunk is reused and overwritten in place, and setting the return value cancels
		// the vanilla method, so this data never enters vanilla storage.
		final var chunk = justifylasers$remote.computeIfAbsent(key, ignored -> new LevelChunk(level, new ChunkPos(x, z)));
		chunk.replaceWithPacketData(buffer, heightmaps, blockEntities);
		level.onChunkLoaded(new ChunkPos(x, z));
		PortalTerrainCompatibility.loaded(level, x, z);
		cir.setReturnValue(chunk);
	}

	@Inject(method = "getChunk(IILnet/minecraft/world/level/chunk/status/ChunkStatus;Z)Lnet/minecraft/world/level/chunk/LevelChunk;", at = @At("RETURN"), cancellable = true)
	private void justifylasers$lookup(final int x, final int z, final ChunkStatus status, final boolean create,
			final CallbackInfoReturnable<LevelChunk> cir) {
		// When vanilla answers null or an empty placeholder, callers asking for a retained
		// position get the remote chunk instead.
		if (cir.getReturnValue() == null || cir.getReturnValue() instanceof EmptyLevelChunk) {
			final var remote = justifylasers$remote.get(ChunkPos.asLong(x, z));
			if (remote != null) cir.setReturnValue(remote);
		}
	}

	@Inject(method = "tick(Ljava/util/function/BooleanSupplier;Z)V", at = @At("TAIL"))
	private void justifylasers$prune(final BooleanSupplier shouldKeepTicking, final boolean tickChunks,
			final CallbackInfo ci) {
		// Runs once every 20 game ticks, and not at all when nothing is retained.
		if (justifylasers$remote.isEmpty() || level.getGameTime() % 20 != 0) return;
		final var wanted = justifylasers$wanted();
		for (final long key : justifylasers$remote.keySet())
			if (wanted.contains(key)) justifylasers$lastWanted.put(key, level.getGameTime());
		justifylasers$remote.entrySet().removeIf(entry -> {
			final var pos = entry.getValue().getPos();
			// An entry stays while it is wanted, back inside the window, or was wanted within the
			// last 100 ticks; a key with no recorded time counts as long unwanted. Example: last
			// wanted at tick 400, it is kept when checked at 480 and removed at 500.
			if (wanted.contains(entry.getKey()) || justifylasers$ordinary(pos.x, pos.z)
					|| level.getGameTime() - justifylasers$lastWanted.getOrDefault(entry.getKey(), -4611686018427387904L) < 100) return false;
			justifylasers$lastWanted.remove(entry.getKey());
			// Compatibility code is told before the level unloads the chunk.
			PortalTerrainCompatibility.unloaded(level, pos.x, pos.z);
			level.unload(entry.getValue());
			return true;
		});
	}
}
