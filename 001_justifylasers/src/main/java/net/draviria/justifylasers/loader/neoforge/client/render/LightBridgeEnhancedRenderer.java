/*
 * Draws a light bridge span with a shader instead of the block model. initialize registers the
 * shader; its callback clears the GPU geometry cache and stores the program. ready() is true only
 * once that program exists and the client settings enable GPU effects and the enhanced bridge
 * mode. draw fetches one shared unit mesh, sets the uniforms for each span and draws it with the
 * view matrix times the span transform. It returns false without drawing when no mesh is
 * available.
 */
package net.draviria.justifylasers.loader.neoforge.client.render;

import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;

import net.draviria.justifylasers.loader.neoforge.bridge.LightBridgeSpan;
import net.draviria.justifylasers.loader.neoforge.client.ClientSettings;
import net.draviria.justifylasers.loader.neoforge.client.compat.MirrorClipPlane;
import net.draviria.justifylasers.loader.neoforge.platform.RenderVersion;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

public final class LightBridgeEnhancedRenderer {
    private static final Object MESH = new Object();
    private static EffectProgram program;

    public static void initialize() {
        EffectProgram.register("light_bridge_enhanced",
                DefaultVertexFormat.POSITION_TEX_COLOR, shader -> {
                    GpuGeometryCache.clear();
                    program = shader;
                });
    }

    static boolean ready() {
        ClientSettings settings = ClientSettings.get();
        return program != null && settings.gpuEffects &&
                settings.bridgeRender == ClientSettings.BridgeRender.ENHANCED;
    }

    static boolean draw(LightBridgeSpan span, double time, Vec3 camera,
                        Matrix4f view, GpuBufferSlice projection) {
        // Every span passes the same MESH key, so all spans draw the one unit mesh.
        GpuMesh mesh = GpuGeometryCache.get(MESH, 6L * 120L, LightBridgeEnhancedRenderer::upload);
        if (mesh == null) return false;
        LightBridgeTransform transform = LightBridgeTransform.of(span, camera);
        // The sign of the camera's offset from a span point along the normal decides whether the
        // camera is above, which selects the surface height uniform.
        boolean above = camera.subtract(span.point(0.0, 0.0, 0.46875))
                .dot(span.normal()) >= 0.0;
        program.getUniform("SurfaceY").set(new float[]{(float) (above ? 0.501 : 0.4365)});
        program.getUniform("Size").set((float) span.width(), (float) span.length(),
                (float) transform.across().length());
        // Three rates keep the phases out of step. At time 1000 the first is 11 radians, which
        // wraps to about 4.717.
        program.getUniform("Phase").set(phase(time * 0.011),
                phase(time * 0.017), phase(time * 0.023));
        int rgb = span.rgb();
        // Unpacks 0xRRGGBB into 0 to 1 floats; 0x55E6FF gives about 0.333, 0.902 and 1.0.
        program.getUniform("BeamColor").set(((rgb >> 16) & 0xFF) / 255.0F,
                ((rgb >> 8) & 0xFF) / 255.0F, (rgb & 0xFF) / 255.0F);
        MirrorClipPlane.uniform(program.getUniform("ClipPlane"));
        // The view matrix is copied because JOML's mul changes the matrix it is called on.
        program.draw(mesh, new Matrix4f(view).mul(transform.matrix()), projection);
        return true;
    }

    private static GpuMesh upload() {
        // Six unit quads, each tagged with a kind: a floor at y 0 (kind 0), side walls at x 0 and
        // 1 spanning y 0 to 1 (kind 1), taller side walls spanning y -1 to 1 (kind 2), and an end
        // cap at z 1 (kind 3).
        BufferBuilder b = RenderVersion.beginQuads(DefaultVertexFormat.POSITION_TEX_COLOR);
        vertex(b, 0, 0, 0, 0);
        vertex(b, 0, 0, 1, 0);
        vertex(b, 1, 0, 1, 0);
        vertex(b, 1, 0, 0, 0);
        for (int edge = 0; edge < 2; edge++) {
            vertex(b, edge, 0, 0, 1);
            vertex(b, edge, 0, 1, 1);
            vertex(b, edge, 1, 1, 1);
            vertex(b, edge, 1, 0, 1);
        }
        for (int edge = 0; edge < 2; edge++) {
            vertex(b, edge, -1, 0, 2);
            vertex(b, edge, -1, 1, 2);
            vertex(b, edge, 1, 1, 2);
            vertex(b, edge, 1, 0, 2);
        }
        vertex(b, 0, -1, 1, 3);
        vertex(b, 1, -1, 1, 3);
        vertex(b, 1, 1, 1, 3);
        vertex(b, 0, 1, 1, 3);
        // The mesh data is closed once the upload returns.
        try (MeshData data = b.buildOrThrow()) {
            return GpuMesh.upload(data);
        }
    }

    // The red channel carries the quad kind for the shader.
    private static void vertex(BufferBuilder b, float x, float y, float z, int kind) {
        RenderVersion.endVertex(b.addVertex(x, y, z)
                .setUv(0.0F, 0.0F)
                .setColor(kind, 0, 0, 255));
    }

    private static float phase(double value) {
        // Wrapping into one turn keeps float precision as the time grows. A negative input wraps
        // into (-2π, 0].
        return (float) (value % (Math.PI * 2.0));
    }

    private LightBridgeEnhancedRenderer() {
    }
}
