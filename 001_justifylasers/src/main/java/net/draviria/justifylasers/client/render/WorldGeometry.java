/*
 * Splits laser and scorch drawing into an extract step and a submit step. extract records the
 * geometry into a snapshot keyed by the level render state. submit removes that snapshot and
 * replays it into the node collector. A weak map lets the garbage collector drop a snapshot whose
 * state is no longer referenced.
 */
package net.draviria.justifylasers.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.world.phys.Vec3;

public final class WorldGeometry {
  private static final Map<LevelRenderState, ModelDrawSource.Snapshot> FRAMES = new WeakHashMap<>();

  public static void extract(LevelRenderState state, Camera camera, float delta) {
    // The capture runs inside an EffectExtraction scope, which closes once the snapshot is
    // recorded.
    try (var scope = new EffectExtraction(Vec3.ZERO)) {
      FRAMES.put(state, ModelDrawSource.capture(geometry -> {
        var frame = new LaserRenderFrame(Minecraft.getInstance().level, delta, camera,
            new PoseStack(), geometry, camera.getCullFrustum());
        LaserWorldRenderer.render(frame);
        LaserScorchRenderer.prepare(frame);
      }));
    }
  }

  public static void submit(LevelRenderState state, SubmitNodeCollector nodes) {
    // Removing the entry means each snapshot is submitted at most once. A state with no extracted
    // snapshot submits nothing.
    var frame = FRAMES.remove(state);
    if (frame != null) {
      frame.submit(new PoseStack(), nodes);
    }
  }

  private WorldGeometry() {
  }
}
