/*
 * Keeps extra LevelRenderer instances for portal views, one per BlockPos. get builds one lazily on
 * the client level, and retain and clear close those no longer wanted. invalidate forwards section
 * dirtiness from renderers outside the set to every view, and reload forwards resource reloads
 * from the main renderer.
 */
package net.draviria.justifylasers.loader.forge.client.render;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.server.packs.resources.ResourceManager;

/** Ownership of the synthetic LevelRenderer instances used for portal views. */
public final class PortalRenderWorlds {
  private static final Map<BlockPos, LevelRenderer> VIEWS = new LinkedHashMap<>();
  // Construction has not yet returned, so VIEWS cannot contain this instance. Track the active build too.
  private static LevelRenderer creating;

  private PortalRenderWorlds() {}

  public static boolean owns(LevelRenderer renderer) {
    return renderer != null && (renderer == creating || VIEWS.containsValue(renderer));
  }

  public static LevelRenderer get(BlockPos key) {
    return VIEWS.computeIfAbsent(key, ignored -> {
      var client = Minecraft.getInstance();
      var renderer = new LevelRenderer(client, client.getEntityRenderDispatcher(),
          client.getBlockEntityRenderDispatcher(), client.renderBuffers());
      // Restoring the previous value keeps owns correct if builds nest.
      var previous = creating;
      creating = renderer;
      try {
        renderer.onResourceManagerReload(client.getResourceManager());
        renderer.setLevel(client.level);
        return renderer;
      } finally { creating = previous; }
    });
  }

  public static void invalidate(LevelRenderer source, int x, int y, int z) {
    // Changes reported by a portal view itself are not fanned out to the other views.
    if (owns(source)) return;
    for (var renderer : VIEWS.values()) renderer.setSectionDirty(x, y, z);
  }

  public static void retain(Set<BlockPos> keys) {
    VIEWS.entrySet().removeIf(entry -> {
      if (keys.contains(entry.getKey())) return false;
      // Each dropped view is detached from its level before close.
      entry.getValue().setLevel(null);
      entry.getValue().close();
      return true;
    });
  }

  public static void clear() { retain(Set.of()); }

  /** Reloads the synthetic views only when the main level renderer reloads. */
  public static void reload(LevelRenderer source, ResourceManager resources) {
    // A view's own reload is therefore not passed on to the rest.
    if (source != Minecraft.getInstance().levelRenderer) return;
    for (var renderer : VIEWS.values()) renderer.onResourceManagerReload(resources);
  }

  public static String diagnostics() {
    // Returns one section-statistics string per view, in insertion order.
    return VIEWS.values().stream().map(LevelRenderer::getSectionStatistics).toList().toString();
  }
}
