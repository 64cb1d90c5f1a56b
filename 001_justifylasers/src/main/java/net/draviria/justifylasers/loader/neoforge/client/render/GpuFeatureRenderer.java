/*
 * Collects submits that carry either a resident GpuMesh or a geometry callback and routes them
 * into the outline, translucent or solid queue. Each submit copies the top of the pose stack, so
 * later stack changes do not affect it. prepareGroup builds callback geometry into a pool of
 * streamed meshes reused by position across frames, and records the prepared material and uniforms
 * for each submit. executeGroup then draws a group by its index, and finishExecute clears the
 * groups, trims the pool and resets the pool position for the next frame.
 */
package net.draviria.justifylasers.loader.neoforge.client.render;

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

/**
 * Feature renderer for resident and per-frame geometry. Submits carrying a
 * resident mesh are drawn as they are; submits carrying geometry callbacks are
 * built into reusable streamed meshes during preparation.
 */
public final class GpuFeatureRenderer implements FeatureRenderer<GpuFeatureRenderer.Submit> {
    public static final FeatureRendererType<Submit> TYPE = FeatureRendererType.create("Justify resident geometry");

    /** Builds the per-draw uniform bindings for a submitted pose. */
    @FunctionalInterface
    public interface Bindings {
        Consumer<RenderPass> prepare(PoseStack.Pose pose);
    }

    /**
     * The helpers set exactly one of mesh or geometry; prepareGroup builds geometry whenever mesh
     * is null.
     */
    public record Submit(PoseStack.Pose pose, GpuMesh mesh, Consumer<VertexConsumer> geometry,
            RenderType material, Bindings uniforms) implements BatchableSubmit {
        @Override
        public Object batchKey() {
            // Blended materials return a null key so they are not merged with other submits;
            // opaque ones batch by material.
            return material.hasBlending() ? null : material;
        }

        @Override
        public FeatureRendererType<Submit> featureType() {
            return TYPE;
        }
    }

    private record Prepared(GpuMesh mesh, PreparedRenderType material, Consumer<RenderPass> uniforms) {}

    /**
     * One list per prepareGroup call, so the position in this list is the group number that
     * executeGroup receives.
     */
    private final List<List<Prepared>> groups = new ArrayList<>();
    /**
     * Streamed meshes reused by slot each frame; streamIndex counts the slots used so far this
     * frame.
     */
    private final List<GpuMesh> streams = new ArrayList<>();
    /**
     * One scratch buffer for all geometry builds, created lazily at 256 KiB and cleared before
     * each build.
     */
    private ByteBufferBuilder vertices;
    private int streamIndex;

    public static void submit(OrderedSubmitNodeCollector collector, PoseStack pose, GpuMesh mesh,
            RenderType material, Consumer<RenderPass> uniforms) {
        // The adapter ignores the pose and returns the same uniform consumer for every draw.
        submitPrepared(collector, pose, mesh, material, transform -> uniforms);
    }

    public static void submitPrepared(OrderedSubmitNodeCollector collector, PoseStack pose, GpuMesh mesh,
            RenderType material, Bindings uniforms) {
        submit(collector, new Submit(pose.last().copy(), mesh, null, material, uniforms));
    }

    public static void submitGeometry(OrderedSubmitNodeCollector collector, PoseStack pose,
            Consumer<VertexConsumer> geometry, RenderType material, Bindings uniforms) {
        submit(collector, new Submit(pose.last().copy(), null, geometry, material, uniforms));
    }

    private static void submit(OrderedSubmitNodeCollector collector, Submit node) {
        // Route by material: outline, blended or solid queue.
        if (collector instanceof SubmitNodeStorage storage) {
            // A storage is resolved to its order-0 collection before routing.
            collector = storage.order(0);
        }
        if (collector instanceof SubmitNodeCollection collection) {
            // Outline is tested first, so an outline material goes to the outline queue even if it
            // blends.
            if (node.material.isOutline()) {
                collection.outline.submit(node);
            } else if (node.material.hasBlending()) {
                collection.translucentCustomGeometry.submit(node);
            } else {
                collection.solid.submit(node);
            }
        } else {
            // Reject unknown collectors rather than silently dropping output.
            throw new IllegalArgumentException("Unsupported model submit collector: "
                + collector.getClass().getName());
        }
    }

    @Override
    public void prepareGroup(FeatureFrameContext context, List<Submit> submits, boolean strictlyOrdered) {
        var batch = new ArrayList<Prepared>(submits.size());
        var view = RenderSystem.getModelViewStack();
        for (Submit node : submits) {
            view.pushMatrix();
            try {
                GpuMesh resource = node.mesh;
                if (resource == null) {
                    // Clearing the shared buffer is possible because each MeshData is consumed and
                    // closed in the try block before the next build.
                    if (vertices == null) {
                        vertices = new ByteBufferBuilder(256 * 1024);
                    } else {
                        vertices.clear();
                    }
                    var builder = new BufferBuilder(vertices, node.material.primitiveTopology(), node.material.format());
                    node.geometry.accept(builder);
                    try (MeshData data = builder.buildOrThrow()) {
                        // A slot from an earlier frame is passed to stream(), which either
                        // rewrites it or closes it and returns a replacement, so the result is
                        // stored back.
                        if (streamIndex < streams.size()) {
                            resource = GpuMesh.stream(streams.get(streamIndex), data);
                            streams.set(streamIndex, resource);
                        } else {
                            resource = GpuMesh.stream(null, data);
                            streams.add(resource);
                        }
                        streamIndex++;
                    }
                }
                // The submit's pose is on the model-view stack only while the material and
                // uniforms are prepared; the finally block keeps the stack balanced if preparing
                // throws.
                view.mul(node.pose.pose());
                batch.add(new Prepared(resource, node.material.prepare(), node.uniforms.prepare(node.pose)));
            } finally {
                view.popMatrix();
            }
        }
        groups.add(batch);
    }

    @Override
    public void executeGroup(FeatureFrameContext context, int group, List<Submit> submits, boolean strictlyOrdered) {
        // This relies on prepareGroup having run for this group index in the same frame.
        for (Prepared item : groups.get(group)) {
            item.mesh.draw(item.material, item.uniforms);
        }
    }

    @Override
    public void finishExecute(FeatureFrameContext context) {
        groups.clear();
        // Keeps the larger of 32 and this frame's use: with 40 streams, using 35 keeps 35, and
        // using 10 keeps 32.
        while (streams.size() > Math.max(32, streamIndex)) {
            streams.remove(streams.size() - 1).close();
        }
        streamIndex = 0;
    }

    @Override
    public void close() {
        // Frees the pool and the scratch buffer; resident meshes passed in submits are not closed
        // here.
        groups.clear();
        streams.forEach(GpuMesh::close);
        streams.clear();
        if (vertices != null) {
            vertices.close();
            vertices = null;
        }
    }
}
