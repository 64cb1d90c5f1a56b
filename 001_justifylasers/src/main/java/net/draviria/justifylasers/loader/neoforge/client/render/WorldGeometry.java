/*
 * Records laser world geometry and scorch draws into a snapshot for each level render state during
 * extraction, and replays it into a submit collector later. Snapshots live in a weak map keyed by
 * the state, so a state that is dropped does not keep its snapshot alive.
 */
package net.draviria.justifylasers.loader.neoforge.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.world.phys.Vec3;

/** Captures laser world geometry per level render state and submits it later. */
public final class WorldGeometry {
	private static final Map<LevelRenderState, ModelDrawSource.Snapshot> FRAMES = new WeakHashMap<>();

	public static void extract(LevelRenderState state, Camera camera, float partialTick) {
		try (EffectExtraction scope = new EffectExtraction(Vec3.ZERO)) {
			FRAMES.put(state, ModelDrawSource.capture(draw -> {
				LaserRenderFrame frame = new LaserRenderFrame(Minecraft.getInstance().level, partialTick,
					camera, new PoseStack(), draw, camera.getCullFrustum());
				LaserWorldRenderer.render(frame);
				LaserScorchRenderer.prepare(frame);
			}));
		}
	}

	public static void submit(LevelRenderState state, SubmitNodeCollector nodes) {
		// Removing the entry means each snapshot is submitted at most once. States with nothing
		// extracted are skipped.
		ModelDrawSource.Snapshot frame = FRAMES.remove(state);
		if (frame != null) frame.submit(new PoseStack(), nodes);
	}

	private WorldGeometry() {
	}
}
