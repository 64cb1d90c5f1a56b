/*
 * Keeps a cache of secondary world renderers, one per block position, each with its own render
 * state, extractor, fog, global uniforms and projection buffer, so the current client level can
 * also be drawn from another viewpoint. Views are created lazily by get, kept in insertion order,
 * and closed when retain or clear drops them. Every call into a view's extractor runs while the
 * client's level renderer field points at that view's renderer, and the field is restored
 * afterwards. Section invalidation and resource reloads are passed on to the views only when they
 * come from the client's main extractor; calls from any other extractor, the views' own included,
 * are ignored.
 */
package net.draviria.justifylasers.client.render;

import com.mojang.blaze3d.pipeline.RenderTarget;

import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import net.draviria.justifylasers.mixin.client.MirrorClientAccess;
import net.draviria.justifylasers.mixin.client.MirrorFrustumAccess;
import net.draviria.justifylasers.platform.Platform;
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

public final class PortalRenderWorlds {
  /**
   * Insertion order decides the order of the views in diagnostics output and in each forwarding
   * loop.
   */
  private static final Map<BlockPos, View> VIEWS = new LinkedHashMap<>();

  public static final class View implements AutoCloseable {
    final LevelRenderState state = new LevelRenderState();
    final Map<ParticleRenderType, QuadParticleRenderState> particles =
        new IdentityHashMap<>();
    final LevelRenderer renderer;
    final LevelExtractor extractor;
    final FogRenderer fog = new FogRenderer();
    final GlobalSettingsUniform globals = new GlobalSettingsUniform();
    final ProjectionMatrixBuffer projection =
        new ProjectionMatrixBuffer("Justify remote view");
    /**
     * Render distance at which this view last seeded its chunk sets; -1 until the first seeding.
     */
    private int seededDistance = -1;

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
          main.height);
      ((MirrorFrustumAccess) renderer).justifylasers$state(state);
      extractor = new LevelExtractor(client, state, renderer);
      // The first resource reload and level binding run while this view's renderer is installed on
      // the client.
      withRenderer(() -> {
        extractor.onResourceManagerReload(client.getResourceManager());
        extractor.setLevel(client.level);
      });
    }

    /**
     * Installs this view's renderer as the client's level renderer and runs the action. The
     * finally block puts the previous renderer back even if the action throws, so the main
     * renderer is never left swapped out.
     */
    private <T> T withRenderer(Supplier<T> action) {
      Minecraft client = Minecraft.getInstance();
      LevelRenderer previous = client.levelRenderer;
      ((MirrorClientAccess) client).justifylasers$worldRenderer(renderer);
      try {
        return action.get();
      } finally {
        ((MirrorClientAccess) client).justifylasers$worldRenderer(previous);
      }
    }

    /**
     * Adapts a Runnable to the Supplier form by returning null.
     */
    private void withRenderer(Runnable action) {
      withRenderer(() -> {
        action.run();
        return null;
      });
    }

    /**
     * Each frame the view shares the main state's chunk change sets by reference. Only a change in
     * render distance triggers a full reseed of chunks already loaded around this view's camera.
     */
    void updateChunks(ChunkLoadingRenderState main) {
      Minecraft client = Minecraft.getInstance();
      ChunkLoadingRenderState updates = state.chunkLoadingRenderState;
      updates.addedEmptySections = main.addedEmptySections;
      updates.removedEmptySections = main.removedEmptySections;
      updates.addedLoadedChunks = main.addedLoadedChunks;
      updates.removedLoadedChunks = main.removedLoadedChunks;
      int distance = client.options.getEffectiveRenderDistance();
      if (seededDistance == distance) {
        return;
      }

      // On a render distance change, also add every chunk already loaded
      // around the camera, together with its air-only sections.
      seededDistance = distance;
      // Cloning first keeps the seeded chunks and sections out of the main state's own sets.
      updates.addedLoadedChunks = main.addedLoadedChunks.clone();
      updates.addedEmptySections = main.addedEmptySections.clone();
      // The scan reaches one chunk past the render distance on each side. With distance 8 that is
      // columns eye-9 to eye+9: 19 by 19, so 361 chunks.
      SectionPos eye = SectionPos.of(state.cameraRenderState.pos);
      for (int x = eye.x() - distance - 1; x <= eye.x() + distance + 1; x++) {
        for (int z = eye.z() - distance - 1;
            z <= eye.z() + distance + 1;
            z++) {
          LevelChunk chunk = client.level.getChunkSource()
              .getChunk(x, z, ChunkStatus.FULL, false);
          // Passing false to getChunk does not load anything. Missing chunks and empty placeholder
          // chunks are skipped.
          if (chunk == null || chunk instanceof EmptyLevelChunk) {
            continue;
          }
          updates.addedLoadedChunks.add(chunk.getPos().pack());
          LevelChunkSection[] sections = chunk.getSections();
          for (int i = 0; i < sections.length; i++) {
            // Only air-only sections are listed as empty; the other sections come in with their
            // loaded chunk.
            if (sections[i].hasOnlyAir()) {
              updates.addedEmptySections.add(
                  SectionPos.asLong(
                      x,
                      chunk.getSectionYFromSectionIndex(i),
                      z));
            }
          }
        }
      }
    }

    @Override
    public void close() {
      // The extractor is detached from the level while this view's renderer is installed, before
      // the renderer and buffers are closed.
      withRenderer(() -> extractor.setLevel(null));
      renderer.close();
      fog.close();
      globals.close();
      projection.close();
    }
  }

  /**
   * Linear scan; true if any cached view built this renderer.
   */
  public static boolean owns(LevelRenderer renderer) {
    return VIEWS.values().stream().anyMatch(view -> view.renderer == renderer);
  }

  public static boolean owns(LevelExtractor extractor) {
    return VIEWS.values().stream().anyMatch(view -> view.extractor
        == extractor);
  }

  /**
   * The first request for a key builds and caches a view; later requests return that same
   * instance.
   */
  public static View get(BlockPos key) {
    return VIEWS.computeIfAbsent(key, ignored -> new View());
  }

  /**
   * Each view marks the same section dirty while its own renderer is installed.
   */
  public static void invalidate(LevelExtractor source, int x, int y, int z) {
    if (source != Minecraft.getInstance().levelExtractor) {
      return;
    }
    for (View view : VIEWS.values()) {
      view.withRenderer(() -> view.extractor.setSectionDirty(x, y, z));
    }
  }

  public static void invalidateSodiumRange(
      LevelExtractor source,
      int x0,
      int y0,
      int z0,
      int x1,
      int y1,
      int z1) {
    // Range invalidation is forwarded only when views exist and Sodium is loaded.
    if (source != Minecraft.getInstance().levelExtractor || VIEWS.isEmpty()
        || !Platform.isModLoaded("sodium")) {
      return;
    }
    for (View view : VIEWS.values()) {
      view.withRenderer(
          () -> view.extractor.setSectionRangeDirty(x0, y0, z0, x1, y1, z1));
    }
  }

  /**
   * Every view whose key is missing from keys is closed and removed from the map through the entry
   * set.
   */
  public static void retain(Set<BlockPos> keys) {
    VIEWS.entrySet().removeIf(entry -> {
      if (keys.contains(entry.getKey())) {
        return false;
      }
      entry.getValue().close();
      return true;
    });
  }

  /**
   * An empty key set keeps nothing, so every view is closed.
   */
  public static void clear() {
    retain(Set.of());
  }

  /**
   * Forwards a resource reload from the main extractor to every view's extractor.
   */
  public static void reload(
      LevelExtractor source,
      ResourceManager resources) {
    if (source != Minecraft.getInstance().levelExtractor) {
      return;
    }
    for (View view : VIEWS.values()) {
      view.withRenderer(() -> view.extractor.onResourceManagerReload(resources));
    }
  }

  /**
   * Collects each view's section statistics in insertion order and formats them as a list, for
   * example "[a, b]".
   */
  public static String diagnostics() {
    return VIEWS.values().stream()
        .map(view -> view.withRenderer(
            () -> view.extractor.sectionStatistics()))
        .toList()
        .toString();
  }

  /**
   * False with no views. Otherwise true only when every view reports at least one rendered
   * section.
   */
  public static boolean terrainReady() {
    return !VIEWS.isEmpty() && VIEWS.values().stream()
        .allMatch(view -> view.withRenderer(
            () -> view.extractor.countRenderedSections() > 0));
  }

  private PortalRenderWorlds() {
  }
}
