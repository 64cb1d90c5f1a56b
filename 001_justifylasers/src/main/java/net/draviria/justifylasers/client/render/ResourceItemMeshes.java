/*
 * Loads JSON mesh resources (the "justify_mesh" object) into models made of textured materials,
 * each a list of quads bound to one rig bone or skinned across several, and draws them for
 * registered item stacks or for bare resource ids. Every public call resolves the stack's Binding
 * to a resource id, gets the Model through cached/load, and then either forwards to the model's
 * ItemMeshRig for a pose or walks the materials in renderBound. Models, stretched copies,
 * animation clips, GUI fits and resource bindings sit in static maps that are shared by all
 * callers, and clear() empties them together. Loading follows "source" aliases recursively, uses
 * the LOADING set to catch cycles, and turns any failure into a logged, cached empty model.
 */
package net.draviria.justifylasers.client.render;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.ToIntBiFunction;
import java.util.function.ToIntFunction;

import net.draviria.justifylasers.JustifyLasers;
import net.draviria.justifylasers.client.ClientSettings;
import net.draviria.justifylasers.client.compat.IrisCompatibility;
import net.draviria.justifylasers.item.PortalGunItem;
import net.draviria.justifylasers.item.TagGunItem;
import net.draviria.justifylasers.platform.GameVersion;
import net.draviria.justifylasers.platform.RenderVersion;
import net.draviria.justifylasers.registry.ModPortals;
import net.draviria.justifylasers.turret.TurretPerformance;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.resources.model.cuboid.ItemTransform;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector3fc;

/**
 * Holds only static state and methods, all driven from the client render code.
 */
public final class ResourceItemMeshes {
    /**
     * Filter used by renderBound: ALL draws every material, OPAQUE skips translucent materials and
     * TRANSLUCENT draws only translucent ones.
     */
    public enum MaterialPass { ALL, OPAQUE, TRANSLUCENT }
    /**
     * Per-item rendering rules. resource picks the mesh for a stack. tint colours materials
     * flagged tinted when the caller passes a negative tint. materialTint colours materials that
     * name a tint channel. texture may swap each material's texture per stack.
     */
    private record Binding(
        Function<ItemStack, Identifier> resource,
        ToIntFunction<ItemStack> tint,
        ToIntBiFunction<ItemStack, String> materialTint,
        BiFunction<ItemStack, Identifier, Identifier> texture) {}
    /**
     * One bone's share of a skinned vertex; the loader only accepts weights in (0, 1] and
     * per-vertex sums within 1e-4 of 1.
     */
    private record Influence(String bone, float weight) {}
    /**
     * Always four vertices, each with 5 floats (x, y, z, u, v) or 8 (plus a smooth normal x, y,
     * z). normal is the unit face normal from the first three vertices. vertexBones is set only
     * for skinned quads, and weights only when vertexBones is too.
     */
    private record Quad(float[][] vertices, Vector3f normal, String[] vertexBones, Influence[][] weights) {}
    /**
     * Key that gathers quads sharing a material name and bone into one Material, in first-seen
     * order.
     */
    private record Group(String material, String bone) {}
    private record Material(String bone, Identifier texture, boolean tinted, String tintChannel,
        boolean emissive, boolean translucent, boolean vanillaOnly, float opacity,
        float normalOffset, List<Quad> quads, String requiresName) {
        @Override public int hashCode() { return System.identityHashCode(this); }
        @Override public boolean equals(Object other) { return this == other; }
    }
    /**
     * stretchCaps of 0 marks a model that renderSized never stretches. clips is an animation
     * resource id or null. clipBox is set only for justify_portal_gun machinery meshes.
     */
    private record Model(ItemMeshRig rig, List<Material> materials, float stretchCaps,
                         Identifier clips, AABB clipBox) {}
    /**
     * Key for SIZED_CACHE: one stretched copy per resource and size.
     */
    private record ModelSize(Identifier resource, int size) {}

    /**
     * Keyed by Item instance identity. clear() does not touch it, so registrations survive
     * resource reloads.
     */
    private static final Map<Item, Binding> BINDINGS = new IdentityHashMap<>();
    /**
     * Also stores the empty model that a failed load returns, so a broken resource is parsed only
     * once until clear().
     */
    private static final Map<Identifier, Model> CACHE = new HashMap<>();
    /**
     * Untinted bindings for renderResource, created once per resource id.
     */
    private static final Map<Identifier, Binding> RESOURCES = new HashMap<>();
    /**
     * Resource ids whose load is in progress; a second add for the same id means a "source" alias
     * cycle.
     */
    private static final Set<Identifier> LOADING = new HashSet<>();
    private static final Map<ModelSize, Model> SIZED_CACHE = new HashMap<>();
    /**
     * Optional.empty records a clip file that failed to load, so it is not read again until
     * clear().
     */
    private static final Map<Identifier, Optional<MeshAnimationClips>> CLIPS = new HashMap<>();

    /**
     * Convenience overload for items whose mesh does not depend on the stack.
     */
    public static void register(Item item, Identifier resource, ToIntFunction<ItemStack> tint) {
        register(item, stack -> resource, tint);
    }

    /**
     * Single-tint binding: every material tint channel resolves to the same tint function, and
     * textures are kept as declared.
     */
    public static void register(Item item, Function<ItemStack, Identifier> resource,
                                ToIntFunction<ItemStack> tint) {
        BINDINGS.put(item, new Binding(resource, tint, (stack, channel) -> tint.applyAsInt(stack),
            (stack, texture) -> texture));
    }

    /** Binds one base model to named entity textures/tint channels used by that model. */
    public static void registerMaterials(Item item, Function<ItemStack, Identifier> resource,
                                         ToIntBiFunction<ItemStack, String> tint) {
        registerMaterials(item, resource, tint, (stack, texture) -> texture);
    }

    /**
     * The flat tint is white, so tinted materials without a channel stay uncoloured unless the
     * caller passes a non-negative tint.
     */
    public static void registerMaterials(Item item, Function<ItemStack, Identifier> resource,
                                         ToIntBiFunction<ItemStack, String> tint,
                                         BiFunction<ItemStack, Identifier, Identifier> texture) {
        BINDINGS.put(item, new Binding(resource, stack -> 0xFFFFFF, tint, texture));
    }

    /**
     * Drops every loaded model, stretched copy, clip set, GUI fit and resource binding, and also
     * clears the caches of the other renderers called here. Item bindings are kept, so the next
     * draw reloads from the current resources.
     */
    public static void clear() {
        PlayerCharacterRenderer.clear();
        RESOURCES.clear();
        CACHE.clear();
        SIZED_CACHE.clear();
        CLIPS.clear();
        GUI_FITS.clear();
        TurretPose.clear();
        SmoothMeshLayer.clear();
        FilteredMeshLayer.clear();
    }

    /**
     * Null for unregistered items; otherwise the mesh is parsed on first use and then served from
     * CACHE.
     */
    private static Model model(ItemStack stack) {
        var binding = BINDINGS.get(stack.getItem());
        return binding == null ? null : cached(binding.resource.apply(stack));
    }

    /** Whether any material of this stack's mesh is translucent. */
    static boolean hasTranslucentMaterials(ItemStack stack) {
        Model model = model(stack);
        if (model == null) return false;
        for (Material material : model.materials) if (material.translucent) return true;
        return false;
    }

    /**
     * Returns null when the model or its clips id is null. The clip file is read once with a value
     * chosen by path prefix (256, 160, 96, otherwise 64). A set that names a bone missing from the
     * rig, a missing resource or any read error is logged and cached as absent.
     */
    private static MeshAnimationClips clips(Model model) {
        return model == null || model.clips == null ? null : CLIPS.computeIfAbsent(model.clips, id -> {
            try (var input = Minecraft.getInstance().getResourceManager().getResource(id).orElseThrow().open()) {
                var clips = MeshAnimationClips.read(input, id.getPath().startsWith("animations/characters/") ? 256
                    : id.getPath().startsWith("animations/machinery/") ? 160
                    : id.getPath().startsWith("animations/npc/") ? 96 : 64);
                if (clips.bones().stream().anyMatch(bone -> !model.rig.hasBone(bone))) {
                    throw new IllegalArgumentException("Clip refers to an unknown joint");
                }
                return Optional.of(clips);
            } catch (Exception failure) {
                JustifyLasers.LOGGER.error("Cannot load mesh clips {}", id, failure);
                return Optional.empty();
            }
        }).orElse(null);
    }

    /**
     * Never null: a resource that fails to load yields the empty model's rig.
     */
    public static ItemMeshRig rig(Identifier resource) {
        return cached(resource).rig;
    }

    /**
     * 0.0 when the model has no usable clips.
     */
    public static double clipDuration(Identifier resource, String clip) {
        var clips = clips(cached(resource));
        return clips == null ? 0.0 : clips.duration(clip);
    }

    /** Samples a named clip of a resource model; without clips the rest pose is returned. */
    public static ItemMeshRig.Pose clipPose(Identifier resource, String clip, double seconds) {
        Model model = cached(resource);
        var clips = clips(model);
        return clips == null ? model.rig.pose(0.0f, 0.0f) : model.rig.fromTransforms(clips.sample(clip, seconds));
    }

    /** Renders a resource model directly with an untinted binding. */
    public static void renderResource(Identifier resource, PoseStack matrices,
                                      ModelDrawSource consumers, int light, int overlay,
                                      ItemMeshRig.Pose pose) {
        // White tint and unchanged textures; an empty stack is passed because the binding ignores
        // it.
        Binding binding = RESOURCES.computeIfAbsent(resource, id -> new Binding(stack -> id,
            stack -> 0xFFFFFF, (stack, channel) -> 0xFFFFFF, (stack, texture) -> texture));
        renderBound(binding, ItemStack.EMPTY, matrices, consumers, light, overlay, pose, -1,
            MaterialPass.ALL, 1);
    }

    /**
     * Returns 0.0 for unregistered items as well as for models without clips.
     */
    public static double clipDuration(ItemStack stack, String clip) {
        var clips = clips(model(stack));
        return clips == null ? 0.0 : clips.duration(clip);
    }

    /**
     * Null only for unregistered items; models without clips give the rest pose.
     */
    public static ItemMeshRig.Pose clipPose(ItemStack stack, String clip, double seconds) {
        Model model = model(stack);
        if (model == null) return null;
        var clips = clips(model);
        return clips == null ? model.rig.pose(0.0f, 0.0f) : model.rig.fromTransforms(clips.sample(clip, seconds));
    }

    /**
     * Returns pose a unchanged when the item is unregistered or either pose is null.
     */
    public static ItemMeshRig.Pose blendPose(ItemStack stack, ItemMeshRig.Pose a,
                                             ItemMeshRig.Pose b, float amount) {
        Model model = model(stack);
        return model == null || a == null || b == null ? a : model.rig.blend(a, b, amount);
    }

    /** Turret performance pose sampled from the model's clips. */
    public static ItemMeshRig.Pose turretPerformance(ItemStack stack,
                                                     TurretPerformance.Pose music,
                                                     int part, double seconds) {
        Model model = model(stack);
        var clips = clips(model);
        return clips == null ? model.rig.pose(0.0f, 0.0f)
            : TurretModelAnimation.performance(model.rig, clips, music, part, seconds);
    }

    /**
     * Passes the pose through unchanged when the item is unregistered or the pose is null.
     */
    public static ItemMeshRig.Pose turnPose(ItemStack stack, ItemMeshRig.Pose pose,
                                            String joint, Vector3f axis, float angle) {
        Model model = model(stack);
        return model == null || pose == null ? pose : model.rig.turn(pose, joint, axis, angle);
    }

    /** Orients a joint so its forward vector points at the target. */
    public static ItemMeshRig.Pose lookPose(ItemStack stack, ItemMeshRig.Pose pose, String joint,
                                                   Vector3f forward, Vector3f target) {
        Model model = model(stack);
        return model == null || pose == null ? pose : model.rig.look(pose, joint, forward, target);
    }

    /**
     * Null for unregistered items; otherwise CameraAim builds the pose from the rig.
     */
    public static ItemMeshRig.Pose cameraPose(ItemStack stack, float yaw, float pitch,
                                              boolean realistic) {
        Model model = model(stack);
        return model == null ? null : net.draviria.justifylasers.client.render.CameraAim.pose(model.rig, yaw, pitch, realistic);
    }

    /** Turns Aim_LR by yaw and Aim_UD by pitch on top of the given pose. */
    public static ItemMeshRig.Pose aimPose(ItemStack stack, ItemMeshRig.Pose pose,
                                              float yaw, float pitch) {
        Model model = model(stack);
        if (model == null || pose == null) return pose;
        ItemMeshRig.Pose aimed = model.rig.turn(pose, "Aim_LR", new Vector3f(0.0f, 1.0f, 0.0f), yaw);
        return model.rig.turn(aimed, "Aim_UD", new Vector3f(1.0f, 0.0f, 0.0f), pitch);
    }

    /** Articulated pose with per-joint angles. */
    public static ItemMeshRig.Pose articulatedPose(ItemStack stack, float opening,
                                                   Map<String, Float> angles) {
        return articulatedPose(stack, opening, angles, Map.of());
    }

    /**
     * Builds from grab 0 and an identity matrix; returns null for unregistered items.
     */
    public static ItemMeshRig.Pose articulatedPose(ItemStack stack, float opening,
                                                   Map<String, Float> angles,
                                                   Map<String, Float> openings) {
        var binding = BINDINGS.get(stack.getItem());
        return binding == null ? null : cached(binding.resource.apply(stack)).rig
            .articulated(0.0f, opening, angles, new Matrix4f(), openings);
    }

    /**
     * Null for unregistered items; each matrix is keyed by joint name.
     */
    public static ItemMeshRig.Pose transformedPose(ItemStack stack, Map<String, Matrix4f> transforms) {
        Model model = model(stack);
        return model == null ? null : model.rig.fromTransforms(transforms);
    }

    /** Reset animation pose while age is in [0, 10); otherwise the regular pose. */
    public static ItemMeshRig.Pose resetPose(ItemStack stack, float grab, float fire, double age) {
        if (age < 0d || age >= 10d) return pose(stack, grab, fire);
        var binding = BINDINGS.get(stack.getItem());
        return binding == null ? null : cached(binding.resource.apply(stack)).rig
            .articulated(grab, fire, PortalGunReset.joints(age), PortalGunReset.nose(age));
    }

    /**
     * Null for unregistered items.
     */
    public static ItemMeshRig.Pose pose(ItemStack stack, float grab, float fire) {
        var binding = BINDINGS.get(stack.getItem());
        return binding == null ? null : cached(binding.resource.apply(stack)).rig.pose(grab, fire);
    }

    /** Animated idle pose at the given time. */
    public static ItemMeshRig.Pose animatedPose(ItemStack stack, double seconds) {
        var binding = BINDINGS.get(stack.getItem());
        return binding == null ? null : cached(binding.resource.apply(stack)).rig.animated(seconds);
    }

    /**
     * The display context is ignored; the stack draws with no pose and its own tint.
     */
    public static boolean render(ItemStack stack, ItemDisplayContext mode, PoseStack matrices,
                                 ModelDrawSource consumers, int light, int overlay) {
        return render(stack, matrices, consumers, light, overlay, null, -1);
    }

    /**
     * Fits are cached per mesh and display rotation angles; translation and scale are not part of
     * the key.
     */
    private record GuiKey(Identifier resource, float x, float y, float z) {}

    /**
     * Uniform scale plus a center in model space, which renderGui subtracts before scaling.
     */
    private record GuiFit(float scale, Vector3f center) {}

    private static final Map<GuiKey, GuiFit> GUI_FITS = new HashMap<>();

    /**
     * Renders the model fitted to the GUI slot: the display transform is undone and the
     * rotated geometry is scaled and centered to its own bounds.
     */
    public static boolean renderGui(ItemStack stack, PoseStack matrices,
                                    ModelDrawSource consumers, int light, int overlay,
                                    ItemTransform display) {
        var binding = BINDINGS.get(stack.getItem());
        if (binding == null) return false;
        if (stack.getItem() instanceof PortalGunItem
            || stack.getItem() instanceof TagGunItem) return false;
        Identifier mesh = binding.resource.apply(stack);
        Model model = cached(mesh);

        Vector3fc euler = display.rotation();
        // Display rotation is given in degrees and applied in X, Y, Z order.
        Quaternionf rotation = new Quaternionf().rotationXYZ((float) Math.toRadians(euler.x()),
            (float) Math.toRadians(euler.y()), (float) Math.toRadians(euler.z()));
        // The fit is measured in the pose that is drawn, so security cameras use their CameraAim
        // pose instead of the rest pose.
        ItemMeshRig.Pose pose = model.rig.pose(0.0f, 0.0f);
        if (ModPortals.SECURITY_CAMERA != null && stack.is(ModPortals.SECURITY_CAMERA.asItem())) {
            pose = net.draviria.justifylasers.client.render.CameraAim.pose(
                model.rig, 0.0f, 0.0f,
                ClientSettings.get().chamberDecorModel
                    == ClientSettings.PortalGunModel.REALISTIC);
        }
        // Effectively final copy so the lambda can capture the pose.
        ItemMeshRig.Pose finalPose = pose;
        GuiFit fit = GUI_FITS.computeIfAbsent(
            new GuiKey(mesh, euler.x(), euler.y(), euler.z()), key -> guiFit(model, finalPose, rotation));
        Vector3fc translation = display.translation();
        Vector3fc scale = display.scale();
        // A zero scale on any axis would make the 1/scale undo below infinite.
        if (Math.abs(scale.x() * scale.y() * scale.z()) < 1.0e-10) return false;

        matrices.pushPose();
        try {
            // Reads bottom-up: the geometry is centered, fitted, rotated by the display rotation,
            // then the display translation, rotation and scale are undone before moving to the
            // slot center at 0.5. The net effect keeps the display rotation but replaces its
            // translation and scale with the fit.
            matrices.translate(0.5f, 0.5f, 0.5f);
            matrices.scale(1.0f / scale.x(), 1.0f / scale.y(), 1.0f / scale.z());
            matrices.mulPose(new Quaternionf(rotation).conjugate());
            matrices.translate(-translation.x(), -translation.y(), -translation.z());
            matrices.mulPose(rotation);
            // Devices get an extra 0.82 shrink, e.g. fit 0.43 becomes about 0.353.
            float view = fit.scale * (PortalLaserRenderer.isDevice(stack) ? 0.82f : 1.0f);
            matrices.scale(view, view, view);
            matrices.translate(-fit.center.x, -fit.center.y, -fit.center.z);
            render(stack, matrices, consumers, light, overlay, pose, -1);
            // The sign face is drawn inside the same fitted space so it lines up with the mesh.
            if (ModPortals.CHAMBER_SIGN != null && stack.is(ModPortals.CHAMBER_SIGN.asItem())) {
                net.draviria.justifylasers.client.render.ChamberSignFace.render(
                    matrices, consumers, 8, 19, 284,
                    ClientSettings.get().chamberDecorModel
                        == ClientSettings.PortalGunModel.REALISTIC);
            }
        } finally {
            // Popping in finally keeps the pose stack balanced when rendering throws.
            matrices.popPose();
        }
        return true;
    }

    /** Scale and center that fit the posed, rotated geometry into the slot. */
    private static GuiFit guiFit(Model model, ItemMeshRig.Pose pose, Quaternionf rotation) {
        Vector3f min = new Vector3f(Float.POSITIVE_INFINITY);
        Vector3f max = new Vector3f(Float.NEGATIVE_INFINITY);
        for (Material material : model.materials) {
            for (Quad quad : material.quads) {
                for (int vertexIndex = 0; vertexIndex < quad.vertices.length; vertexIndex++) {
                    float[] raw = quad.vertices[vertexIndex];
                    Vec3 vertex = new Vec3(raw[0], raw[1], raw[2]);
                    // Skinned vertices are blended by their weights or moved by their single
                    // vertex bone, as in emitSkinned; rigid materials use the material bone.
                    if (material.bone.equals("@skin")) {
                        if (quad.weights != null && quad.weights[vertexIndex] != null) {
                            Vec3 blended = Vec3.ZERO;
                            for (var influence : quad.weights[vertexIndex]) {
                                blended = blended.add(pose.point(influence.bone, vertex)
                                    .scale(influence.weight));
                            }
                            vertex = blended;
                        } else if (quad.vertexBones != null) {
                            vertex = pose.point(quad.vertexBones[vertexIndex], vertex);
                        }
                    } else {
                        vertex = pose.point(material.bone, vertex);
                    }
                    Vector3f view = rotation.transform(new Vector3f(
                        (float) vertex.x, (float) vertex.y, (float) vertex.z));
                    min.min(view);
                    max.max(view);
                }
            }
        }
        // A model with no vertices leaves the bounds infinite; it then draws at scale 1 around the
        // slot center.
        if (!min.isFinite() || !max.isFinite()) return new GuiFit(1.0f, new Vector3f(0.5f));
        float extent = Math.max(max.x - min.x, max.y - min.y);
        Vector3f center = new Vector3f(min).add(max).mul(0.5f);
        new Quaternionf(rotation).conjugate().transform(center);
        // The 0.001 floor keeps a flat or single-point model from dividing by zero.
        return new GuiFit(0.86f / Math.max(0.001f, extent), center);
    }

    /** Renders the model in the given pose and tint. */
    public static boolean render(ItemStack stack, PoseStack matrices, ModelDrawSource consumers,
                                 int light, int overlay, ItemMeshRig.Pose pose, int tint) {
        return render(stack, matrices, consumers, light, overlay, pose, tint, MaterialPass.ALL);
    }

    /** Renders only the materials that belong to the given pass. */
    public static boolean render(ItemStack stack, PoseStack matrices, ModelDrawSource consumers,
                                 int light, int overlay, ItemMeshRig.Pose pose, int tint,
                                 MaterialPass pass) {
        return render(stack, matrices, consumers, light, overlay, pose, tint, pass, 1);
    }

    /**
     * Size is clamped to 1..3, so 0 draws size 1 and 5 draws size 3.
     */
    public static boolean renderSized(ItemStack stack, int size, PoseStack matrices,
                                      ModelDrawSource consumers, int light, int overlay) {
        return render(stack, matrices, consumers, light, overlay, null, -1,
            MaterialPass.ALL, Math.max(1, Math.min(3, size)));
    }

    /**
     * Returns false only for unregistered items.
     */
    private static boolean render(ItemStack stack, PoseStack matrices,
                                  ModelDrawSource consumers, int light, int overlay,
                                  ItemMeshRig.Pose pose, int tint, MaterialPass pass, int size) {
        var binding = BINDINGS.get(stack.getItem());
        if (binding == null) return false;
        return renderBound(binding, stack, matrices, consumers, light, overlay, pose, tint, pass, size);
    }

    /**
     * Draws each material of the model, or of its stretched copy for size above 1 when the model
     * has stretch caps, after filtering by name, shader state and pass. Each material gets its
     * colour, light, texture and render layer, then goes either to a GPU renderer or to
     * emit/emitSkinned on the CPU. Returns true once a binding exists, even if nothing was drawn.
     */
    private static boolean renderBound(Binding binding, ItemStack stack, PoseStack matrices,
                                       ModelDrawSource consumers, int light,
                                       int overlay, ItemMeshRig.Pose pose, int tint, MaterialPass pass,
                                       int size) {
        boolean shaders = IrisCompatibility.isShaderPackInUse();
        Identifier resource = binding.resource.apply(stack);
        Model base = cached(resource);
        Model model = size == 1 || base.stretchCaps <= 0f ? base
            : SIZED_CACHE.computeIfAbsent(new ModelSize(resource, size), key -> stretch(base, size));
        for (Material material : model.materials) {
            // Such a material draws only when the stack's custom name equals requiresName,
            // ignoring case.
            if (!material.requiresName.isEmpty() && (GameVersion.customName(stack) == null
                || !material.requiresName.equalsIgnoreCase(GameVersion.customName(stack).getString()))) continue;
            // vanillaOnly materials are skipped while a shader pack is in use, while gel coating
            // is drawn and during dissolve capture.
            if ((shaders && material.vanillaOnly)
                || (net.draviria.justifylasers.client.render.GelCoatingRenderer.drawing() && material.vanillaOnly)
                || net.draviria.justifylasers.client.render.DissolveRenderer.capturing() && material.vanillaOnly
                || pass == MaterialPass.OPAQUE && material.translucent
                || pass == MaterialPass.TRANSLUCENT && !material.translucent) continue;
            // A tint channel wins, then the tinted flag: a tint of -1 uses the binding's tint
            // function and 0x00FF00 is used as given. Untinted materials stay white.
            int color = !material.tintChannel.isEmpty()
                ? binding.materialTint.applyAsInt(stack, material.tintChannel)
                : material.tinted ? (tint < 0 ? binding.tint.applyAsInt(stack) : tint) : 0xFFFFFF;
            // Emissive materials get full-bright packed light whatever the world light is.
            int lit = material.emissive ? 0x00F000F0 : light;
            Identifier texture = binding.texture.apply(stack, material.texture);
            // Emissive materials without shaders use the SurfaceDecalLayers light layer, except in
            // character, npc and machinery meshes.
            boolean unlitPass = material.emissive && !shaders
                && !resource.getPath().startsWith("models/characters/")
                && !resource.getPath().startsWith("models/npc/")
                && !resource.getPath().startsWith("models/machinery/");
            // Vanilla-only emissive cube materials use the cube glow program when it is available.
            boolean cubeGlow = material.vanillaOnly && material.emissive && !shaders
                && net.draviria.justifylasers.client.render.SurfaceDecalLayers.cubeGlowProgram() != null
                && (texture.getPath().startsWith("textures/entity/companion_cube/")
                || texture.getPath().startsWith("textures/entity/weighted_cube/"));
            // Later steps override earlier ones: cube glow replaces the base layer, cube textures
            // are then wrapped in FilteredMeshLayer, optical drawing replaces everything, and
            // SmoothMeshLayer wraps the final result.
            RenderType layer = material.translucent
                ? RenderTypes.entityTranslucent(texture)
                : unlitPass ? net.draviria.justifylasers.client.render.SurfaceDecalLayers.light(texture)
                : RenderTypes.entityCutout(texture);
            if (cubeGlow) {
                layer = net.draviria.justifylasers.client.render.SurfaceDecalLayers.cubeGlow(texture);
            }
            if (texture.getPath().startsWith("textures/entity/companion_cube/")
                || texture.getPath().startsWith("textures/entity/weighted_cube/")) {
                layer = FilteredMeshLayer.of(layer, texture);
            }
            if (net.draviria.justifylasers.client.render.OpticalMeshRenderer.drawing()) {
                layer = net.draviria.justifylasers.client.render.OpticalMeshRenderer.layer(texture);
            }
            // With a shader pack, geometry is sent as triangles (6 vertices per quad instead of
            // 4), except during optical, dissolve or half-portal drawing.
            boolean triangles = shaders && !net.draviria.justifylasers.client.render.OpticalMeshRenderer.drawing()
                && !net.draviria.justifylasers.client.render.DissolveRenderer.capturing()
                && !net.draviria.justifylasers.client.render.PortalEntityRenderer.renderingHalf();
            if (triangles) layer = SmoothMeshLayer.of(layer);
            // Each material pushes its own matrix so one bone's transform does not leak into the
            // next material.
            matrices.pushPose();
            try {
                // Skinned materials try GPU skinning only when GPU models are enabled, the
                // material is opaque and GpuSkinning is enabled; a false result from the draw
                // falls through to CPU skinning. continue still runs the finally pop.
                if (material.bone.equals("@skin")) {
                    if (ClientSettings.get().gpuModels && !material.translucent
                        && net.draviria.justifylasers.client.render.GpuSkinning.enabled) {
                        // The skin data supplier is only invoked when GpuSkinning needs to build
                        // the mesh.
                        var skinned = GpuSkinning.mesh(material, triangles, () -> skinData(material, triangles));
                        // The emit callback writes raw model-space vertices with an identity
                        // matrix, white colour and zero light; the real matrix, layer, light and
                        // colour are passed to the GPU renderer separately.
                        if (GpuModelRenderer.draw(
                                material, material.quads.size() * (triangles ? 6 : 4),
                                out -> emit(material, new PoseStack(), out, 0xFFFFFF, 0, 0, triangles),
                                matrices, layer, lit, overlay, color, true, unlitPass, triangles, null,
                                skinned, pose, model.clipBox)) continue;
                    }
                    emitSkinned(material, pose, matrices, consumers.getBuffer(layer), color, lit, overlay, triangles,
                        model.clipBox);
                    continue;
                }
                // Without a pose the material is drawn in model space with no bone transform.
                if (pose != null) pose.apply(material.bone, matrices);
                // The GPU draw is skipped when GPU models are off or the material is translucent,
                // unless gel coating is being drawn. When it is attempted and returns false, the
                // CPU emit runs instead.
                if (((!ClientSettings.get().gpuModels || material.translucent)
                    && !net.draviria.justifylasers.client.render.GelCoatingRenderer.drawing())
                    || !GpuModelRenderer.draw(
                        material, material.quads.size() * (triangles ? 6 : 4),
                        out -> emit(material, new PoseStack(), out, 0xFFFFFF, 0, 0, triangles),
                        matrices, layer, lit, overlay, color, true, unlitPass, triangles,
                        cubeGlow ? net.draviria.justifylasers.client.render.SurfaceDecalLayers.cubeGlowProgram() : null)) {
                    emit(material, matrices, consumers.getBuffer(layer), color, lit, overlay, triangles);
                }
            } finally {
                matrices.popPose();
            }
        }
        return true;
    }

    /**
     * Stretches a model along X to size units while keeping the end caps: x up to cap stays, x
     * from 1-cap on shifts by size-1, and the middle scales. With cap 0.25 and size 3, scale = 2.5
     * / 0.5 = 5, so 0.1 stays 0.1, 0.5 becomes 1.5 and 0.8 becomes 2.8. The pieces meet at cap and
     * at size-cap.
     */
    private static Model stretch(Model base, int size) {
        IdentityHashMap<List<Quad>, List<Quad>> geometry = new IdentityHashMap<>();
        ArrayList<Material> materials = new ArrayList<>();
        float cap = base.stretchCaps, scale = (size - 2f * cap) / (1f - 2f * cap);
        for (Material material : base.materials) {
            // Materials that share one quad list, such as glow copies, share its stretched list
            // too.
            List<Quad> quads = geometry.computeIfAbsent(material.quads, source -> {
                ArrayList<Quad> out = new ArrayList<>(source.size());
                for (Quad q : source) {
                    float[][] vertices = new float[4][];
                    for (int i = 0; i < 4; i++) {
                        float[] v = q.vertices[i].clone();
                        float x = v[0];
                        // Vertices here assume the quads loaded with exactly four vertices.
                        if (x >= 1f - cap) v[0] = x + size - 1f;
                        else if (x > cap) {
                            v[0] = cap + (x - cap) * scale;
                            if (v.length == 8) {
                                // A smooth normal's X is divided by the stretch factor and
                                // renormalized, as the inverse-transpose of the scale needs; cap
                                // vertices keep their normals.
                                Vector3f n = new Vector3f(v[5] / scale, v[6], v[7]).normalize();
                                v[5] = n.x; v[6] = n.y; v[7] = n.z;
                            }
                        }
                        vertices[i] = v;
                    }
                    // The face normal is recomputed because stretching changes the face's
                    // direction.
                    Vector3f n = new Vector3f(vertices[1]).sub(new Vector3f(vertices[0]))
                        .cross(new Vector3f(vertices[2]).sub(new Vector3f(vertices[0]))).normalize();
                    out.add(new Quad(vertices, n, q.vertexBones, q.weights));
                }
                return List.copyOf(out);
            });
            materials.add(new Material(material.bone, material.texture, material.tinted,
                material.tintChannel, material.emissive, material.translucent, material.vanillaOnly,
                material.opacity, material.normalOffset, quads, material.requiresName));
        }
        return new Model(base.rig, List.copyOf(materials), cap, base.clips, base.clipBox);
    }

    /**
     * Index tables: a whole quad, two triangles (0,1,2) and (0,2,3), or one triangle for quads
     * whose last two vertices coincide.
     */
    private static final int[] QUAD_INDICES = {0, 1, 2, 3};
    private static final int[] TRIANGLE_INDICES = {0, 1, 2, 0, 2, 3};
    private static final int[] SINGLE_TRIANGLE = {0, 1, 2};

    /**
     * Builds 8 floats per emitted vertex, in the order emit produces them: slots 0-3 hold bone
     * indices as floats and slots 4-7 their weights. Unused slots stay 0. Bones are numbered in
     * first-seen order, and quads with only vertexBones get one influence of weight 1.
     */
    private static GpuSkinning.Data skinData(Material material, boolean triangles) {
        var bones = new LinkedHashMap<String, Integer>();
        // The count must match the vertices emit writes, so the same indices() choice is used.
        int count = 0; for (Quad quad : material.quads) count += indices(quad, triangles).length;
        float[] vertices = new float[count * 8]; int offset = 0;
        for (Quad quad : material.quads) for (int i : indices(quad, triangles)) {
            var weights = quad.weights == null
                ? new Influence[] {new Influence(quad.vertexBones[i], 1)} : quad.weights[i];
            for (int j = 0; j < weights.length; j++) {
                // The mapping function runs before insertion, so the first bone gets index 0, the
                // next 1, and so on.
                vertices[offset + j] = bones.computeIfAbsent(weights[j].bone, ignored -> bones.size());
                vertices[offset + 4 + j] = weights[j].weight;
            }
            offset += 8;
        }
        return new GpuSkinning.Data(List.copyOf(bones.keySet()), vertices);
    }

    private static int[] indices(Quad q, boolean triangles) {
        if (!triangles) return QUAD_INDICES;
        // A quad whose third and fourth vertices are equal is a triangle, so triangle mode emits
        // it once instead of with a degenerate second triangle.
        return Arrays.equals(q.vertices[2], q.vertices[3])
            ? SINGLE_TRIANGLE : TRIANGLE_INDICES;
    }

    /**
     * Writes the quads of one rigid material through the current matrix, using the smooth normal
     * when the vertex has one and the face normal otherwise. Positions are pushed along the
     * untransformed normal by normalOffset before the matrix is applied.
     */
    private static void emit(Material material, PoseStack matrices, VertexConsumer out,
                             int color, int light, int overlay, boolean triangles) {
        PoseStack.Pose pose = matrices.last();
        Vector3f local = new Vector3f(), n = new Vector3f();
        // Opacity becomes the alpha byte, e.g. 0.42 gives round(107.1) = 107, combined with the
        // 24-bit colour.
        int rgba = Math.round(material.opacity * 255f) << 24 | color;
        for (Quad quad : material.quads) {
            for (int index : indices(quad, triangles)) {
                float[] v = quad.vertices[index];
                if (v.length == 8) local.set(v[5], v[6], v[7]); else local.set(quad.normal);
                // transform writes into n, so local keeps the model-space normal used for the
                // offset below.
                pose.normal().transform(local, n).normalize();
                RenderVersion.entityVertex(out, pose.pose(), v[0] + local.x * material.normalOffset,
                    v[1] + local.y * material.normalOffset, v[2] + local.z * material.normalOffset, rgba,
                    v[3], v[4], overlay, light, n.x, n.y, n.z);
            }
        }
    }

    /**
     * CPU skinning: each vertex and its normal are moved by every influence and summed by weight,
     * or by the single vertex bone, then offset along the skinned normal. With a null rig the raw
     * positions are used. With a clip box each quad is cut to the box in rig space and re-emitted
     * as a fan.
     */
    private static void emitSkinned(Material material, ItemMeshRig.Pose rig, PoseStack stack,
            VertexConsumer out, int color, int light, int overlay, boolean triangles, AABB clip) {
        PoseStack.Pose pose = stack.last();
        Vector3f p = new Vector3f(), n = new Vector3f();
        Vector3f sourcePosition = new Vector3f(), sourceNormal = new Vector3f();
        Vector3f bonePosition = new Vector3f(), boneNormal = new Vector3f();
        int rgba = Math.round(material.opacity * 255f) << 24 | color;
        for (Quad quad : material.quads) {
            // Clipping needs the whole quad, so all four vertices are collected in that case
            // regardless of the triangle setting.
            List<float[]> polygon = clip == null ? null : new ArrayList<>(4);
            for (int index : clip == null ? indices(quad, triangles) : QUAD_INDICES) {
                float[] v = quad.vertices[index];
                p.set(v[0], v[1], v[2]);
                if (v.length == 8) n.set(v[5], v[6], v[7]); else n.set(quad.normal);
                if (rig != null) {
                    if (quad.weights != null) {
                        // The source is copied before zeroing because each influence must
                        // transform the original vertex, not the running sum.
                        sourcePosition.set(p); sourceNormal.set(n); p.zero(); n.zero();
                        for (var influence : quad.weights[index]) {
                            bonePosition.set(sourcePosition); boneNormal.set(sourceNormal);
                            rig.transform(influence.bone, bonePosition, boneNormal);
                            p.fma(influence.weight, bonePosition);
                            n.fma(influence.weight, boneNormal);
                        }
                        n.normalize();
                    } else rig.transform(quad.vertexBones[index], p, n);
                }
                // The offset follows the posed normal, so glow or overlay copies stay just above
                // the moved surface.
                p.add(n.x * material.normalOffset, n.y * material.normalOffset, n.z * material.normalOffset);
                // The normal is turned into view space here; the clipped path stores it that way
                // and only renormalizes later.
                pose.normal().transform(n).normalize();
                if (polygon == null) {
                    RenderVersion.entityVertex(out, pose.pose(), p.x, p.y, p.z, rgba, v[3], v[4], overlay, light,
                        n.x, n.y, n.z);
                }
                else polygon.add(new float[] {p.x, p.y, p.z, v[3], v[4], n.x, n.y, n.z});
            }
            if (polygon == null) continue;
            // Clip the transformed quad to the box and emit the result as a fan.
            polygon = MeshClipBox.clip(polygon, clip);
            // A clipped polygon with k points becomes k-2 fan triangles (0, i, i+1); a pentagon
            // gives 3. In quad mode each fan triangle is sent as a quad whose last vertex repeats
            // i+1.
            for (int i = 1; i + 1 < polygon.size(); i++) {
                for (int fanIndex : triangles ? SINGLE_TRIANGLE : QUAD_INDICES) {
                    int source = fanIndex == 0 ? 0 : fanIndex == 1 ? i : i + 1;
                    float[] v = polygon.get(source);
                    n.set(v[5], v[6], v[7]).normalize();
                    RenderVersion.entityVertex(out, pose.pose(), v[0], v[1], v[2], rgba, v[3], v[4], overlay,
                            light, n.x, n.y, n.z);
                }
            }
        }
    }

    /**
     * A get/put pair is used because load can insert alias sources into CACHE itself, and
     * HashMap.computeIfAbsent rejects a mapping function that changes the map.
     */
    private static Model cached(Identifier resource) {
        Model model = CACHE.get(resource);
        if (model == null) {
            model = load(resource);
            CACHE.put(resource, model);
        }
        return model;
    }

    /**
     * Parses one mesh resource or follows its alias. If A names B as source and B names A, loading
     * B finds A already in LOADING and throws, and B's catch turns B into the empty model. A then
     * inherits that empty base, so the whole cycle draws nothing.
     */
    private static Model load(Identifier resource) {
        // The check runs before the try, so the exception reaches the caller's catch rather than
        // this one.
        if (!LOADING.add(resource)) {
            throw new IllegalArgumentException("Recursive mesh alias: " + resource);
        }
        try (var reader = Minecraft.getInstance().getResourceManager().getResource(resource)
            .orElseThrow().openAsReader()) {
            // The mesh data must sit under a top-level "justify_mesh" object.
            JsonObject mesh = JsonParser.parseReader(reader).getAsJsonObject().getAsJsonObject("justify_mesh");
            if (mesh.has("source")) {
                // Identifiers are written as "namespace:path" and split at the first colon;
                // without a colon the index access fails and the load falls back to the empty
                // model.
                String[] id = mesh.get("source").getAsString().split(":", 2);
                Identifier source = GameVersion.id(id[0], id[1]);
                if (source.equals(resource)) throw new IllegalArgumentException("Recursive mesh alias");
                // The base is loaded and cached here too, so later direct use of the source id
                // reuses it.
                Model base = CACHE.get(source);
                if (base == null) {
                    base = load(source);
                    CACHE.put(source, base);
                }
                // Replacements are matched on the base material's full texture id and may also
                // change translucency and opacity, clamped to 0..1. This branch returns, so
                // "opaque" is ignored when "replaceTextures" is present.
                if (mesh.has("replaceTextures")) {
                    JsonObject replacements = mesh.getAsJsonObject("replaceTextures");
                    ArrayList<Material> result = new ArrayList<>();
                    for (Material material : base.materials) {
                        JsonObject replacement = replacements.getAsJsonObject(material.texture.toString());
                        if (replacement == null) {
                            result.add(material);
                            continue;
                        }
                        String[] parts = replacement.get("texture").getAsString().split(":", 2);
                        result.add(new Material(material.bone,
                            GameVersion.id(parts[0], parts[1]),
                            material.tinted, material.tintChannel, material.emissive,
                            replacement.has("translucent") ? replacement.get("translucent").getAsBoolean() : material.translucent,
                            material.vanillaOnly,
                            replacement.has("opacity") ? Math.max(0f, Math.min(1f, replacement.get("opacity").getAsFloat())) : material.opacity,
                            material.normalOffset, material.quads, material.requiresName));
                    }
                    // Re-sorted because a replacement can make a material translucent, and
                    // translucent materials must stay after opaque ones.
                    result.sort(Comparator.comparing(Material::translucent));
                    return new Model(base.rig, List.copyOf(result), base.stretchCaps, base.clips, base.clipBox);
                }
                // Forces every material to draw opaque at full opacity while keeping geometry and
                // textures.
                if (mesh.has("opaque") && mesh.get("opaque").getAsBoolean()) {
                    ArrayList<Material> opaque = new ArrayList<>();
                    for (Material material : base.materials) opaque.add(new Material(material.bone,
                        material.texture, material.tinted, material.tintChannel, material.emissive,
                        false, material.vanillaOnly, 1f, material.normalOffset, material.quads, material.requiresName));
                    return new Model(base.rig, List.copyOf(opaque), base.stretchCaps, base.clips, base.clipBox);
                }
                // A plain alias returns the same Model instance as its source.
                return base;
            }
            JsonObject definitions = mesh.getAsJsonObject("materials");
            ItemMeshRig rig = new ItemMeshRig(mesh);
            LinkedHashMap<Group, List<Quad>> groups = new LinkedHashMap<>();
            // Characters are recognised by path in any namespace; machinery (assembly) and npc
            // only in the justify_portal_gun namespace. The quad limit is 49152 for machinery,
            // 32768 for characters or npcs, and 16384 otherwise.
            boolean character = resource.getPath().startsWith("models/characters/");
            boolean assembly = resource.getNamespace().equals("justify_portal_gun")
                && resource.getPath().startsWith("models/machinery/");
            boolean npc = resource.getNamespace().equals("justify_portal_gun")
                && resource.getPath().startsWith("models/npc/");
            if (mesh.getAsJsonArray("quads").size() > (assembly ? 49152 : character || npc ? 32768 : 16384)) {
                throw new IllegalArgumentException("Mesh budget exceeded");
            }
            int skinned = 0;
            for (JsonElement element : mesh.getAsJsonArray("quads")) {
                JsonObject quad = element.getAsJsonObject();
                JsonArray source = quad.getAsJsonArray("vertices");
                if (source.size() != 4) {
                    throw new IllegalArgumentException("Expected four vertices");
                }
                // The first vertex sets the component count for all four; a shorter later vertex
                // throws and extra values are ignored.
                int components = source.get(0).getAsJsonArray().size();
                if (components != 5 && components != 8) throw new IllegalArgumentException("Expected position/UV with optional smooth normal");
                float[][] vertices = new float[4][components];
                for (int i = 0; i < 4; i++) {
                    for (int c = 0; c < components; c++) {
                        vertices[i][c] = source.get(i).getAsJsonArray().get(c).getAsFloat();
                        if (!Float.isFinite(vertices[i][c])) throw new IllegalArgumentException("Nonfinite vertex");
                    }
                }
                Vector3f a = new Vector3f(vertices[0]);
                Vector3f normal = new Vector3f(vertices[1]).sub(a)
                    .cross(new Vector3f(vertices[2]).sub(a));
                // Quads whose first three vertices are collinear or coincident are dropped without
                // error.
                if (normal.lengthSquared() < 1.0e-14f) continue;
                String material = quad.get("material").getAsString();
                String bone = quad.has("bone") ? quad.get("bone").getAsString() : "";
                // An absent bone is checked as the empty string like any other name.
                if (!definitions.has(material) || !rig.hasBone(bone)) {
                    throw new IllegalArgumentException("Unknown mesh material or joint");
                }
                String[] joints = null;
                Influence[][] weights = null;
                if (quad.has("vertexBones")) {
                    // Counts skinned quads against a separate limit (512 outside machinery,
                    // characters and npcs). The bone becomes "@skin" so skinned quads group apart
                    // from rigid quads of the same material.
                    if (++skinned > (assembly ? 49152 : character || npc ? 32768 : 512)
                        || quad.getAsJsonArray("vertexBones").size() != 4) {
                        throw new IllegalArgumentException("Skinned connector budget exceeded");
                    }
                    joints = new String[4];
                    for (int i = 0; i < 4; i++) {
                        joints[i] = quad.getAsJsonArray("vertexBones").get(i).getAsString();
                        if (!rig.hasBone(joints[i])) {
                            throw new IllegalArgumentException("Unknown vertex joint");
                        }
                    }
                    bone = "@skin";
                }
                // Weights are only accepted together with vertexBones. Each vertex needs 1 to 4
                // influences with weights in (0, 1] summing to 1 within 1e-4:
                // [["a",0.7],["b",0.3]] passes, [["a",0.7]] fails.
                if (quad.has("vertexWeights")) {
                    if (joints == null || quad.getAsJsonArray("vertexWeights").size() != 4) {
                        throw new IllegalArgumentException("Invalid skin weights");
                    }
                    weights = new Influence[4][];
                    for (int i = 0; i < 4; i++) {
                        JsonArray row = quad.getAsJsonArray("vertexWeights").get(i).getAsJsonArray();
                        if (row.isEmpty() || row.size() > 4) {
                            throw new IllegalArgumentException("Skin influence budget exceeded");
                        }
                        weights[i] = new Influence[row.size()];
                        float sum = 0f;
                        for (int j = 0; j < row.size(); j++) {
                            JsonArray influence = row.get(j).getAsJsonArray();
                            if (influence.size() != 2) {
                                throw new IllegalArgumentException("Invalid skin influence");
                            }
                            String influenceBone = influence.get(0).getAsString();
                            float weight = influence.get(1).getAsFloat();
                            if (!rig.hasBone(influenceBone) || !Float.isFinite(weight)
                                || weight <= 0f || weight > 1f) {
                                throw new IllegalArgumentException("Invalid skin influence");
                            }
                            weights[i][j] = new Influence(influenceBone, weight);
                            sum += weight;
                        }
                        if (Math.abs(sum - 1f) > 1e-4f) {
                            throw new IllegalArgumentException("Unnormalized skin weights");
                        }
                    }
                }
                groups.computeIfAbsent(new Group(material, bone), group -> new ArrayList<>())
                    .add(new Quad(vertices, normal.normalize(), joints, weights));
            }
            ArrayList<Material> result = new ArrayList<>();
            // Each group yields its main material and, when defined, a vanillaGlow copy and a
            // glassOverlay copy that share its quad list. The glow copy is emissive and
            // vanillaOnly, keeps the tint channel and sits glowOffset along the normal (0..0.002,
            // default 0.00015). The glass copy is translucent at 0.42 opacity with no offset.
            groups.forEach((name, quads) -> {
                JsonObject definition = definitions.getAsJsonObject(name.material);
                String[] texture = definition.get("texture").getAsString().split(":", 2);
                result.add(new Material(name.bone, GameVersion.id(texture[0], texture[1]),
                    definition.has("tinted") && definition.get("tinted").getAsBoolean(),
                    definition.has("tintChannel") ? definition.get("tintChannel").getAsString() : "",
                    definition.has("emissive") && definition.get("emissive").getAsBoolean(),
                    definition.has("translucent") && definition.get("translucent").getAsBoolean(),
                    definition.has("vanillaOnly") && definition.get("vanillaOnly").getAsBoolean(),
                    definition.has("opacity") ? Math.max(0f, Math.min(1f, definition.get("opacity").getAsFloat())) : 1f,
                    definition.has("normalOffset") ? Math.max(0f, Math.min(0.002f, definition.get("normalOffset").getAsFloat())) : 0f,
                    List.copyOf(quads), definition.has("requiresName") ? definition.get("requiresName").getAsString() : ""));
                if (definition.has("vanillaGlow")) {
                    String[] glow = definition.get("vanillaGlow").getAsString().split(":", 2);
                    result.add(new Material(name.bone,
                        GameVersion.id(glow[0], glow[1]), false,
                        definition.has("tintChannel") ? definition.get("tintChannel").getAsString() : "",
                        true, false, true, 1f,
                        definition.has("glowOffset") ? Math.max(0f, Math.min(0.002f, definition.get("glowOffset").getAsFloat())) : 0.00015f,
                        List.copyOf(quads), definition.has("requiresName") ? definition.get("requiresName").getAsString() : ""));
                }
                if (definition.has("glassOverlay")) {
                    String[] glass = definition.get("glassOverlay").getAsString().split(":", 2);
                    result.add(new Material(name.bone,
                        GameVersion.id(glass[0], glass[1]),
                        false, "", false, true, false, 0.42f, 0f, List.copyOf(quads), ""));
                }
            });
            // List.sort is stable, so opaque materials come first in group order and translucent
            // ones draw after them.
            result.sort(Comparator.comparing(Material::translucent));
            float caps = mesh.has("stretchCaps") ? mesh.get("stretchCaps").getAsFloat() : 0f;
            // Caps must lie in [0, 0.5) because stretch divides by 1 - 2·cap.
            if (!Float.isFinite(caps) || caps < 0f || caps >= 0.5f) {
                throw new IllegalArgumentException("Invalid stretch caps");
            }
            Identifier clips = null;
            if (mesh.has("clips")) {
                String[] parts = mesh.get("clips").getAsString().split(":", 2);
                clips = GameVersion.id(parts[0], parts[1]);
            }
            AABB clipBox = null;
            if (mesh.has("clipBox")) {
                JsonArray box = mesh.getAsJsonArray("clipBox");
                // Only machinery meshes may clip. The box is min x, y, z then max x, y, z, each
                // within ±32, and every min must be below its max.
                if (!assembly || box.size() != 6) throw new IllegalArgumentException("Invalid mesh clipping box");
                double[] b = new double[6];
                for (int i = 0; i < 6; i++) {
                    b[i] = box.get(i).getAsDouble();
                    if (!Double.isFinite(b[i]) || Math.abs(b[i]) > 32d) {
                        throw new IllegalArgumentException("Invalid mesh clipping plane");
                    }
                }
                for (int i = 0; i < 3; i++) {
                    if (b[i] >= b[i + 3]) throw new IllegalArgumentException("Empty mesh clipping box");
                }
                clipBox = new AABB(b[0], b[1], b[2], b[3], b[4], b[5]);
            }
            return new Model(rig, List.copyOf(result), caps, clips, clipBox);
        } catch (Exception failure) {
            JustifyLasers.LOGGER.error("Cannot load item mesh {}", resource, failure);
            // Any parse or validation error gives a model with an empty rig and no materials,
            // which CACHE keeps; rendering it draws nothing but still reports success.
            return new Model(new ItemMeshRig(new JsonObject()), List.of(), 0f, null, null);
        } finally {
            // Removed in finally so a later load of the same id after clear() is not mistaken for
            // a cycle.
            LOADING.remove(resource);
        }
    }

    /**
     * Not instantiable; all state is static.
     */
    private ResourceItemMeshes() {}
}
