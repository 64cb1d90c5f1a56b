/*
 * Wraps one named shader effect whose JSON definition, read lazily on first use, gives the byte
 * size of a uniform block, each field's layout and default values, declared samplers, and depth,
 * colour, blend and fog flags. Callers write uniforms through Uniform handles into one shared byte
 * array and attach textures or texel buffers. They then either draw a GpuMesh directly or ask for
 * a geometry render type plus bindings that snapshot the current values. Every draw or snapshot
 * copies the bytes into per-program dynamic uniform storage, which endFrame advances for all live
 * programs; clear drops every cache so the next use reloads the definition.
 */
package net.draviria.justifylasers.loader.neoforge.client.render;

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

import java.io.BufferedReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.Consumer;

import net.draviria.justifylasers.loader.neoforge.platform.GameVersion;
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
     * Weak set, so a program that is no longer referenced drops out and endFrame and clear only
     * visit live ones.
     */
    private static final Set<EffectProgram> PROGRAMS =
        Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * Maps each render type built by geometryMaterial back to its program so geometryBindings can
     * find the uniforms for it; weak keys let unreferenced variants disappear.
     */
    private static final Map<RenderType, EffectProgram> GEOMETRY_PROGRAMS =
        new WeakHashMap<>();
    private final String name;
    private final VertexFormat format;
    /**
     * Built lazily by material, one per depth-write setting, and reset to null by clear.
     */
    private RenderType material;
    private RenderType depthMaterial;
    /**
     * The true access-order flag makes iteration start at the least recently used variant, which
     * geometryMaterial evicts.
     */
    private final Map<Variant, RenderType> variants = new LinkedHashMap<>(32, 0.75F, true);

    private record Variant(RenderType source, boolean depthWrite, boolean cull) {}

    /**
     * These defaults apply only until load replaces them from the JSON.
     */
    private boolean fog;
    private boolean depthTest = true;
    private boolean depthAlways;
    private boolean colorWrite = true;
    private boolean blend = true;
    /**
     * Sampler name to GLSL type; material accepts only "samplerBuffer" and "sampler2D".
     */
    private final Map<String, String> samplerTypes = new LinkedHashMap<>();
    private final Map<String, Texture> textures = new LinkedHashMap<>();
    private final Map<String, GpuBuffer> buffers = new LinkedHashMap<>();
    private record Texture(GpuTextureView view, GpuSampler sampler) {}
    private final Map<String, Uniform> fields = new LinkedHashMap<>();
    /**
     * Null means the definition is not loaded; load, clear and the failure path all use it as the
     * loaded flag.
     */
    private byte[] values;
    private DynamicUniformStorage<Data> storage;

    /**
     * The storage is sized to values.length, so every Data written must carry exactly that many
     * bytes.
     */
    private record Data(byte[] bytes)
            implements DynamicUniformStorage.DynamicUniform {
        @Override
        public void write(ByteBuffer output) {
            output.put(bytes);
        }
    }

    public final class Uniform {
        private final int offset;
        private final int count;
        private final int array;
        private final String type;

        private Uniform(int offset, int count, int array, String type) {
            this.offset = offset;
            this.count = count;
            this.array = array;
            this.type = type;
        }

        /**
         * Writes straight into the shared values array, so the change affects later draws and
         * binding snapshots but not ones already taken.
         */
        public void set(float... numbers) {
            write(values, numbers);
        }

        private void write(byte[] bytes, float... numbers) {
            // A value count that differs from the declared count is rejected before any byte is
            // written.
            if (numbers.length != count) {
                throw new IllegalArgumentException(
                    name + ": expected " + count + " uniform values, received " + numbers.length
                );
            }
            ByteBuffer data = ByteBuffer.wrap(bytes).order(ByteOrder.nativeOrder());
            // Example: for a "mat3" field with count 9, i = 4 lands at offset + 4/3*16 + 4%3*4 =
            // offset + 20, so each three-float column starts a new 16-byte slot; array fields put
            // element i at offset + i*16, and other scalars and vectors pack at 4-byte steps.
            for (int i = 0; i < count; i++) {
                // Array elements and matrix columns start on 16-byte boundaries
                int at = offset + (array > 0
                    ? i * 16
                    : type.startsWith("mat")
                        ? i / Integer.parseInt(type.substring(3)) * 16
                            + i % Integer.parseInt(type.substring(3)) * 4
                        : i * 4);
                // Int and ivec fields store the float truncated to int; every other type is stored
                // as a float.
                if (type.equals("int") || type.startsWith("ivec")) {
                    data.putInt(at, (int) numbers[i]);
                } else {
                    data.putFloat(at, numbers[i]);
                }
            }
        }

        /**
         * Goes through the float overload, so the field's count must be 1.
         */
        public void set(int value) {
            set((float) value);
        }

        /**
         * JOML fills the array column-major, so the field must declare 16 values.
         */
        public void set(Matrix4fc value) {
            float[] values = new float[16];
            set(value.get(values));
        }

        public void set(Matrix3fc value) {
            float[] values = new float[9];
            set(value.get(values));
        }

        public void set(Vector3fc value) {
            set(value.x(), value.y(), value.z());
        }

        public void set(Vector4fc value) {
            set(value.x(), value.y(), value.z(), value.w());
        }

        public void setMat2x2(float x, float y, float z, float w) {
            set(x, y, z, w);
        }
    }

    /**
     * Only registers the program; nothing is read from resources until a method calls load.
     */
    public EffectProgram(String name, VertexFormat format) {
        this.name = name;
        this.format = format;
        PROGRAMS.add(this);
    }

    /**
     * Builds the pipeline: matrices and projection bindings, then a group holding the
     * JustifyEffect block and the declared samplers, plus fog bindings when the definition asks
     * for them. Culling is off here; geometry variants set it themselves.
     */
    private RenderType material(boolean depthWrite) {
        load();
        RenderType result = depthWrite ? depthMaterial : material;
        if (result != null) {
            return result;
        }
        Identifier shader = GameVersion.id("justifylasers", "core/effect/" + name);
        BindGroupLayout.Builder bindings = BindGroupLayout.builder()
            .withUniform("JustifyEffect", UniformType.UNIFORM_BUFFER);
        samplerTypes.forEach((field, type) -> {
            if (type.equals("samplerBuffer")) {
                bindings.withUniform(
                    field,
                    UniformType.TEXEL_BUFFER,
                    GpuFormat.RGBA32_FLOAT
                );
            } else if (type.equals("sampler2D")) {
                bindings.withSampler(field);
            } else {
                // Throwing inside the lambda happens before anything is cached, so the material
                // stays null and the next call tries again.
                throw new IllegalStateException("Unsupported effect sampler " + type);
            }
        });
        RenderPipeline.Builder builder = RenderPipeline.builder()
            .withLocation(GameVersion.id(
                "justifylasers",
                "pipeline/effect/" + name + (depthWrite ? "_depth" : "")
            ))
            .withVertexShader(shader)
            .withFragmentShader(shader)
            .withVertexBinding(0, format)
            .withPrimitiveTopology(PrimitiveTopology.QUADS)
            .withBindGroupLayout(BindGroupLayouts.MATRICES_PROJECTION)
            .withBindGroupLayout(bindings.build())
            .withColorTargetState(colorWrite
                ? blend ? new ColorTargetState(BlendFunction.TRANSLUCENT)
                    : ColorTargetState.DEFAULT
                : new ColorTargetState(Optional.empty(), GpuFormat.RGBA8_UNORM, 0))
            .withCull(false);
        // Without a depth test no depth-stencil state is set at all, and the depthWrite flag then
        // only changes the pipeline location.
        if (depthTest) {
            builder.withDepthStencilState(new DepthStencilState(
                depthAlways ? CompareOp.ALWAYS_PASS : CompareOp.GREATER_THAN_OR_EQUAL,
                depthWrite
            ));
        }
        // The define lets the shader handle devices whose clip-space depth runs from 0 to 1.
        if (RenderSystem.getDevice().getDeviceInfo().isZZeroToOne()) {
            builder.withShaderDefine("JUSTIFY_DEPTH_ZERO_TO_ONE");
        }
        if (fog) {
            builder.withBindGroupLayout(BindGroupLayouts.FOG);
        }
        RenderPipeline pipeline = builder.build();
        result = RenderType.create("justify_effect_" + name, RenderSetup.builder(pipeline).createRenderSetup());
        if (depthWrite) {
            depthMaterial = result;
        } else {
            material = result;
        }
        return result;
    }

    public static void register(
        String name,
        VertexFormat format,
        Consumer<EffectProgram> loaded
    ) {
        loaded.accept(new EffectProgram(name, format));
    }

    /**
     * Runs once until values is reset; defaults are written through Uniform.set, which is why
     * values is allocated before the field loop.
     */
    private void load() {
        if (values != null) {
            return;
        }
        try (BufferedReader reader = Minecraft.getInstance().getResourceManager()
                .getResourceOrThrow(GameVersion.id(
                    "justifylasers",
                    "effects/" + name + ".json"
                ))
                .openAsReader()) {
            JsonObject definition = JsonParser.parseReader(reader).getAsJsonObject();
            // The size must cover every field's last byte, or the default writes throw and the
            // whole load fails.
            values = new byte[definition.get("size").getAsInt()];
            fog = definition.has("fog") && definition.get("fog").getAsBoolean();
            depthTest = !definition.has("depthTest")
                || definition.get("depthTest").getAsBoolean();
            depthAlways = definition.has("depthAlways")
                && definition.get("depthAlways").getAsBoolean();
            colorWrite = !definition.has("colorWrite")
                || definition.get("colorWrite").getAsBoolean();
            blend = !definition.has("blend") || definition.get("blend").getAsBoolean();
            if (definition.has("samplers")) {
                definition.getAsJsonObject("samplers").entrySet()
                    .forEach(entry -> samplerTypes.put(
                        entry.getKey(),
                        entry.getValue().getAsString()
                    ));
            }
            // Each field needs name, offset, count, array, type and a values array whose length
            // equals count.
            for (JsonElement entry : definition.getAsJsonArray("fields")) {
                JsonObject field = entry.getAsJsonObject();
                Uniform uniform = new Uniform(
                    field.get("offset").getAsInt(),
                    field.get("count").getAsInt(),
                    field.get("array").getAsInt(),
                    field.get("type").getAsString()
                );
                fields.put(field.get("name").getAsString(), uniform);
                JsonArray defaults = field.getAsJsonArray("values");
                float[] floats = new float[defaults.size()];
                for (int i = 0; i < floats.length; i++) {
                    floats[i] = defaults.get(i).getAsFloat();
                }
                uniform.set(floats);
            }
        } catch (Exception failure) {
            // Reset so the next call retries from the start instead of using a partly filled
            // layout.
            values = null;
            fields.clear();
            throw new IllegalStateException("Cannot load effect " + name, failure);
        }
    }

    /**
     * Returns null for a name the definition does not declare.
     */
    public Uniform getUniform(String name) {
        load();
        return fields.get(name);
    }

    public RenderPipeline pipeline() {
        return material(false).pipeline();
    }

    public RenderType geometryMaterial(RenderType source) {
        return geometryMaterial(source, true, false);
    }

    public RenderType geometryMaterial(
        RenderType source,
        boolean depthWrite,
        boolean cull
    ) {
        // Example: with 256 cached variants and a new key, the least recently used one is removed
        // first, so the map stays at 256 entries; a key that is already present just moves to the
        // most recent end.
        Variant key = new Variant(source, depthWrite, cull);
        // Evict the least recently used variant once the cache is full
        if (variants.size() >= 256 && !variants.containsKey(key)) {
            variants.remove(variants.keySet().iterator().next());
        }
        // Copies the base pipeline for the chosen depth-write setting, swapping in the source's
        // primitive topology and the requested culling.
        return variants.computeIfAbsent(key, settings -> {
            RenderPipeline pipeline = RenderPipelineTools.copy(
                "effect_geometry_" + name,
                material(settings.depthWrite).pipeline()
            )
                .withPrimitiveTopology(source.primitiveTopology())
                .withCull(settings.cull)
                .build();
            RenderType variant = MaterialVariants.pipeline(source, pipeline);
            GEOMETRY_PROGRAMS.put(variant, this);
            return variant;
        });
    }

    /**
     * Returns null for render types not made by geometryMaterial; known ones get bindings without
     * a separate pose.
     */
    static GpuFeatureRenderer.Bindings geometryBindings(RenderType material) {
        EffectProgram program = GEOMETRY_PROGRAMS.get(material);
        return program == null ? null : program.bindings(false);
    }

    /**
     * Snapshots values, textures and buffers now, so later setters don't change the returned
     * bindings. Each call of the returned function writes one uniform block and returns the pass
     * setup that binds it.
     */
    public GpuFeatureRenderer.Bindings bindings(boolean separatePose) {
        load();
        byte[] captured = values.clone();
        Map<String, Texture> capturedTextures = Map.copyOf(textures);
        Map<String, GpuBuffer> capturedBuffers = Map.copyOf(buffers);
        return pose -> {
            byte[] bytes = captured;
            GpuBufferSlice transform = null;
            // Requires fields named Pose (16 values) and NormalPose (9); the returned transform
            // times Pose gives back the current model-view matrix.
            if (separatePose) {
                bytes = captured.clone();
                fields.get("Pose").write(bytes, pose.pose().get(new float[16]));
                fields.get("NormalPose").write(bytes, pose.normal().get(new float[9]));
                Matrix4f view = RenderSystem.getModelViewMatrixCopy()
                    .mul(new Matrix4f(pose.pose()).invert());
                transform = RenderSystem.getDynamicUniforms().writeTransform(view);
            }
            // Storage is created on first use and sized from the loaded block.
            if (storage == null) {
                storage = new DynamicUniformStorage<>(
                    "Justify effect " + name,
                    values.length,
                    16
                );
            }
            // The block is written when the pose function runs, not when the pass setup later
            // runs.
            GpuBufferSlice block = storage.writeUniform(new Data(bytes));
            GpuBufferSlice dynamicTransform = transform;
            return pass -> {
                pass.setUniform("JustifyEffect", block);
                if (dynamicTransform != null) {
                    pass.setUniform("DynamicTransforms", dynamicTransform);
                }
                capturedTextures.forEach((field, texture) -> pass.bindTexture(
                    field,
                    texture.view(),
                    texture.sampler()
                ));
                capturedBuffers.forEach((field, buffer) -> pass.setUniform(field, buffer));
            };
        };
    }

    public void setSampler(
        String name,
        GpuTextureView texture,
        GpuSampler sampler
    ) {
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

    /**
     * Uses the current projection, no texture source and no depth write.
     */
    public void draw(GpuMesh mesh, Matrix4f view) {
        draw(mesh, view, RenderSystem.getProjectionMatrixBuffer());
    }

    public void draw(GpuMesh mesh, Matrix4f view, GpuBufferSlice projection) {
        draw(mesh, view, projection, null, false);
    }

    /**
     * Writes a copy of the current values, reuses the textureSource's textures whose names are
     * declared sampler2D, and replaces the prepared transform with one built from view.
     */
    public void draw(
        GpuMesh mesh,
        Matrix4f view,
        GpuBufferSlice projection,
        RenderType textureSource,
        boolean depthWrite
    ) {
        load();
        if (storage == null) {
            storage = new DynamicUniformStorage<>(
                "Justify effect " + name,
                values.length,
                16
            );
        }
        GpuBufferSlice data = storage.writeUniform(new Data(values.clone()));
        PreparedRenderType prepared = material(depthWrite).prepare();
        LinkedHashMap<String, Texture> resolvedTextures = new LinkedHashMap<>();
        if (textureSource != null) {
            for (PreparedRenderType.Texture source : textureSource.prepare().textures()) {
                if ("sampler2D".equals(samplerTypes.get(source.name()))) {
                    resolvedTextures.put(
                        source.name(),
                        new Texture(source.textureView(), source.sampler())
                    );
                }
            }
        }
        // Textures set through setSampler are added last, so they override same-named textures
        // taken from textureSource.
        resolvedTextures.putAll(textures);
        Map<String, GpuBuffer> resolvedBuffers = Map.copyOf(buffers);
        prepared = new PreparedRenderType(
            prepared.pipeline(),
            prepared.outputTarget(),
            RenderSystem.getDynamicUniforms().writeTransform(view),
            prepared.scissorState(),
            prepared.textures()
        );
        mesh.draw(prepared, pass -> {
            pass.setUniform("JustifyEffect", data);
            pass.setUniform("Projection", projection);
            resolvedTextures.forEach((field, texture) -> pass.bindTexture(
                field, texture.view(), texture.sampler()
            ));
            resolvedBuffers.forEach((field, buffer) ->
                    pass.setUniform(field, buffer));
        });
    }

    /**
     * Call once per frame so each program's uniform storage can move on to the next frame.
     */
    public static void endFrame() {
        for (EffectProgram program : PROGRAMS) {
            if (program.storage != null) {
                program.storage.endFrame();
            }
        }
    }

    /**
     * Closes storage and resets all state, including sampler declarations, textures and buffers;
     * those must be set again after the definition reloads.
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
