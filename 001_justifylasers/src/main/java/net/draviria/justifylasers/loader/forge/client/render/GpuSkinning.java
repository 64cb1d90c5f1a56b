/*
 * Skins meshes on the GPU by giving shaders the per-mesh vertex data and a per-draw bone palette
 * as RGBA32F buffer textures on the two highest combined texture units. Meshes are cached by
 * material and primitive mode. prepare() uploads vertex data lazily within a budget from the
 * client settings, evicting other meshes' buffers in access order, and rewrites the shared
 * palette. The expected order per draw is prepare(), bind(), the draw itself, then finish(), which
 * restores the saved bindings and turns skinning off in the shader. clear() finishes any bound
 * state and frees every buffer, texture and the native palette memory.
 */
package net.draviria.justifylasers.loader.forge.client.render;

import java.nio.FloatBuffer;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Supplier;

import net.draviria.justifylasers.loader.forge.client.ClientSettings;
import net.minecraft.client.renderer.ShaderInstance;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL31;
import org.lwjgl.system.MemoryUtil;

public final class GpuSkinning {
    /**
     * buffer is uploaded on first use and may be deleted by eviction, after which the next
     * prepare() uploads it again from data.
     */
    public static final class Mesh {
        private final Data data;
        private Buffer buffer;

        private Mesh(Data data) {
            this.data = data;
        }
    }

    /**
     * bones gives the order in which palette entries are written; vertices is uploaded as-is, so
     * every 4 floats form one RGBA32F texel.
     */
    public record Data(List<String> bones, float[] vertices) {
    }

    private record Key(Object material, boolean triangles) {
    }

    private record Buffer(int buffer, int texture, int bytes) {
        void close() {
            GL11.glDeleteTextures(texture);
            GL15.glDeleteBuffers(buffer);
        }
    }

    /**
     * A location of -1 means the shader lacks that uniform, and prepare() then refuses to skin
     * with it.
     */
    private record Uniforms(int active, int weights, int bones) {
        Uniforms(ShaderInstance shader) {
            this(
                    GL20.glGetUniformLocation(shader.getId(), "jl_SkinActive"),
                    GL20.glGetUniformLocation(shader.getId(), "jl_SkinWeights"),
                    GL20.glGetUniformLocation(shader.getId(), "jl_SkinBones")
            );
        }
    }

    /**
     * The program id is kept so that a new program for the same owner has its locations looked up
     * again.
     */
    private record Samplers(int program, int weights, int bones) {
    }

    /**
     * Access order makes lookups through mesh() move an entry to the end, so the eviction loop in
     * prepare() reaches the least recently used buffers first.
     */
    private static final Map<Key, Mesh> MESHES = new LinkedHashMap<>(16, .75f, true);
    private static final Map<ShaderInstance, Uniforms> UNIFORMS = new WeakHashMap<>();
    private static final Map<Object, Samplers> SAMPLERS = new WeakHashMap<>();
    /**
     * One buffer texture shared by every mesh; its contents are replaced on each prepare().
     */
    private static Buffer palette;
    private static Mesh current;
    private static Uniforms uniforms;
    private static FloatBuffer matrices;
    /**
     * -1 until the unit count is first queried, by programBound() or prepare().
     */
    private static int firstUnit = -1;
    private static int oldActive, oldWeights, oldBones;
    private static long resident;
    private static boolean bound;
    public static boolean enabled = true;
    public static long draws;

    /** Points the skinning samplers of a freshly bound program at the reserved texture units. */
    public static void programBound(Object owner, int program) {
        if (program <= 0)
            return;
        var locations = SAMPLERS.get(owner);
        if (locations == null || locations.program != program) {
            locations = new Samplers(program, GL20.glGetUniformLocation(program, "jl_SkinWeights"),
                    GL20.glGetUniformLocation(program, "jl_SkinBones"));
            SAMPLERS.put(owner, locations);
        }
        // If only one sampler exists, the missing one has location -1, which GL ignores in
        // glUniform1i.
        if (locations.weights < 0 && locations.bones < 0)
            return;
        if (firstUnit < 0)
            // Skinning uses the two highest texture units.
            firstUnit = GL11.glGetInteger(GL20.GL_MAX_COMBINED_TEXTURE_IMAGE_UNITS) - 2;
        GL20.glUniform1i(locations.weights, firstUnit);
        GL20.glUniform1i(locations.bones, firstUnit + 1);
    }

    static Mesh mesh(Object material, boolean triangles, Supplier<Data> create) {
        return MESHES.computeIfAbsent(new Key(material, triangles), key -> new Mesh(create.get()));
    }

    static boolean prepare(ShaderInstance shader, Mesh mesh, ItemMeshRig.Pose pose) {
        // Skinning is refused when off, without a pose, or with more than 256 bones; the caller
        // then has to draw another way.
        if (!enabled || pose == null || mesh.data.bones.size() > 256)
            return false;
        var u = UNIFORMS.computeIfAbsent(shader, Uniforms::new);
        // Both buffers are sampled in the vertex stage, so at least two vertex texture units are
        // needed.
        if (u.active < 0 || u.weights < 0 || u.bones < 0
                || GL11.glGetInteger(GL20.GL_MAX_VERTEX_TEXTURE_IMAGE_UNITS) < 2)
            return false;
        if (matrices == null) {
            matrices = MemoryUtil.memAllocFloat(7168);
            if (firstUnit < 0)
                firstUnit = GL11.glGetInteger(GL20.GL_MAX_COMBINED_TEXTURE_IMAGE_UNITS) - 2;
        }
        if (mesh.buffer == null) {
            // The budget is a quarter of gpuCacheMiB, at least 1 MiB: 256 MiB gives 64 MiB, while
            // 2 MiB would give 512 KiB and is raised to 1 MiB.
            long limit = Math.max(1L << 20, ClientSettings.get().gpuCacheMiB * 1024L * 1024L / 4);
            // Data larger than the whole budget is never uploaded, so such a mesh fails here every
            // time.
            if (mesh.data.vertices.length * 4L > limit)
                return false;
            // Stops as soon as the new data fits; if nothing else can be freed, the upload goes
            // ahead anyway.
            for (var entry : MESHES.values()) {
                if (resident + mesh.data.vertices.length * 4L <= limit)
                    break;
                if (entry != mesh && entry.buffer != null) {
                    resident -= entry.buffer.bytes;
                    entry.buffer.close();
                    entry.buffer = null;
                }
            }
            mesh.buffer = upload(mesh.data.vertices);
            resident += mesh.buffer.bytes;
        }
        // Each bone writes its entries in the mesh's bone order, and flip() sets the limit to what
        // was written for glBufferData.
        matrices.clear();
        for (var bone : mesh.data.bones)
            pose.palette(bone, matrices);
        matrices.flip();
        if (palette == null)
            palette = upload(new float[7168]);
        // The previous array-buffer binding is restored so the caller's vertex state is left as it
        // was.
        int previous = GL11.glGetInteger(GL15.GL_ARRAY_BUFFER_BINDING);
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, palette.buffer);
        GL15.glBufferData(GL15.GL_ARRAY_BUFFER, matrices, GL15.GL_STREAM_DRAW);
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, previous);
        // Read by bind() and finish(); a mesh is only bound after a prepare() that returned true.
        current = mesh;
        uniforms = u;
        return true;
    }

    /**
     * Creates a buffer and a texture viewing it as RGBA32F. The finally block restores both
     * earlier bindings even if a GL call throws; the recorded size is 4 bytes per float.
     */
    private static Buffer upload(float[] data) {
        int oldBuffer = GL11.glGetInteger(GL15.GL_ARRAY_BUFFER_BINDING);
        int oldTexture = GL11.glGetInteger(GL31.GL_TEXTURE_BINDING_BUFFER);
        int b = GL15.glGenBuffers();
        int t = GL11.glGenTextures();
        try {
            GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, b);
            GL15.glBufferData(GL15.GL_ARRAY_BUFFER, data, GL15.GL_STATIC_DRAW);
            GL11.glBindTexture(GL31.GL_TEXTURE_BUFFER, t);
            GL31.glTexBuffer(GL31.GL_TEXTURE_BUFFER, GL30.GL_RGBA32F, b);
        } finally {
            GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, oldBuffer);
            GL11.glBindTexture(GL31.GL_TEXTURE_BUFFER, oldTexture);
        }
        return new Buffer(b, t, data.length * 4);
    }

    static void bind() {
        if (current == null)
            return;
        // Each unit's earlier buffer-texture binding is saved so finish() can put it back.
        oldActive = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
        GL13.glActiveTexture(GL13.GL_TEXTURE0 + firstUnit);
        oldWeights = GL11.glGetInteger(GL31.GL_TEXTURE_BINDING_BUFFER);
        GL11.glBindTexture(GL31.GL_TEXTURE_BUFFER, current.buffer.texture);
        GL13.glActiveTexture(GL13.GL_TEXTURE0 + firstUnit + 1);
        oldBones = GL11.glGetInteger(GL31.GL_TEXTURE_BINDING_BUFFER);
        GL11.glBindTexture(GL31.GL_TEXTURE_BUFFER, palette.texture);
        GL13.glActiveTexture(oldActive);
        // Sampler uniforms are set again because another program may have bound since
        // programBound() ran.
        GL20.glUniform1i(uniforms.weights, firstUnit);
        GL20.glUniform1i(uniforms.bones, firstUnit + 1);
        GL20.glUniform1i(uniforms.active, 1);
        bound = true;
        draws++;
    }

    /**
     * Safe to call without a bind. Clearing current makes a later bind() without a new prepare()
     * do nothing.
     */
    static void finish() {
        if (bound) {
            GL20.glUniform1i(uniforms.active, 0);
            GL13.glActiveTexture(GL13.GL_TEXTURE0 + firstUnit);
            GL11.glBindTexture(GL31.GL_TEXTURE_BUFFER, oldWeights);
            GL13.glActiveTexture(GL13.GL_TEXTURE0 + firstUnit + 1);
            GL11.glBindTexture(GL31.GL_TEXTURE_BUFFER, oldBones);
            GL13.glActiveTexture(oldActive);
        }
        bound = false;
        current = null;
        uniforms = null;
    }

    static void clear() {
        // Restores bindings before any of the textures they point to are deleted.
        finish();
        for (var mesh : MESHES.values()) {
            if (mesh.buffer != null)
                mesh.buffer.close();
        }
        MESHES.clear();
        UNIFORMS.clear();
        SAMPLERS.clear();
        resident = 0;
        if (palette != null) {
            palette.close();
            palette = null;
        }
        if (matrices != null) {
            MemoryUtil.memFree(matrices);
            matrices = null;
        }
    }

    private GpuSkinning() {
    }

    static long residentBytes() {
        return resident;
    }
}
