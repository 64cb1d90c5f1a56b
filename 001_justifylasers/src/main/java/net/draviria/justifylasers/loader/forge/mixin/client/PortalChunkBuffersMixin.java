/*
 * Gives section dispatchers whose renderer is a portal renderer a private two-pack buffer pool
 * instead of the shared one in RenderBuffers, and shuts that pool down safely. dispose() marks the
 * pool retired once, then drains its free packs on the client main thread. After retirement,
 * returned packs are closed rather than released. Uploads close their data and complete at once,
 * and late upload tasks go to the main thread. Main-game dispatchers never get an owned pool, so
 * every hook leaves them on vanilla behaviour.
 */
package net.draviria.justifylasers.loader.forge.mixin.client;

import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexBuffer;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import net.draviria.justifylasers.loader.forge.client.render.PortalRenderWorlds;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.SectionBufferBuilderPack;
import net.minecraft.client.renderer.SectionBufferBuilderPool;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;
import net.minecraft.util.thread.ProcessorMailbox;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Keeps portal chunk meshing independent from the main game's terrain buffer pool. */
@Mixin(SectionRenderDispatcher.class)
public abstract class PortalChunkBuffersMixin {

    @Shadow @Final private LevelRenderer renderer;
    @Shadow @Final private ProcessorMailbox<Runnable> mailbox;
    /**
     * Non-null only for portal-owned dispatchers; every retirement check tests it first, so the
     * shared pool is never affected.
     */
    @Unique private SectionBufferBuilderPool justifylasers$ownedTerrainPool;
    /**
     * Set once by dispose; volatile so builder and upload threads see it without taking the pool
     * lock.
     */
    @Unique private volatile boolean justifylasers$terrainPoolRetired;

    private SectionBufferBuilderPool justifylasers$separateTerrainPool(RenderBuffers storage) {
        // Main-game dispatchers keep the shared pool and leave the owned field null.
        if (!PortalRenderWorlds.owns(renderer)) return storage.sectionBufferPool();
        // Two packs of its own, so portal meshing never takes packs from the main game's pool.
        justifylasers$ownedTerrainPool = SectionBufferBuilderPool.allocate(2);
        return justifylasers$ownedTerrainPool;
    }

    @Inject(method = "dispose()V", at = @At("HEAD"))
    private void justifylasers$retireTerrainPool(CallbackInfo ci) {
        SectionBufferBuilderPool pool = justifylasers$ownedTerrainPool;
        if (pool == null) return;
        // Checked and set under the pool lock, so a second dispose returns early and
        // finishLateUpload sees a settled flag when choosing a queue.
        synchronized (pool) {
            if (justifylasers$terrainPoolRetired) return;
            justifylasers$terrainPoolRetired = true;
        }
        // Runs on the client main thread, since the mailbox is closed by dispose. It closes only
        // packs currently free; packs still in use are closed when returned.
        Minecraft.getInstance().execute(() -> {
            // acquire returning null ends the drain once no free pack is left.
            SectionBufferBuilderPack pack;
            while ((pack = pool.acquire()) != null) pack.close();
        });
    }

    private void justifylasers$returnTerrainPack(SectionBufferBuilderPool pool, SectionBufferBuilderPack pack) {
        // Only packs from the retired owned pool are closed; a live owned pool or the shared pool
        // gets the pack back.
        if (pool == justifylasers$ownedTerrainPool && justifylasers$terrainPoolRetired) {
            pack.close();
        } else {
            pool.release(pack);
        }
    }

    @Inject(
        method = "uploadSectionLayer(Lcom/mojang/blaze3d/vertex/MeshData;Lcom/mojang/blaze3d/vertex/VertexBuffer;)Ljava/util/concurrent/CompletableFuture;",
        at = @At("HEAD"),
        cancellable = true
    )
    private void justifylasers$discardRetiredVertices(MeshData buffer, VertexBuffer target,
                                                      CallbackInfoReturnable<CompletableFuture<Void>> cir) {
        // After retirement the mesh is closed to free its memory, and a completed future is
        // returned so the upload never reaches the target buffer.
        if (justifylasers$ownedTerrainPool != null && justifylasers$terrainPoolRetired) {
            buffer.close();
            cir.setReturnValue(CompletableFuture.completedFuture(null));
        }
    }

    @Inject(
        method = "uploadSectionIndexBuffer(Lcom/mojang/blaze3d/vertex/ByteBufferBuilder$Result;Lcom/mojang/blaze3d/vertex/VertexBuffer;)Ljava/util/concurrent/CompletableFuture;",
        at = @At("HEAD"),
        cancellable = true
    )
    private void justifylasers$discardRetiredIndices(ByteBufferBuilder.Result buffer, VertexBuffer target,
                                                     CallbackInfoReturnable<CompletableFuture<Void>> cir) {
        // Same treatment for sorted index data, which is closed and reported done without
        // uploading.
        if (justifylasers$ownedTerrainPool != null && justifylasers$terrainPoolRetired) {
            buffer.close();
            cir.setReturnValue(CompletableFuture.completedFuture(null));
        }
    }

    private CompletableFuture<Void> justifylasers$finishLateUpload(Runnable upload, Executor queue) {
        SectionBufferBuilderPool pool = justifylasers$ownedTerrainPool;
        // Without an owned pool the upload runs on the given executor as usual.
        if (pool == null) return CompletableFuture.runAsync(upload, queue);
        return CompletableFuture.runAsync(upload, task -> {
            // The lock ties the queue choice to retirement: once dispose sets the flag, no task
            // goes to the given queue and each is sent to the client main thread instead.
            synchronized (pool) {
                if (justifylasers$terrainPoolRetired) Minecraft.getInstance().execute(task);
                else queue.execute(task);
            }
        });
    }
}
