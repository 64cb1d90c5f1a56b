/*
 * Ties the mod's world-view rendering into the level extractor. It adds WorldGeometry extraction
 * to each extract call, hides the block outline while a portal or tag gun is held, and forwards
 * resource reloads and dirty-section notices to PortalRenderWorlds. The dirty hooks run at HEAD
 * without cancelling, so vanilla still processes every notice. For extractors that
 * PortalRenderWorlds owns, the chunk cache's update-tracking flip is skipped, so only extractors
 * it does not own advance those sets.
 */
package net.draviria.justifylasers.mixin.client;

import net.draviria.justifylasers.client.render.PortalRenderWorlds;
import net.draviria.justifylasers.client.render.WorldGeometry;
import net.draviria.justifylasers.item.PortalGunItem;
import net.draviria.justifylasers.item.TagGunItem;
import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientChunkCache;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.extract.LevelExtractor;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.server.packs.resources.ResourceManager;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LevelExtractor.class)
public abstract class PortalWorldUpdatesMixin {
	/**
	 * The render state this extractor fills. It is shadowed so that WorldGeometry can add to the
	 * same state.
	 */
	@Shadow @Final
	private LevelRenderState levelRenderState;

	/**
	 * At RETURN, so WorldGeometry runs after vanilla has filled levelRenderState for this frame.
	 */
	@Inject(method = "extract", at = @At("RETURN"))
	private void justifylasers$extractWorldGeometry(DeltaTracker ticks, Camera camera, float delta, CallbackInfo ci) {
		WorldGeometry.extract(levelRenderState, camera, delta);
	}

	@Inject(method = "extractBlockOutline", at = @At("HEAD"), cancellable = true)
	private void justifylasers$gunOutline(CallbackInfo ci) {
		LocalPlayer player = Minecraft.getInstance().player;
		// Any one of the four checks is enough, so the outline is hidden when either hand holds
		// either gun, even if the other hand holds an ordinary item.
		if (player != null && (player.getMainHandItem().getItem() instanceof PortalGunItem
				|| player.getOffhandItem().getItem() instanceof PortalGunItem
				|| player.getMainHandItem().getItem() instanceof TagGunItem
				|| player.getOffhandItem().getItem() instanceof TagGunItem)) ci.cancel();
	}

	@Inject(method = "onResourceManagerReload", at = @At("HEAD"))
	private void justifylasers$reloadViews(ResourceManager resources, CallbackInfo ci) {
		PortalRenderWorlds.reload((LevelExtractor) (Object) this, resources);
	}

	@Inject(method = "setSectionDirty(IIIZ)V", at = @At("HEAD"))
	private void justifylasers$remoteMeshes(int x, int y, int z, boolean fromPlayer, CallbackInfo ci) {
		PortalRenderWorlds.invalidate((LevelExtractor) (Object) this, x, y, z);
	}

	@Inject(method = "setBlockDirty(Lnet/minecraft/core/BlockPos;Z)V", at = @At("HEAD"))
	private void justifylasers$sodiumBlock(BlockPos pos, boolean fromPlayer, CallbackInfo ci) {
		// Subtraction and addition bind tighter than the shift, so each bound is (coordinate ± 1)
		// >> 4. This pads the block by one and converts to section coordinates. For example, x =
		// 16 gives 15 >> 4 = 0 and 17 >> 4 = 1, which covers both sections, while x = 20 gives 1
		// and 1. The arithmetic shift also handles negatives: x = 0 gives -1 >> 4 = -1.
		PortalRenderWorlds.invalidateSodiumRange((LevelExtractor) (Object) this,
				pos.getX() - 1 >> 4, pos.getY() - 1 >> 4, pos.getZ() - 1 >> 4,
				pos.getX() + 1 >> 4, pos.getY() + 1 >> 4, pos.getZ() + 1 >> 4);
	}

	@Inject(method = "setBlocksDirty", at = @At("HEAD"))
	private void justifylasers$sodiumBlocks(int x0, int y0, int z0, int x1, int y1, int z1, CallbackInfo ci) {
		// Uses the same padding for a block range: the box grows by one block on every side before
		// conversion to section coordinates.
		PortalRenderWorlds.invalidateSodiumRange((LevelExtractor) (Object) this,
				x0 - 1 >> 4, y0 - 1 >> 4, z0 - 1 >> 4,
				x1 + 1 >> 4, y1 + 1 >> 4, z1 + 1 >> 4);
	}

	@Inject(method = "setSectionDirtyWithNeighbors", at = @At("HEAD"))
	private void justifylasers$sodiumNeighbors(int x, int y, int z, CallbackInfo ci) {
		// These arguments are already section coordinates, so the ring of neighbouring sections is
		// added directly, without shifting.
		PortalRenderWorlds.invalidateSodiumRange((LevelExtractor) (Object) this, x - 1, y - 1, z - 1, x + 1, y + 1, z + 1);
	}

	/**
	 * A redirect rather than an inject, so the call can be left out entirely for extractors that
	 * PortalRenderWorlds owns.
	 */
	@Redirect(method = "extract", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/multiplayer/ClientChunkCache;flipUpdateTrackingSets()V"))
	private void justifylasers$keepMainChunkUpdates(ClientChunkCache chunks) {
		if (!PortalRenderWorlds.owns((LevelExtractor) (Object) this)) chunks.flipUpdateTrackingSets();
	}
}
