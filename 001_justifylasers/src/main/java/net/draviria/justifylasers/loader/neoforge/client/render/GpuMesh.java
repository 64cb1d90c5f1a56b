/*
 * Holds one mesh's vertex buffer and optional index buffer together with its draw state. upload()
 * makes a resident mesh that is never rewritten. stream() reuses a streamed mesh in place when it
 * can and otherwise replaces it, with indexCount as the only draw-state field that changes in
 * place. draw() checks the material against the mesh and issues one indexed draw in its own render
 * pass; close() frees the buffers once.
 */
package net.draviria.justifylasers.loader.neoforge.client.render;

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

/**
 * GPU mesh holding a vertex buffer and an optional index buffer. Streamed
 * meshes may be rewritten in place.
 */
public final class GpuMesh implements AutoCloseable {
    private final GpuBuffer vertices;
    private final GpuBuffer indices;
    private final VertexFormat format;
    private final PrimitiveTopology topology;
    private final IndexType indexType;
    private int indexCount;
    /**
     * Only streamed meshes may be rewritten; stream() rejects resident ones.
     */
    private final boolean streamed;
    private boolean closed;

    private GpuMesh(GpuBuffer vertices, GpuBuffer indices, MeshData.DrawState state, boolean streamed) {
        this.vertices = vertices;
        this.indices = indices;
        format = state.format();
        topology = state.primitiveTopology();
        indexType = state.indexType();
        indexCount = state.indexCount();
        this.streamed = streamed;
    }

    public static GpuMesh upload(MeshData data) {
        return upload(data, false);
    }

    /**
     * Rewrites the previous streamed mesh in place when its buffers are large
     * enough and the draw state matches; otherwise uploads a new streamed mesh
     * and closes the previous one.
     */
    public static GpuMesh stream(GpuMesh previous, MeshData mesh) {
        if (previous != null && !previous.streamed) {
            throw new IllegalArgumentException("Cannot overwrite shared resident geometry");
        }
        MeshData.DrawState state = mesh.drawState();
        ByteBuffer indices = mesh.indexBuffer();
        // Reuse needs an open mesh with enough capacity and the same topology, format, index type
        // and presence of indices. A 4096-byte vertex buffer takes 3000 new bytes in place; 5000
        // bytes forces a new mesh.
        if (previous != null && !previous.closed
                && previous.vertices.size() >= mesh.vertexBuffer().remaining()
                && previous.topology == state.primitiveTopology()
                && previous.format.equals(state.format())
                && previous.indexType == state.indexType()
                && (previous.indices == null) == (indices == null)
                && (indices == null || previous.indices.size() >= indices.remaining())) {
            CommandEncoder encoder = RenderSystem.getDevice().createCommandEncoder();
            // Only a prefix is overwritten; old bytes beyond it stay, and the draw reads only
            // indexCount indices.
            encoder.writeToBuffer(previous.vertices.slice(0, mesh.vertexBuffer().remaining()), mesh.vertexBuffer());
            if (indices != null) {
                encoder.writeToBuffer(previous.indices.slice(0, indices.remaining()), indices);
            }
            previous.indexCount = state.indexCount();
            return previous;
        }

        // If the previous mesh was already closed, its close() call is a no-op.
        GpuMesh replacement = upload(mesh, true);
        if (previous != null) {
            // Close only after the replacement buffers exist.
            previous.close();
        }
        return replacement;
    }

    private static GpuMesh upload(MeshData mesh, boolean streamed) {
        GpuDevice device = RenderSystem.getDevice();
        GpuBuffer vertices = null;
        GpuBuffer indices = null;
        try {
            // The streamed flag only changes the usage flags of both buffers.
            int streamingUsage = streamed ? 8 : 0;
            vertices = device.createBuffer(() -> "Justify resident mesh vertices",
                0x20 | streamingUsage, mesh.vertexBuffer());
            ByteBuffer indexData = mesh.indexBuffer();
            if (indexData != null) {
                indices = device.createBuffer(() -> "Justify resident mesh indices",
                    0x40 | streamingUsage, indexData);
            }
            return new GpuMesh(vertices, indices, mesh.drawState(), streamed);
        } catch (RuntimeException | Error failure) {
            if (indices != null) {
                indices.close();
            }
            if (vertices != null) {
                vertices.close();
            }
            throw failure;
        }
    }

    public long residentBytes() {
        return vertices.size() + (indices == null ? 0L : indices.size());
    }

    /**
     * Draws this mesh with a prepared material in its own render pass.
     */
    public void draw(PreparedRenderType material, Consumer<RenderPass> instanceUniforms) {
        if (closed) {
            throw new IllegalStateException("Resident mesh has been released");
        }
        // The pipeline must match the mesh's topology and the format at binding 0; a mismatch
        // throws before any pass opens.
        if (material.pipeline().getPrimitiveTopology() != topology
                || !format.equals(material.pipeline().getVertexFormatBinding(0))) {
            throw new IllegalArgumentException("Mesh and material vertex layouts differ: "
                + material.pipeline().getLocation()
                + " mesh=" + format + " pipeline=" + material.pipeline().getVertexFormatBinding(0));
        }
        RenderTarget target = material.outputTarget().getRenderTarget();
        // Output overrides take precedence, and depth is left out entirely when the target does
        // not use it.
        GpuTextureView colorView = RenderSystem.outputColorTextureOverride != null
            ? RenderSystem.outputColorTextureOverride : target.getColorTextureView();
        GpuTextureView depthView = !target.useDepth ? null
            : RenderSystem.outputDepthTextureOverride != null
                ? RenderSystem.outputDepthTextureOverride : target.getDepthTextureView();
        GpuBuffer indexBuffer = indices;
        IndexType activeIndexType = indexType;
        if (indexBuffer == null) {
            // Meshes without indices use the shared sequential index buffer.
            RenderSystem.AutoStorageIndexBuffer shared = RenderSystem.getSequentialBuffer(topology);
            // The shared sequential buffer is sized to cover indexCount.
            indexBuffer = shared.getBuffer(indexCount);
            activeIndexType = shared.type();
        }
        try (RenderPass pass = RenderSystem.getDevice().createCommandEncoder().createRenderPass(
                () -> "Justify cached model", colorView, Optional.empty(),
                depthView, OptionalDouble.empty())) {
            pass.setPipeline(material.pipeline());
            RenderSystem.bindDefaultUniforms(pass);
            pass.setUniform("DynamicTransforms", material.dynamicTransforms());
            ScissorState scissor = material.scissorState();
            if (scissor.enabled()) {
                pass.enableScissor(scissor.x(), scissor.y(), scissor.width(), scissor.height());
            }
            for (PreparedRenderType.Texture texture : material.textures()) {
                // A texture is bound only if some bind group layout of the pipeline declares its
                // name as a sampler; others are skipped.
                boolean declared = false;
                for (BindGroupLayout layout : material.pipeline().getBindGroupLayouts()) {
                    if (layout.getSamplers().contains(texture.name())) {
                        declared = true;
                        break;
                    }
                }
                if (declared) {
                    pass.bindTexture(texture.name(), texture.textureView(), texture.sampler());
                }
            }
            pass.setVertexBuffer(0, vertices.slice());
            pass.setIndexBuffer(indexBuffer, activeIndexType);
            try {
                instanceUniforms.accept(pass);
                // One instance, with no index or vertex offset.
                pass.drawIndexed(indexCount, 1, 0, 0, 0);
            } finally {
                // Always end the Iris bridge state for this draw.
                IrisModelBridge.finish();
            }
        }
    }

    @Override
    public void close() {
        // Repeated calls do nothing, so stream() may close an already closed mesh.
        if (closed) {
            return;
        }
        closed = true;
        vertices.close();
        if (indices != null) {
            indices.close();
        }
    }
}
