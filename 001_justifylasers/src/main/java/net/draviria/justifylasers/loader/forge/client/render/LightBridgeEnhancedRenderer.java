/*
 * Draws a light-bridge span with a custom GPU shader when GPU effects and the enhanced bridge mode
 * are both enabled. The shader callback registered in initialize clears GpuGeometryCache and
 * stores the program, which ready checks before draw may be used. draw fetches one shared unit
 * mesh from the cache, building it with upload on a miss, sets the per-span uniforms and draws the
 * mesh through a matrix that maps the unit shape onto the span.
 */
package net.draviria.justifylasers.loader.forge.client.render;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexBuffer;

import net.draviria.justifylasers.loader.forge.bridge.LightBridgeSpan;
import net.draviria.justifylasers.loader.forge.client.ClientSettings;
import net.draviria.justifylasers.loader.forge.client.compat.MirrorClipPlane;
import net.draviria.justifylasers.loader.forge.platform.ClientPlatform;
import net.draviria.justifylasers.loader.forge.platform.RenderVersion;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

public final class LightBridgeEnhancedRenderer
{
    /**
     * Identity key for this renderer's single mesh entry in GpuGeometryCache, so every span reuses
     * the same uploaded geometry.
     */
    private static final Object MESH = new Object();
    private static ShaderInstance program;

    public static void initialize()
    {
        ClientPlatform.registerShader("light_bridge_enhanced", DefaultVertexFormat.POSITION_TEX_COLOR,
            shader ->
            {
                GpuGeometryCache.clear();
                program = shader;
            });
    }

    static boolean ready()
    {
        ClientSettings settings = ClientSettings.get();
        return program != null && settings.gpuEffects
            && settings.bridgeRender == ClientSettings.BridgeRender.ENHANCED;
    }

    static boolean draw(
        LightBridgeSpan span,
        double time,
        Vec3 camera,
        Matrix4f view,
        Matrix4f projection)
    {
        VertexBuffer mesh = GpuGeometryCache.get(
            MESH, 720L, LightBridgeEnhancedRenderer::upload);
        // Returning false tells the caller nothing was drawn for this span.
        if (mesh == null)
            return false;
        LightBridgeTransform transform = LightBridgeTransform.of(span, camera);
        // Tests which side of the span's surface the camera is on, measured from the point at z =
        // 0.5 - 1/32 = 0.46875 along the span's normal.
        boolean above = camera.subtract(span.point(0, 0, 0.5 - 0.03125))
            .dot(span.normal()) >= 0;
        // Above the surface this gives 0.501; below it gives 0.4365.
        program.getUniform("SurfaceY").set((float) (above ? 0.5 + 0.001 : 0.5 - 0.0635));
        program.getUniform("Size").set(
            span.width(), (float) span.length(), (float) transform.across().length());
        // Three different rates give three phases that drift apart over time.
        program.getUniform("Phase").set(
            phase(time * 0.011), phase(time * 0.017), phase(time * 0.023));
        int rgb = span.rgb();
        // Unpacks 0xRRGGBB into 0–1 floats; for example 0xFF8000 gives 1.0, about 0.502 and 0.0.
        program.getUniform("BeamColor").set(
            (rgb >> 16 & 255) / 255.0F,
            (rgb >> 8 & 255) / 255.0F,
            (rgb & 255) / 255.0F);
        MirrorClipPlane.uniform(program.getUniform("ClipPlane"));
        mesh.bind();
        RenderSystem.defaultBlendFunc();
        try
        {
            // The view matrix is copied because JOML's mul changes the matrix it is called on,
            // which would corrupt the caller's view.
            mesh.drawWithShader(new Matrix4f(view).mul(transform.matrix()), projection, program);
        }
        finally
        {
            VertexBuffer.unbind();
            RenderSystem.defaultBlendFunc();
        }
        return true;
    }

    /**
     * Builds six unit quads (24 vertices), each tagged with a face kind from 0 to 3: a floor at y
     * = 0, two side walls at x = 0 and x = 1 for kinds 1 and 2, and an end face at z = 1 spanning
     * y from -1 to 1.
     */
    private static VertexBuffer upload()
    {
        BufferBuilder b = RenderVersion.beginQuads(DefaultVertexFormat.POSITION_TEX_COLOR);
        vertex(b, 0, 0, 0, 0);
        vertex(b, 0, 0, 1, 0);
        vertex(b, 1, 0, 1, 0);
        vertex(b, 1, 0, 0, 0);
        for (int edge = 0; edge < 2; edge++)
        {
            vertex(b, edge, 0, 0, 1);
            vertex(b, edge, 0, 1, 1);
            vertex(b, edge, 1, 1, 1);
            vertex(b, edge, 1, 0, 1);
        }
        for (int edge = 0; edge < 2; edge++)
        {
            vertex(b, edge, -1, 0, 2);
            vertex(b, edge, -1, 1, 2);
            vertex(b, edge, 1, 1, 2);
            vertex(b, edge, 1, 0, 2);
        }
        vertex(b, 0, -1, 1, 3);
        vertex(b, 1, -1, 1, 3);
        vertex(b, 1, 1, 1, 3);
        vertex(b, 0, 1, 1, 3);

        VertexBuffer gpu = new VertexBuffer(VertexBuffer.Usage.STATIC);
        try
        {
            gpu.bind();
            gpu.upload(b.buildOrThrow());
        }
        catch (RuntimeException failure)
        {
            gpu.close();
            throw failure;
        }
        finally
        {
            VertexBuffer.unbind();
        }
        return gpu;
    }

    // The red channel carries the face kind for the shader.
    private static void vertex(BufferBuilder b, float x, float y, float z, int kind)
    {
        RenderVersion.endVertex(b.addVertex(x, y, z).setUv(0, 0).setColor(kind, 0, 0, 255));
    }

    private static float phase(double value)
    {
        // Keeps the shader input below 2π in size so float precision holds as time grows; for
        // example 7.0 becomes about 0.717.
        return (float) (value % (Math.PI * 2));
    }

    private LightBridgeEnhancedRenderer()
    {
    }
}
