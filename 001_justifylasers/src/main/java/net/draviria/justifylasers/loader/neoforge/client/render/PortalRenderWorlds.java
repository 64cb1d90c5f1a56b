/*
 * Keeps a registry of extra level renderers, one per portal position, created on first request by
 * get and closed once retain drops their key. Each View ties a new LevelRenderer to its own
 * LevelRenderState through a mixin accessor, and updateChunks feeds it chunk-loading changes taken
 * from the main render state. Every call into a view's extractor runs inside withRenderer, which
 * points the client's level renderer field at the view's renderer and restores the previous one in
 * a finally block. The invalidate and reload hooks pass on only events whose source is the
 * client's main extractor.
 */
package net.draviria.justifylasers.loader.neoforge.client.render;

import com.mojang.blaze3d.pipeline.RenderTarget;

import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import net.draviria.justifylasers.loader.neoforge.mixin.client.MirrorClientAccess;
import net.draviria.justifylasers.loader.neoforge.mixin.client.MirrorFrustumAccess;
import net.draviria.justifylasers.loader.neoforge.platform.Platform;
import net.minecraft.client.Minecraft;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.renderer.GlobalSettingsUniform;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.ProjectionMatrixBuffer;
import net.minecraft.client.renderer.extract.LevelExtractor;
import net.minecraft.client.renderer.fog.FogRenderer;
import net.minecraft.client.renderer.state.level.ChunkLoadingRenderState;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.client.renderer.state.level.QuadParticleRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.level.chunk.EmptyLevelChunk;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.status.ChunkStatus;

/**
 * Owns one isolated {@link LevelRenderer} and {@link LevelExtractor} per
 * mirrored portal, keyed by the portal's block position.
 *
 * <p>Each view has its own
 * {@link net.minecraft.client.renderer.state.level.LevelRenderState} (with
 * separate frustum/camera state), fog, global uniforms and projection buffer.
 */
public final class PortalRenderWorlds {
    /**
     * Insertion order is kept, so invalidate, reload and diagnostics visit views in creation
     * order.
     */
    private static final Map<BlockPos, View> VIEWS = new LinkedHashMap<>();

    public static final class View implements AutoCloseable {
        final LevelRenderState state = new LevelRenderState();
        final Map<ParticleRenderType, QuadParticleRenderState> particles = new IdentityHashMap<>();
        final LevelRenderer renderer;
        final LevelExtractor extractor;
        final FogRenderer fog = new FogRenderer();
        final GlobalSettingsUniform globals = new GlobalSettingsUniform();
        final ProjectionMatrixBuffer projection = new ProjectionMatrixBuffer("Justify remote view");
        /**
         * Render distance the chunk lists were last seeded for; starting at -1 makes the first
         * updateChunks call do a full seed.
         */
        private int seededDistance = -1;

        /**
         * The renderer is sized to the main render target at construction time, and the state is
         * attached before the extractor is built. The resource reload and setLevel then run with
         * this renderer installed.
         */
        View() {
            Minecraft client = Minecraft.getInstance();
            RenderTarget main = client.gameRenderer.mainRenderTarget();
            renderer = new LevelRenderer(
                    client.getEntityRenderDispatcher(),
                    client.getBlockEntityRenderDispatcher(),
                    client.getModelManager(),
                    client.getTextureManager(),
                    client.getAtlasManager(),
                    client.getShaderManager(),
                    client.gameRenderer,
                    main.width,
                    main.height
            );
            ((MirrorFrustumAccess) renderer).justifylasers$state(state);
            extractor = new LevelExtractor(client, state, renderer);
            withRenderer(() -> {
                extractor.onResourceManagerReload(client.getResourceManager());
                extractor.setLevel(client.level);
            });
        }

        // Temporarily installs this view's renderer as the client's level renderer while the action runs.
        private <T> T withRenderer(Supplier<T> action) {
            Minecraft client = Minecraft.getInstance();
            LevelRenderer previous = client.levelRenderer;
            ((MirrorClientAccess) client).justifylasers$worldRenderer(renderer);
            // The finally block restores the previous renderer even when the action throws, so a
            // failing view call leaves the client's field as it was.
            try {
                return action.get();
            } finally {
                ((MirrorClientAccess) client).justifylasers$worldRenderer(previous);
            }
        }

        /**
         * Adapts a Runnable to the Supplier overload by returning null.
         */
        private void withRenderer(Runnable action) {
            withRenderer(() -> {
                action.run();
                return null;
            });
        }

        /**
         * On most frames the view reuses the main state's lists by reference, taking only that
         * frame's changes. Its own seed is built only when the effective render distance changes,
         * which includes the first call.
         */
        void updateChunks(ChunkLoadingRenderState main) {
            Minecraft client = Minecraft.getInstance();
            ChunkLoadingRenderState updates = state.chunkLoadingRenderState;
            updates.addedEmptySections = main.addedEmptySections;
            updates.removedEmptySections = main.removedEmptySections;
            updates.addedLoadedChunks = main.addedLoadedChunks;
            updates.removedLoadedChunks = main.removedLoadedChunks;

            int distance = client.options.getEffectiveRenderDistance();
            if (seededDistance == distance) return;
            seededDistance = distance;
            // The lists are cloned before seeding, so the chunks added below stay out of the main
            // state's lists.
            updates.addedLoadedChunks = main.addedLoadedChunks.clone();
            updates.addedEmptySections = main.addedEmptySections.clone();

            // Uses this view's camera position, so the camera state must be set before this runs.
            // With distance 8 the loops cover eye±9, which is 19×19 = 361 columns.
            SectionPos eye = SectionPos.of(state.cameraRenderState.pos);
            for (int x = eye.x() - distance - 1; x <= eye.x() + distance + 1; x++) {
                for (int z = eye.z() - distance - 1; z <= eye.z() + distance + 1; z++) {
                    LevelChunk chunk = client.level.getChunkSource().getChunk(x, z, ChunkStatus.FULL, false);
                    // The false argument asks only for chunks already present. Missing columns and
                    // empty placeholder chunks are skipped.
                    if (chunk == null || chunk instanceof EmptyLevelChunk) continue;
                    updates.addedLoadedChunks.add(chunk.getPos().pack());
                    LevelChunkSection[] sections = chunk.getSections();
                    for (int i = 0; i < sections.length; i++) {
                        // Each all-air section is recorded as empty at its world section Y, which
                        // is derived from its array index.
                        if (sections[i].hasOnlyAir()) {
                            updates.addedEmptySections.add(SectionPos.asLong(x, chunk.getSectionYFromSectionIndex(i), z));
                        }
                    }
                }
            }
        }

        @Override
        public void close() {
            // The level is detached while this renderer is still installed, and only then are the
            // GPU-side objects released.
            withRenderer(() -> extractor.setLevel(null));
            renderer.close();
            fog.close();
            globals.close();
            projection.close();
        }
    }

    /**
     * Compares by identity, using a linear scan over all views.
     */
    public static boolean owns(LevelRenderer renderer) {
        return VIEWS.values().stream().anyMatch(v -> v.renderer == renderer);
    }

    public static boolean owns(LevelExtractor extractor) {
        return VIEWS.values().stream().anyMatch(v -> v.extractor == extractor);
    }

    /**
     * Creates and caches a view the first time a position is requested.
     */
    public static View get(BlockPos key) {
        return VIEWS.computeIfAbsent(key, ignored -> new View());
    }

    public static void invalidate(LevelExtractor source, int x, int y, int z) {
        // Dirty events from any other extractor, including the views' own, are ignored.
        if (source != Minecraft.getInstance().levelExtractor) return;
        for (View view : VIEWS.values()) {
            view.withRenderer(() -> view.extractor.setSectionDirty(x, y, z));
        }
    }

    public static void invalidateSodiumRange(
            LevelExtractor source, int x0, int y0, int z0, int x1, int y1, int z1) {
        // Range invalidation is forwarded only when Sodium is loaded and at least one view exists.
        if (source != Minecraft.getInstance().levelExtractor || VIEWS.isEmpty()) return;
        if (!Platform.isModLoaded("sodium")) return;
        for (View view : VIEWS.values()) {
            view.withRenderer(() -> view.extractor.setSectionRangeDirty(x0, y0, z0, x1, y1, z1));
        }
    }

    public static void retain(Set<BlockPos> keys) {
        // A dropped view is closed before its entry leaves the map. Views whose keys are in the
        // set are kept untouched.
        VIEWS.entrySet().removeIf(entry -> {
            if (keys.contains(entry.getKey())) return false;
            entry.getValue().close();
            return true;
        });
    }

    public static void clear() {
        // An empty key set closes and removes every view.
        retain(Set.of());
    }

    public static void reload(LevelExtractor source, ResourceManager resources) {
        if (source != Minecraft.getInstance().levelExtractor) return;
        for (View view : VIEWS.values()) {
            view.withRenderer(() -> view.extractor.onResourceManagerReload(resources));
        }
    }

    /**
     * Yields one section-statistics string per view, in map order, joined as a list string.
     */
    public static String diagnostics() {
        return VIEWS.values().stream()
                .map(view -> view.withRenderer(() -> view.extractor.sectionStatistics()))
                .toList()
                .toString();
    }

    public static boolean terrainReady() {
        // Returns false when there are no views, and true only once every view reports at least
        // one rendered section.
        return !VIEWS.isEmpty() && VIEWS.values().stream()
                .allMatch(view -> view.withRenderer(() -> view.extractor.countRenderedSections() > 0));
    }

    private PortalRenderWorlds() {}
}
