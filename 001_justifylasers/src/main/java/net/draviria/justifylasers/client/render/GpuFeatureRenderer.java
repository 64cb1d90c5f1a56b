/*
 * Queues draw requests for resident or per-frame meshes into the feature-submit pipeline and draws
 * them group by group. The submit methods copy the current pose and route each request to the
 * outline, translucent or solid queue by material. `prepareGroup` turns one group's submits into
 * prepared draws, building streamed meshes for geometry callbacks, and `executeGroup` draws them
 * by group index. `finishExecute` must end each frame to reset the per-frame lists and trim
 * reusable stream meshes; `close` frees every buffer.
 */
package net.draviria.justifylasers.client.render;

import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.renderer.OrderedSubmitNodeCollector;
import net.minecraft.client.renderer.SubmitNodeCollection;
import net.minecraft.client.renderer.SubmitNodeStorage;
import net.minecraft.client.renderer.feature.FeatureFrameContext;
import net.minecraft.client.renderer.feature.FeatureRenderer;
import net.minecraft.client.renderer.feature.FeatureRendererType;
import net.minecraft.client.renderer.feature.submit.BatchableSubmit;
import net.minecraft.client.renderer.rendertype.PreparedRenderType;
import net.minecraft.client.renderer.rendertype.RenderType;

import org.joml.Matrix4fStack;

/** Type-specific model queue for resident Justify draw calls. */
public final class GpuFeatureRenderer implements FeatureRenderer<GpuFeatureRenderer.Submit> {
	public static final FeatureRendererType<Submit> TYPE =
			FeatureRendererType.create("Justify resident geometry");

	/**
	 * Produces the uniform setter for one submit from its pose, so per-instance data can depend on
	 * the transform.
	 */
	@FunctionalInterface
	public interface Bindings {
		Consumer<RenderPass> prepare(PoseStack.Pose pose);
	}

	/**
	 * The factory methods set exactly one of `mesh` (resident geometry) or `geometry` (tessellated
	 * each frame).
	 */
	public record Submit(PoseStack.Pose pose, GpuMesh mesh, Consumer<VertexConsumer> geometry,
			RenderType material, Bindings uniforms)
			implements BatchableSubmit {
		@Override
		public Object batchKey() {
			// Blended materials return no batch key, so they are not batched.
			return material.hasBlending() ? null : material;
		}

		@Override
		public FeatureRendererType<Submit> featureType() {
			return TYPE;
		}
	}

	public static void submit(OrderedSubmitNodeCollector collector, PoseStack stack, GpuMesh mesh,
			RenderType material, Consumer<RenderPass> uniforms) {
		// Adapts a fixed uniform setter to `Bindings` by ignoring the pose.
		submitPrepared(collector, stack, mesh, material, matrix -> uniforms);
	}

	public static void submitPrepared(OrderedSubmitNodeCollector collector, PoseStack stack, GpuMesh mesh,
			RenderType material, Bindings uniforms) {
		// The pose is copied so later pushes and pops on the caller's stack do not change the
		// queued submit.
		submit(collector, new Submit(stack.last().copy(), mesh, null, material, uniforms));
	}

	/** Queue dynamic tessellation through the same pose-stack and ordering path. */
	public static void submitGeometry(OrderedSubmitNodeCollector collector, PoseStack stack,
			Consumer<VertexConsumer> geometry, RenderType material, Bindings uniforms) {
		submit(collector, new Submit(stack.last().copy(), null, geometry, material, uniforms));
	}

	private static void submit(OrderedSubmitNodeCollector collector, Submit submit) {
		// A storage is narrowed to its order-0 collection; any collector that does not resolve to
		// a collection is rejected below.
		if (collector instanceof SubmitNodeStorage storage) collector = storage.order(0);
		if (collector instanceof SubmitNodeCollection nodes) {
			if (submit.material.isOutline()) nodes.outline.submit(submit);
			else if (submit.material.hasBlending()) nodes.translucentCustomGeometry.submit(submit);
			else nodes.solid.submit(submit);
			return;
		}
		throw new IllegalArgumentException("Unsupported model submit collector: "
				+ collector.getClass().getName());
	}

	private record Prepared(GpuMesh mesh, PreparedRenderType material, Consumer<RenderPass> uniforms) {}

	/**
	 * One list per group in the order `prepareGroup` was called, which matches the group index
	 * `executeGroup` receives.
	 */
	private final List<List<Prepared>> groups = new ArrayList<>();
	/**
	 * Streamed meshes kept across frames by position; `streamIndex` counts how many this frame has
	 * used.
	 */
	private final List<GpuMesh> streams = new ArrayList<>();
	/**
	 * Shared scratch memory for tessellation, created at 256 KiB and cleared before each geometry
	 * submit.
	 */
	private ByteBufferBuilder vertices;
	private int streamIndex;

	@Override
	public void prepareGroup(FeatureFrameContext context, List<Submit> submits,
			boolean strictlyOrdered) {
		List<Prepared> prepared = new ArrayList<>(submits.size());
		Matrix4fStack modelView = RenderSystem.getModelViewStack();
		for (Submit submit : submits) {
			modelView.pushMatrix();
			try {
				GpuMesh mesh = submit.mesh;
				if (mesh == null) {
					if (vertices == null) vertices = new ByteBufferBuilder(256 << 10);
					else vertices.clear();
					BufferBuilder builder = new BufferBuilder(vertices,
							submit.material.primitiveTopology(), submit.material.format());
					submit.geometry.accept(builder);
					try (MeshData data = builder.buildOrThrow()) {
						// Reuses the mesh at the same stream position from earlier frames, so
						// `GpuMesh.stream` can overwrite its buffers instead of allocating.
						mesh = GpuMesh.stream(streamIndex < streams.size() ? streams.get(streamIndex) : null, data);
						if (streamIndex < streams.size()) streams.set(streamIndex, mesh);
						else streams.add(mesh);
						streamIndex++;
					}
				}
				// The submit pose is multiplied onto the model-view stack so `uniforms.prepare`
				// sees the combined transform; the `finally` pops it even on failure.
				modelView.mul(submit.pose.pose());
				prepared.add(new Prepared(mesh, submit.material.prepare(),
						submit.uniforms.prepare(submit.pose)));
			} finally {
				modelView.popMatrix();
			}
		}
		groups.add(prepared);
	}

	@Override
	public void executeGroup(FeatureFrameContext context, int group, List<Submit> submits,
			boolean strictlyOrdered) {
		for (Prepared submit : groups.get(group))
			submit.mesh.draw(submit.material, submit.uniforms);
	}

	@Override
	public void finishExecute(FeatureFrameContext context) {
		groups.clear();
		// Reuse the exact buffer objects for stable queues, while dropping only
		// the unused tail left by bursty frames.
		while (streams.size() > Math.max(32, streamIndex))
			streams.remove(streams.size() - 1).close();
		streamIndex = 0;
	}

	@Override
	public void close() {
		groups.clear();
		streams.forEach(GpuMesh::close);
		streams.clear();
		if (vertices != null) {
			vertices.close();
			vertices = null;
		}
	}
}
