/*
 * Holds a vertex buffer, an optional index buffer and the format, topology and index type they
 * were built with, and draws them with a prepared material in its own render pass. `upload`
 * creates meshes that may not be overwritten. `stream` creates or rewrites streamed meshes: it
 * writes in place when the new data fits and the layout matches, and otherwise builds a
 * replacement and closes the old mesh. `draw` rejects closed meshes and pipelines whose topology
 * or vertex format differ.
 */
package net.draviria.justifylasers.client.render;

import com.mojang.blaze3d.IndexType;
import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.pipeline.BindGroupLayout;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.CommandEncoder;
import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.systems.ScissorState;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.nio.ByteBuffer;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.function.Consumer;

import net.minecraft.client.renderer.rendertype.PreparedRenderType;

/** A retained model mesh. The vertex format defines the buffer contract for
 * every material that is permitted to draw it. */
public final class GpuMesh implements AutoCloseable {
	private final GpuBuffer vertices;
	private final GpuBuffer indices;
	private final VertexFormat format;
	private final PrimitiveTopology topology;
	private final IndexType indexType;
	/**
	 * Not final because `stream` rewrites a mesh in place with a new count.
	 */
	private int indexCount;
	private final boolean streamed;
	private boolean closed;

	private GpuMesh(GpuBuffer vertices, GpuBuffer indices, MeshData.DrawState state, boolean streamed) {
		this.vertices = vertices;
		this.indices = indices;
		this.format = state.format();
		this.topology = state.primitiveTopology();
		this.indexType = state.indexType();
		this.indexCount = state.indexCount();
		this.streamed = streamed;
	}

	public static GpuMesh upload(MeshData data) {
		return upload(data, false);
	}

	/**
	 * Upload retained geometry, or overwrite a previous dynamic mesh when its
	 * capacities and draw contract still match.
	 */
	public static GpuMesh stream(GpuMesh previous, MeshData data) {
		if (previous != null && !previous.streamed)
			throw new IllegalArgumentException("Cannot overwrite shared resident geometry");
		MeshData.DrawState state = data.drawState();
		ByteBuffer indices = data.indexBuffer();
		// Replaces the mesh when it is closed, a buffer is too small, the topology, format or
		// index type changed, or the index buffer appears or disappears.
		if (previous == null || previous.closed || previous.vertices.size() < data.vertexBuffer().remaining()
				|| previous.topology != state.primitiveTopology() || !previous.format.equals(state.format())
				|| previous.indexType != state.indexType() || previous.indices == null != (indices == null)
				|| indices != null && previous.indices.size() < indices.remaining()) {
			GpuMesh replacement = upload(data, true);
			if (previous != null) previous.close();
			return replacement;
		}
		CommandEncoder encoder = RenderSystem.getDevice().createCommandEncoder();
		encoder.writeToBuffer(previous.vertices.slice(0L, data.vertexBuffer().remaining()), data.vertexBuffer());
		if (indices != null) encoder.writeToBuffer(previous.indices.slice(0L, indices.remaining()), indices);
		// Only `indexCount` indices are drawn, so bytes left past the new data in a larger buffer
		// are not used.
		previous.indexCount = state.indexCount();
		return previous;
	}

	private static GpuMesh upload(MeshData data, boolean streamed) {
		GpuDevice device = RenderSystem.getDevice();
		GpuBuffer vertices = null;
		GpuBuffer indices = null;
		try {
			int usage = streamed ? 8 : 0;
			vertices = device.createBuffer(() -> "Justify resident mesh vertices",
					0x20 | usage, data.vertexBuffer());
			ByteBuffer index = data.indexBuffer();
			if (index != null)
				indices = device.createBuffer(() -> "Justify resident mesh indices",
						0x40 | usage, index);
			return new GpuMesh(vertices, indices, data.drawState(), streamed);
		} catch (RuntimeException | Error failure) {
			if (indices != null) indices.close();
			if (vertices != null) vertices.close();
			throw failure;
		}
	}

	public long residentBytes() {
		return vertices.size() + (indices == null ? 0L : indices.size());
	}

	/**
	 * Draws this mesh with a prepared Minecraft material.
	 */
	public void draw(PreparedRenderType material, Consumer<RenderPass> instanceUniforms) {
		if (closed) throw new IllegalStateException("Resident mesh has been released");
		// The mesh's topology and format must match the pipeline's binding 0, or the draw would
		// read vertices with the wrong layout.
		if (material.pipeline().getPrimitiveTopology() != topology
				|| !format.equals(material.pipeline().getVertexFormatBinding(0)))
			throw new IllegalArgumentException("Mesh and material vertex layouts differ: "
					+ material.pipeline().getLocation() + " mesh=" + format
					+ " pipeline=" + material.pipeline().getVertexFormatBinding(0));
		RenderTarget target = material.outputTarget().getRenderTarget();
		// Override textures take precedence; a depth view is bound only when the target uses
		// depth.
		GpuTextureView colorTarget = RenderSystem.outputColorTextureOverride != null
				? RenderSystem.outputColorTextureOverride
				: target.getColorTextureView();
		GpuTextureView depthTarget = target.useDepth
				? RenderSystem.outputDepthTextureOverride != null
				? RenderSystem.outputDepthTextureOverride : target.getDepthTextureView()
				: null;

		GpuBuffer drawIndices = indices;
		IndexType drawIndexType = indexType;
		// Without its own indices, the mesh borrows the shared sequential index buffer for its
		// topology, sized for `indexCount`.
		if (drawIndices == null) {
			RenderSystem.AutoStorageIndexBuffer sequential = RenderSystem.getSequentialBuffer(topology);
			drawIndices = sequential.getBuffer(indexCount);
			drawIndexType = sequential.type();
		}

		try (RenderPass pass = RenderSystem.getDevice().createCommandEncoder().createRenderPass(
				() -> "Justify cached model", colorTarget, Optional.empty(), depthTarget, OptionalDouble.empty())) {
			pass.setPipeline(material.pipeline());
			RenderSystem.bindDefaultUniforms(pass);
			pass.setUniform("DynamicTransforms", material.dynamicTransforms());
			ScissorState scissor = material.scissorState();
			if (scissor.enabled()) pass.enableScissor(scissor.x(), scissor.y(), scissor.width(), scissor.height());
			// Each material texture is bound once, under the first bind group layout that lists
			// its sampler name.
			for (PreparedRenderType.Texture texture : material.textures())
				for (BindGroupLayout layout : material.pipeline().getBindGroupLayouts())
					if (layout.getSamplers().contains(texture.name())) {
						pass.bindTexture(texture.name(), texture.textureView(), texture.sampler());
						break;
					}
			pass.setVertexBuffer(0, vertices.slice());
			pass.setIndexBuffer(drawIndices, drawIndexType);
			try {
				instanceUniforms.accept(pass);
				pass.drawIndexed(indexCount, 1, 0, 0, 0);
			} finally {
				IrisModelBridge.finish();
			}
		}
	}

	@Override
	public void close() {
		// Closing twice is harmless; later `draw` calls throw instead of using freed buffers.
		if (closed) return;
		closed = true;
		vertices.close();
		if (indices != null) indices.close();
	}
}
