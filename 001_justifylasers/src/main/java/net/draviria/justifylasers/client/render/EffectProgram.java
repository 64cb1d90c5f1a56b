/*
 * Lazily loads a JSON effect definition into a raw uniform byte block, and builds and caches
 * render pipelines from it. Uniform handles write numbers into that block at their laid-out
 * offsets. Draws and bindings copy the block and the set samplers and buffers at call time, so
 * values must be set before drawing. Types made by geometryMaterial are mapped back to their
 * program, so geometryBindings can find the effect data from a RenderType alone. endFrame and
 * clear reach every live program through a weak set, and clear forces the next use to reload the
 * definition and rebuild pipelines.
 */
package net.draviria.justifylasers.client.render;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.pipeline.BindGroupLayout;
import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.DepthStencilState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.CompareOp;
import com.mojang.blaze3d.shaders.UniformType;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.Consumer;

import net.draviria.justifylasers.platform.GameVersion;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BindGroupLayouts;
import net.minecraft.client.renderer.DynamicUniformStorage;
import net.minecraft.client.renderer.rendertype.PreparedRenderType;
import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.resources.Identifier;

import org.joml.Matrix3fc;
import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Vector3fc;
import org.joml.Vector4fc;

public final class EffectProgram {
    /**
     * Weak keys let programs that nothing else references fall out of endFrame and clear.
     */
    private static final Set<EffectProgram> PROGRAMS = Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * Lets geometryBindings find the owning program from a variant type; weak keys drop entries
     * once a variant is no longer referenced.
     */
    private static final Map<RenderType, EffectProgram> GEOMETRY_PROGRAMS = new WeakHashMap<>();
    private final String name;
    private final VertexFormat format;
    /**
     * Built on demand by material, one per depth-write setting, and nulled by clear.
     */
    private RenderType material, depthMaterial;
    private record Variant(RenderType source, boolean depthWrite, boolean cull) {}
    // Access-ordered so the least recently used variant can be evicted first
    private final Map<Variant, RenderType> variants = new LinkedHashMap<>(32, .75f, true);
    private boolean fog;
    private boolean depthTest = true;
    private boolean depthAlways;
    private boolean colorWrite = true;
    private boolean blend = true;
    private final Map<String, String> samplerTypes = new LinkedHashMap<>();
    private final Map<String, Texture> textures = new LinkedHashMap<>();
    private final Map<String, GpuBuffer> buffers = new LinkedHashMap<>();
    private record Texture(GpuTextureView view, GpuSampler sampler) {}
    private final Map<String, Uniform> fields = new LinkedHashMap<>();
    /**
     * Null means the definition is not loaded; otherwise it has the length given by the
     * definition's "size" key.
     */
    private byte[] values;
    /**
     * Created on the first draw or bindings call with a block size of values.length, and closed
     * and nulled by clear.
     */
    private DynamicUniformStorage<Data> storage;

    private record Data(byte[] bytes) implements DynamicUniformStorage.DynamicUniform { public void write(ByteBuffer output) { output.put(bytes); } }

    /**
     * Locates one field in the block: a byte offset, the number of values it takes, and a nonzero
     * array flag that spaces elements 16 bytes apart.
     */
    public final class Uniform {
        private final int offset, count, array;
        private final String type;

        private Uniform(int offset, int count, int array, String type) {
            this.offset = offset;
            this.count = count;
            this.array = array;
            this.type = type;
        }

        /**
         * Writes into the shared block, so it affects only draws and bindings made after this
         * call.
         */
        public void set(float... numbers) { write(values, numbers); }

        private void write(byte[] bytes, float... numbers) {
            // The count must match exactly; for example, a field with count 16 rejects a
            // three-component vector.
            if (numbers.length != count) {
                throw new IllegalArgumentException(name + ": expected " + count + " uniform values, received " + numbers.length);
            }
            ByteBuffer data = ByteBuffer.wrap(bytes).order(ByteOrder.nativeOrder());
            for (int i = 0; i < count; i++) {
                // Array elements and matrix columns each start on a 16-byte boundary
                int at = offset + (array > 0 ? i * 16
                        : type.startsWith("mat") ? (i / Integer.parseInt(type.substring(3))) * 16
                        + (i % Integer.parseInt(type.substring(3))) * 4
                        : i * 4);
                // Integer types truncate the float toward zero; all values use native byte order.
                if (type.equals("int") || type.startsWith("ivec")) {
                    data.putInt(at, (int) numbers[i]);
                } else {
                    data.putFloat(at, numbers[i]);
                }
            }
        }

        public void set(int value) { set(new float[]{value}); }

        /**
         * JOML fills the array in column-major order, which fits the per-column 16-byte slots
         * computed in write.
         */
        public void set(Matrix4fc matrix) { set(matrix.get(new float[16])); }

        public void set(Matrix3fc matrix) { set(matrix.get(new float[9])); }

        public void set(Vector3fc vector) { set(vector.x(), vector.y(), vector.z()); }

        public void set(Vector4fc vector) { set(vector.x(), vector.y(), vector.z(), vector.w()); }

        /**
         * The field must be declared with count 4 or the call throws.
         */
        public void setMat2x2(float x, float y, float z, float w) { set(x, y, z, w); }
    }

    /**
     * Only registers the program; nothing is read until first use.
     */
    public EffectProgram(String name, VertexFormat format) {
        this.name = name;
        this.format = format;
        PROGRAMS.add(this);
    }

    /**
     * Uses one bind group layout with the JustifyEffect block followed by one binding per declared
     * sampler, in the definition's order. An unsupported sampler type throws before anything is
     * cached, so the next call tries again.
     */
    private RenderType material(boolean depthWrite) {
        load();
        RenderType result = depthWrite ? depthMaterial : material;
        if (result != null) {
            return result;
        }
        Identifier shader = GameVersion.id("justifylasers", "core/effect/" + name);
        BindGroupLayout.Builder bindings = BindGroupLayout.builder().withUniform("JustifyEffect", UniformType.UNIFORM_BUFFER);
        samplerTypes.forEach((field, type) -> {
            if (type.equals("samplerBuffer")) {
                bindings.withUniform(field, UniformType.TEXEL_BUFFER, GpuFormat.RGBA32_FLOAT);
            } else if (type.equals("sampler2D")) {
                bindings.withSampler(field);
            } else {
                throw new IllegalStateException("Unsupported effect sampler " + type);
            }
        });
        RenderPipeline.Builder builder = RenderPipeline.builder()
                .withLocation(GameVersion.id("justifylasers", "pipeline/effect/" + name + (depthWrite ? "_depth" : "")))
                .withVertexShader(shader).withFragmentShader(shader)
                .withVertexBinding(0, format)
                .withPrimitiveTopology(PrimitiveTopology.QUADS)
                .withBindGroupLayout(BindGroupLayouts.MATRICES_PROJECTION)
                .withBindGroupLayout(bindings.build())
                .withColorTargetState(colorWrite
                        ? blend ? new ColorTargetState(BlendFunction.TRANSLUCENT) : ColorTargetState.DEFAULT
                        : new ColorTargetState(Optional.empty(), GpuFormat.RGBA8_UNORM, 0))
                .withCull(false);
        // With depthTest false no depth state is set, so the depthWrite flag changes nothing
        // except the cache slot.
        if (depthTest) {
            builder.withDepthStencilState(new DepthStencilState(
                    depthAlways ? CompareOp.ALWAYS_PASS : CompareOp.GREATER_THAN_OR_EQUAL,
                    depthWrite));
        }
        // Passes the device's 0-to-1 depth range to the shader as a define.
        if (RenderSystem.getDevice().getDeviceInfo().isZZeroToOne()) {
            builder.withShaderDefine("JUSTIFY_DEPTH_ZERO_TO_ONE");
        }
        // The fog layout comes after the effect bindings.
        if (fog) {
            builder.withBindGroupLayout(BindGroupLayouts.FOG);
        }
        RenderPipeline pipeline = builder.build();
        // Both cached variants share this type name and differ only in their pipeline.
        result = RenderType.create(
                "justify_effect_" + name,
                RenderSetup.builder(pipeline).createRenderSetup());
        if (depthWrite) {
            depthMaterial = result;
        } else {
            material = result;
        }
        return result;
    }

    public static void register(String name, VertexFormat format, Consumer<EffectProgram> loaded) { loaded.accept(new EffectProgram(name, format)); }

    /**
     * Idempotent while values is non-null. "size" and "fields" are required, fog and depthAlways
     * default to false, and the other flags default to true.
     */
    private void load() {
        if (values != null) {
            return;
        }
        try (var reader = Minecraft.getInstance().getResourceManager().getResourceOrThrow(GameVersion.id("justifylasers", "effects/" + name + ".json")).openAsReader()) {
            JsonObject definition = JsonParser.parseReader(reader).getAsJsonObject();
            // Must be allocated before the fields loop, because each default is written into it
            // through Uniform.set.
            values = new byte[definition.get("size").getAsInt()];
            fog = definition.has("fog") && definition.get("fog").getAsBoolean();
            depthTest = !definition.has("depthTest") || definition.get("depthTest").getAsBoolean();
            depthAlways = definition.has("depthAlways") && definition.get("depthAlways").getAsBoolean();
            colorWrite = !definition.has("colorWrite") || definition.get("colorWrite").getAsBoolean();
            blend = !definition.has("blend") || definition.get("blend").getAsBoolean();
            if (definition.has("samplers")) {
                definition.getAsJsonObject("samplers").entrySet()
                        .forEach(e -> samplerTypes.put(e.getKey(), e.getValue().getAsString()));
            }
            for (JsonElement entry : definition.getAsJsonArray("fields")) {
                JsonObject field = entry.getAsJsonObject();
                Uniform uniform = new Uniform(field.get("offset").getAsInt(), field.get("count").getAsInt(),
                        field.get("array").getAsInt(), field.get("type").getAsString());
                fields.put(field.get("name").getAsString(), uniform);
                JsonArray defaults = field.getAsJsonArray("values");
                float[] floats = new float[defaults.size()];
                for (int i = 0; i < floats.length; i++) {
                    floats[i] = defaults.get(i).getAsFloat();
                }
                // Every "values" array must have exactly the field's count, or this throws and the
                // whole load fails.
                uniform.set(floats);
            }
        } catch (Exception failure) {
            // Resetting values and fields lets a later call retry the load instead of seeing a
            // half-read definition.
            values = null;
            fields.clear();
            throw new IllegalStateException("Cannot load effect " + name, failure);
        }
    }

    public Uniform getUniform(String name) {
        load();
        // Returns null for names the definition does not declare.
        return fields.get(name);
    }

    public RenderPipeline pipeline() { return material(false).pipeline(); }

    public RenderType geometryMaterial(RenderType source) { return geometryMaterial(source, true, false); }

    /**
     * Caps variants at 256. Because the map is access-ordered and computeIfAbsent on an existing
     * key counts as an access, the first key is the least recently used one, and it is removed
     * only when a new key would exceed the cap.
     */
    public RenderType geometryMaterial(RenderType source, boolean depthWrite, boolean cull) {
        Variant key = new Variant(source, depthWrite, cull);
        if (variants.size() >= 256 && !variants.containsKey(key)) {
            variants.remove(variants.keySet().iterator().next());
        }
        return variants.computeIfAbsent(key, settings -> {
            // Starts from this effect's pipeline for the requested depth setting, then takes the
            // source's primitive topology and the requested culling.
            RenderPipeline pipeline = RenderPipelineTools.copy(
                            "effect_geometry_" + name,
                            material(settings.depthWrite).pipeline())
                    .withPrimitiveTopology(source.primitiveTopology())
                    .withCull(settings.cull)
                    .build();
            RenderType variant = MaterialVariants.pipeline(source, pipeline);
            GEOMETRY_PROGRAMS.put(variant, this);
            return variant;
        });
    }

    /**
     * Returns null for types not produced by geometryMaterial; found types get bindings with the
     * pose left untouched.
     */
    static GpuFeatureRenderer.Bindings geometryBindings(RenderType material) {
        EffectProgram program = GEOMETRY_PROGRAMS.get(material);
        return program == null ? null : program.bindings(false);
    }

    /**
     * Values, textures and buffers are copied now, so later set calls do not change the returned
     * bindings. Each pose call writes its own uniform block.
     */
    public GpuFeatureRenderer.Bindings bindings(boolean separatePose) {
        load();
        byte[] captured = values.clone();
        Map<String, Texture> capturedTextures = Map.copyOf(textures);
        Map<String, GpuBuffer> capturedBuffers = Map.copyOf(buffers);
        return pose -> {
            byte[] bytes = captured;
            GpuBufferSlice transform = null;
            // Requires fields named Pose and NormalPose. The transform is the model-view times the
            // inverse pose; for example, when the pose equals the model-view, the transform is the
            // identity.
            if (separatePose) {
                bytes = captured.clone();
                fields.get("Pose").write(bytes, pose.pose().get(new float[16]));
                fields.get("NormalPose").write(bytes, pose.normal().get(new float[9]));
                Matrix4f view = RenderSystem.getModelViewMatrixCopy().mul(new Matrix4f(pose.pose()).invert());
                transform = RenderSystem.getDynamicUniforms().writeTransform(view);
            }
            // Either bindings or draw may be the first to create the storage.
            if (storage == null) {
                storage = new DynamicUniformStorage<>("Justify effect " + name, values.length, 16);
            }
            GpuBufferSlice block = storage.writeUniform(new Data(bytes));
            GpuBufferSlice dynamicTransform = transform;
            // The per-pass binder applies the block, the optional transform, then the captured
            // samplers and buffers.
            return pass -> {
                pass.setUniform("JustifyEffect", block);
                if (dynamicTransform != null) {
                    pass.setUniform("DynamicTransforms", dynamicTransform);
                }
                capturedTextures.forEach((field, texture) -> pass.bindTexture(field, texture.view(), texture.sampler()));
                capturedBuffers.forEach((field, buffer) -> pass.setUniform(field, buffer));
            };
        };
    }

    /**
     * Loads first so samplerTypes is filled; names not declared as sampler2D throw.
     */
    public void setSampler(String name, GpuTextureView texture, GpuSampler sampler) {
        load();
        if (!"sampler2D".equals(samplerTypes.get(name))) {
            throw new IllegalArgumentException(name);
        }
        textures.put(name, new Texture(texture, sampler));
    }

    public void setBuffer(String name, GpuBuffer buffer) {
        load();
        if (!"samplerBuffer".equals(samplerTypes.get(name))) {
            throw new IllegalArgumentException(name);
        }
        buffers.put(name, buffer);
    }

    public void draw(GpuMesh mesh, Matrix4f view) { draw(mesh, view, RenderSystem.getProjectionMatrixBuffer()); }

    public void draw(GpuMesh mesh, Matrix4f view, GpuBufferSlice projection) { draw(mesh, view, projection, null, false); }

    /**
     * Copies the current values into a fresh block on every call. Sampler2D textures are borrowed
     * from textureSource only where their names match declared sampler2D fields.
     */
    public void draw(GpuMesh mesh, Matrix4f view, GpuBufferSlice projection, RenderType textureSource, boolean depthWrite) {
        load();
        if (storage == null) {
            storage = new DynamicUniformStorage<>("Justify effect " + name, values.length, 16);
        }
        GpuBufferSlice data = storage.writeUniform(new Data(values.clone()));
        PreparedRenderType prepared = material(depthWrite).prepare();
        LinkedHashMap<String, Texture> resolvedTextures = new LinkedHashMap<>();
        if (textureSource != null) {
            for (PreparedRenderType.Texture source : textureSource.prepare().textures()) {
                if ("sampler2D".equals(samplerTypes.get(source.name()))) {
                    resolvedTextures.put(source.name(),
                            new Texture(source.textureView(), source.sampler()));
                }
            }
        }
        // Explicitly set samplers take precedence over those borrowed from the texture source
        resolvedTextures.putAll(textures);
        Map<String, GpuBuffer> resolvedBuffers = Map.copyOf(buffers);
        // Keeps the prepared pipeline, target, scissor and textures, but replaces the transform
        // with one written from the given view.
        prepared = new PreparedRenderType(
                prepared.pipeline(),
                prepared.outputTarget(),
                RenderSystem.getDynamicUniforms().writeTransform(view),
                prepared.scissorState(),
                prepared.textures());
        mesh.draw(prepared, pass -> {
            pass.setUniform("JustifyEffect", data);
            pass.setUniform("Projection", projection);
            resolvedTextures.forEach((field, texture) -> pass.bindTexture(field, texture.view(), texture.sampler()));
            resolvedBuffers.forEach((field, buffer) -> pass.setUniform(field, buffer));
        });
    }

    /**
     * Advances the uniform storage of every live program that has drawn since its last clear.
     */
    public static void endFrame() {
        for (EffectProgram program : PROGRAMS) {
            if (program.storage != null) {
                program.storage.endFrame();
            }
        }
    }

    /**
     * Also drops the sampler and buffer assignments, so callers must set them again after the next
     * load.
     */
    public static void clear() {
        for (EffectProgram program : PROGRAMS) {
            if (program.storage != null) {
                program.storage.close();
                program.storage = null;
            }
            program.values = null;
            program.fields.clear();
            program.textures.clear();
            program.buffers.clear();
            program.samplerTypes.clear();
            program.material = null;
            program.depthMaterial = null;
            program.variants.clear();
        }
    }
}
