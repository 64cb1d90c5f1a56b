package net.draviria.justifylasers.loader.neoforge.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Map;

import net.draviria.justifylasers.loader.neoforge.client.compat.IrisCompatibility;
import net.draviria.justifylasers.loader.neoforge.client.compat.MirrorClipPlane;
import net.draviria.justifylasers.loader.neoforge.platform.GameVersion;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;

/**
 * Re-draws a gel'd entity atop itself in the gel's own colour ({@code entity_translucent} at reduced alpha, +2.5mm
 * along its normals so it clears the base mesh).
 */
public final class GelCoatingRenderer {
  /**
   * Set while the coating's own entity draw runs, so the nested render call it triggers returns
   * early instead of coating the coating.
   */
  private static boolean drawing;
  private static EffectProgram program, surfaceProgram;
  /** Cached surface layers per source layer - built once, every recolour reuses them. */
  private static final Map<net.minecraft.client.renderer.rendertype.RenderType, net.minecraft.client.renderer.rendertype.RenderType>
      SURFACES = new java.util.LinkedHashMap<>(32, 0.75f, true);
  /**
   * Held weakly so the level check below never keeps an unloaded level alive.
   */
  private static java.lang.ref.WeakReference<Object> world = new java.lang.ref.WeakReference<>(null);
  // Render-thread state read by the buffer callbacks below.
  private static int currentRgb;
  /**
   * Set per entity in render before tint or layer is read; the buffer callbacks need this field
   * and currentRgb to be current.
   */
  private static boolean solidProp;

  private GelCoatingRenderer() {}

  /** Solid props draw the realistic gel textures while the PBR mode is on. */
  private static boolean realMaterial() {
    return solidProp && net.draviria.justifylasers.loader.neoforge.client.render.GelPbrRenderer.realistic();
  }

  /** Whether the coating pass is running, and its current colour. */
  static boolean drawing() { return drawing; }
  static int color() { return currentRgb; }
  /** Vertex tint: white for realistic materials so their textures show true, else the gel colour. */
  static int tint() { return realMaterial() ? 0xFFFFFF : currentRgb; }
  /** Render layer: the realistic per-colour texture for solid props, else the coating texture. */
  static net.minecraft.client.renderer.rendertype.RenderType layer() {
    if (realMaterial()) {
      // Only the repulsion and propulsion colours have their own texture; every other gel colour
      // uses the white one.
      String colour = currentRgb == net.draviria.justifylasers.loader.neoforge.gel.GelKind.REPULSION.rgb ? "blue"
          : currentRgb == net.draviria.justifylasers.loader.neoforge.gel.GelKind.PROPULSION.rgb ? "orange" : "white";
      return net.minecraft.client.renderer.rendertype.RenderTypes.entityTranslucent(net.draviria.justifylasers.loader.neoforge.platform.GameVersion.id(
          "justify_portal_gun", "textures/entity/gel_realistic/" + colour + ".png"));
    }
    return net.minecraft.client.renderer.rendertype.RenderTypes.entityTranslucent(TEXTURE);
  }
  /** Wraps a buffer so every vertex sits 2.5mm out along its normal at a fixed alpha of 235. */
  static net.draviria.justifylasers.loader.neoforge.platform.PortalClipConsumer surface(VertexConsumer target, int primitive) {
    net.draviria.justifylasers.loader.neoforge.client.render.PortalClipMesh clip =
        new net.draviria.justifylasers.loader.neoforge.client.render.PortalClipMesh(target, new org.joml.Vector4f(), primitive) {
          @Override public void finish() {
            if (vertex != null) {
              vertex[0] += vertex[13] * 0.0025f;
              vertex[1] += vertex[14] * 0.0025f;
              vertex[2] += vertex[15] * 0.0025f;
              vertex[6] = 235f;
            }
            super.finish();
          }
        };
    return new net.draviria.justifylasers.loader.neoforge.platform.PortalClipConsumer(clip,
        com.mojang.blaze3d.vertex.DefaultVertexFormat.ENTITY);
  }

  /** Coverage-paint surface program for the painted-mesh coating. */
  static EffectProgram surfaceProgram() { return surfaceProgram; }

  /** Registers the gel coating and gel surface effect programs. */
  public static void initialize() {
    EffectProgram.register("gel_coating", com.mojang.blaze3d.vertex.DefaultVertexFormat.ENTITY,
        s -> { program = s; });
    // Reloading the surface program empties the layer cache, since the cached layers were built
    // against the previous program.
    EffectProgram.register("gel_surface", com.mojang.blaze3d.vertex.DefaultVertexFormat.ENTITY,
        s -> { surfaceProgram = s; SURFACES.clear(); });
  }

  /** What the coating can paint: quad or triangle geometry carrying normals and UV0. */
  static boolean paintable(net.minecraft.client.renderer.rendertype.RenderType layer) {
    var format = layer.format();
    return (layer.primitiveTopology() == com.mojang.blaze3d.PrimitiveTopology.QUADS
        || layer.primitiveTopology() == com.mojang.blaze3d.PrimitiveTopology.TRIANGLES)
        && format.contains("Normal") && format.contains("UV0");
  }

  /** Layer the coating draws a source layer's geometry into: the realistic material, a cached
      coverage-paint layer, or the source itself under a shader pack or without the surface program. */
  private static net.minecraft.client.renderer.rendertype.RenderType surfaceLayer(
      net.minecraft.client.renderer.rendertype.RenderType source) {
    if (realMaterial()) {
      return source.primitiveTopology() == com.mojang.blaze3d.PrimitiveTopology.TRIANGLES
          ? net.draviria.justifylasers.loader.neoforge.client.render.SmoothMeshLayer.of(layer())
          : layer();
    }
    // With a shader pack active, or before the surface program has loaded, the source layer is
    // drawn as it is.
    if (IrisCompatibility.isShaderPackInUse() || surfaceProgram == null) return source;
    var cached = SURFACES.get(source);
    if (cached != null) return cached;
    // The map keeps access order, so this drops the least recently used layer and caps the cache
    // at 256 entries.
    if (SURFACES.size() >= 256) SURFACES.remove(SURFACES.keySet().iterator().next());
    var layer = GelCoatingRenderLayer.of(source);
    SURFACES.put(source, layer);
    return layer;
  }

  /** Coating for one model cached on the GPU, clipped by {@link MirrorClipPlane}. Returns false while the
      coating program isn't loaded. */
  static boolean drawCached(net.draviria.justifylasers.loader.neoforge.client.render.GpuMesh mesh,
      com.mojang.blaze3d.vertex.PoseStack matrices, int light, boolean triangles) {
    if (program == null) return false;   // program not loaded yet
    // Colour channels are scaled to 0..1; for example 0xFF8000 gives (1, 0.502, 0).
    program.getUniform("GelColor").set(
        ((currentRgb >> 16) & 0xFF) / 255f, ((currentRgb >> 8) & 0xFF) / 255f, (currentRgb & 0xFF) / 255f);
    // Packed light holds block light in bits 4-7 and sky light in bits 20-23. The brighter of the
    // two scales brightness from 0.2 to 1.0: both at 0 gives 0.2, sky at 15 gives 1.0.
    program.getUniform("Lighting").set(new float[] {0.2f + 0.8f * Math.max(((light >> 4) & 0xF) / 15f, ((light >> 20) & 0xF) / 15f)});
    net.draviria.justifylasers.loader.neoforge.client.compat.MirrorClipPlane.uniform(program.getUniform("ClipPlane"));
    var layer = net.minecraft.client.renderer.rendertype.RenderTypes.entityTranslucent(TEXTURE);
    return net.draviria.justifylasers.loader.neoforge.client.render.ModelDrawSource.cached(matrices, mesh,
        program.geometryMaterial(triangles
            ? net.draviria.justifylasers.loader.neoforge.client.render.SmoothMeshLayer.of(layer) : layer),
        program.bindings(true));
  }

  private static final Identifier TEXTURE = GameVersion.id("justify_portal_gun", "textures/entity/gel_coating.png");
  private static long renderNanos;

  /** Accumulated gel-coating render time since the last read. */
  public static long takeTimings() { var v = renderNanos; renderNanos = 0; return v; }

  public static void render(Entity e, double x, double y, double z, float yaw, float delta,
      PoseStack matrices, net.draviria.justifylasers.loader.neoforge.client.render.ModelDrawSource consumers,
      int fullBrightness) {
    int coat = net.draviria.justifylasers.loader.neoforge.gel.GelMotion.coating(e);
    // Not while the coating's own recursive draw runs, during the dissolve capture, or in a shader pack's shadow pass.
    if (coat == 0 || drawing || net.draviria.justifylasers.loader.neoforge.client.render.DissolveRenderer.capturing()
        || net.draviria.justifylasers.loader.neoforge.client.compat.IrisCompatibility.isRenderingShadowPass()
        || e.isInvisible()) return;   // invisible: the mesh never draws, the coating would float alone
    // Compared squared to avoid a square root: 96 * 96 = 9216.
    double dx = x * x + y * y + z * z;
    if (dx > 9216.0) return;   // beyond 96 blocks

    long started = System.nanoTime();
    // Entering a different level drops every cached surface layer.
    if (world.get() != e.level()) { SURFACES.clear(); world = new java.lang.ref.WeakReference<>(e.level()); }
    solidProp = e instanceof net.draviria.justifylasers.loader.neoforge.entity.PhysicalCubeEntity;
    var wrapped = new java.util.ArrayList<net.draviria.justifylasers.loader.neoforge.platform.PortalClipConsumer>();
    // coat is one-based and 0 means uncoated, which has already returned, so coat - 1 is the kind
    // id.
    currentRgb = net.draviria.justifylasers.loader.neoforge.gel.GelKind.byId(coat - 1).rgb;
    // Read after solidProp and currentRgb are set, and captured once so every buffer in this draw
    // uses the same tint.
    int rgb = tint();
    ModelDrawSource source = new ModelDrawSource() {
      @Override public VertexConsumer getBuffer(net.minecraft.client.renderer.rendertype.RenderType layer) {
        if (!paintable(layer)) {
          // Unpaintable layer: its vertices are dropped.
          return new net.draviria.justifylasers.loader.neoforge.platform.PortalClipConsumer(
              new net.draviria.justifylasers.loader.neoforge.client.render.PortalClipMesh(null,
                  new org.joml.Vector4f(), 4) {
                // The pending vertex is discarded rather than passed on, so nothing reaches a
                // buffer.
                @Override public void finish() { vertex = null; }
              }, layer.format());
        }
        // Finish the earlier layers' pending vertices before opening the next buffer.
        wrapped.forEach(net.draviria.justifylasers.loader.neoforge.platform.PortalClipConsumer::finish);
        if (surfaceProgram != null) {
          // Refreshed before each buffer so the coverage-paint layers clip against the current
          // mirror plane.
          MirrorClipPlane.uniform(surfaceProgram.getUniform("ClipPlane"));
        }
        com.mojang.blaze3d.vertex.VertexConsumer raw = consumers.getBuffer(surfaceLayer(layer));
        var recolour = new net.draviria.justifylasers.loader.neoforge.client.render.PortalClipMesh(raw,
            new org.joml.Vector4f(), layer.primitiveTopology() == com.mojang.blaze3d.PrimitiveTopology.TRIANGLES ? 3 : 4) {
          @Override public void finish() {
            if (vertex != null) {
              // Push out along the normal, recolour, and scale alpha by 235/255.
              vertex[0] += vertex[13] * 0.0025f;
              vertex[1] += vertex[14] * 0.0025f;
              vertex[2] += vertex[15] * 0.0025f;
              vertex[3] = (rgb >> 16) & 0xFF;
              vertex[4] = (rgb >> 8) & 0xFF;
              vertex[5] = rgb & 0xFF;
              vertex[6] *= 0.92156863f;
            }
            super.finish();
          }
        };
        var m = new net.draviria.justifylasers.loader.neoforge.platform.PortalClipConsumer(
            recolour, layer.format());
        wrapped.add(m);
        return m;
      }
    };

    // Set before the nested draw and cleared in finally, so an exception in the geometry pass
    // cannot leave later coatings suppressed; the time is still counted in that case.
    drawing = true;
    matrices.pushPose();
    try {
      matrices.translate(x, y, z);
      net.draviria.justifylasers.loader.neoforge.client.render.EntityGeometry.render(e, delta, matrices, source, fullBrightness);
      wrapped.forEach(net.draviria.justifylasers.loader.neoforge.platform.PortalClipConsumer::finish);   // flush the last buffered vertices
    } finally {
      matrices.popPose();
      drawing = false;
      renderNanos += System.nanoTime() - started;
    }
  }

}
