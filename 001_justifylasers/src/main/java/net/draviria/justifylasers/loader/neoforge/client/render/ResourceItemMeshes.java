/*
 * Loads item meshes from JSON resources, caches them, and draws them with per-material tint,
 * texture, light and render layer choices. Items are bound with the register methods to a function
 * that picks a mesh identifier per stack. Every draw or pose call looks up that binding, resolves
 * the identifier and goes through the lazy model cache, which loads and validates the JSON on
 * first use. renderBound then walks the model's materials and draws each one through the GPU path
 * or through immediate vertices. All state is static, and clear() empties every cache except the
 * item bindings, so the next lookup reloads from resources.
 */
package net.draviria.justifylasers.loader.neoforge.client.render;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.io.BufferedReader;
import java.io.InputStream;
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

import net.draviria.justifylasers.loader.neoforge.JustifyLasers;
import net.draviria.justifylasers.loader.neoforge.client.ClientSettings;
import net.draviria.justifylasers.loader.neoforge.client.compat.IrisCompatibility;
import net.draviria.justifylasers.loader.neoforge.item.PortalGunItem;
import net.draviria.justifylasers.loader.neoforge.item.TagGunItem;
import net.draviria.justifylasers.loader.neoforge.platform.GameVersion;
import net.draviria.justifylasers.loader.neoforge.platform.RenderVersion;
import net.draviria.justifylasers.loader.neoforge.registry.ModPortals;
import net.draviria.justifylasers.loader.neoforge.turret.TurretPerformance;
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
 * Holds only static members; the private constructor at the end keeps it from being instantiated.
 */
public final class ResourceItemMeshes {
    /**
     * Filters materials in renderBound: ALL draws every material, OPAQUE skips translucent ones,
     * and TRANSLUCENT skips the rest.
     */
    public enum MaterialPass { ALL, OPAQUE, TRANSLUCENT }
    /**
     * resource picks the mesh per stack. tint colours tinted materials that have no channel.
     * materialTint colours materials that name a tintChannel. texture maps each material's texture
     * for the stack.
     */
    private record Binding(Function<ItemStack, Identifier> resource, ToIntFunction<ItemStack> tint, ToIntBiFunction<ItemStack, String> materialTint, BiFunction<ItemStack, Identifier, Identifier> texture) {}
    /**
     * The loader only accepts a weight in (0, 1], and a vertex's weights must sum to 1 within
     * 0.0001.
     */
    private record Influence(String bone, float weight) {}
    /**
     * Each vertex array holds x, y, z, u, v, optionally followed by a smooth normal (5 or 8
     * floats). normal is the unit face normal from the first three vertices. vertexBones and
     * weights stay null unless the quad is skinned.
     */
    private record Quad(float[][] vertices, Vector3f normal, String[] vertexBones, Influence[][] weights) {}
    private record Group(String material, String bone) {}
    // Compared by identity so GPU mesh caches can key on each material instance.
    private record Material(String bone, Identifier texture, boolean tinted, String tintChannel, boolean emissive, boolean translucent, boolean vanillaOnly, float opacity, float normalOffset, List<Quad> quads, String requiresName) {
        /**
         * With identity equality, a vanillaGlow or glassOverlay copy that shares the same quads
         * list is still a separate key.
         */
        @Override public int hashCode() { return System.identityHashCode(this); }
        @Override public boolean equals(Object other) { return this == other; }
    }
    /**
     * stretchCaps is the fraction of the unit X length at each end that keeps its shape when
     * stretched, and 0 disables stretching. clipBox is only accepted for machinery meshes in the
     * justify_portal_gun namespace.
     */
    private record Model(ItemMeshRig rig, List<Material> materials, float stretchCaps, Identifier clips, AABB clipBox) {}
    /**
     * Key for SIZED_CACHE. Only sizes 2 and 3 reach it, because renderSized clamps to 1..3 and
     * size 1 uses the base model.
     */
    private record ModelSize(Identifier resource, int size) {}
    /**
     * Keyed by Item instance identity. clear() does not touch this map, so registrations survive a
     * cache reset.
     */
    private static final Map<Item, Binding> BINDINGS = new IdentityHashMap<>();
    /**
     * A failed load stores an empty model here, so it is not retried until clear().
     */
    private static final Map<Identifier, Model> CACHE = new HashMap<>();
    /**
     * Synthetic bindings for renderResource, with white tint and unchanged textures, created once
     * per identifier.
     */
    private static final Map<Identifier, Binding> RESOURCES = new HashMap<>();
    /**
     * Identifiers whose load is in progress; used to detect alias cycles.
     */
    private static final Set<Identifier> LOADING = new HashSet<>();
    /**
     * CLIPS stores Optional.empty for a clip file that failed, so the failure is logged once and
     * later lookups return null.
     */
    private static final Map<ModelSize, Model> SIZED_CACHE = new HashMap<>();    private static final Map<Identifier, Optional<MeshAnimationClips>> CLIPS = new HashMap<>();
    /**
     * The fit is cached per resource and display rotation in degrees. Display scale and
     * translation are undone in renderGui, so they are not part of the key.
     */
    private record GuiKey(Identifier resource, float x, float y, float z) {}
    /**
     * scale and center are in mesh space before rotation, as consumed by renderGui.
     */
    private record GuiFit(float scale, Vector3f center) {}
    private static final Map<GuiKey, GuiFit> GUI_FITS = new HashMap<>();

    /**
     * Uses a fixed mesh for every stack of the item.
     */
    public static void register(Item item, Identifier resource, ToIntFunction<ItemStack> tint) { register(item, stack -> resource, tint); }
    /**
     * The same tint serves every tint channel, and textures are passed through unchanged.
     */
    public static void register(Item item, Function<ItemStack, Identifier> resource, ToIntFunction<ItemStack> tint) {
        BINDINGS.put(item, new Binding(resource, tint, (stack, channel) -> tint.applyAsInt(stack),
                (stack, texture) -> texture));
    }
    /**
     * Same as the four-argument overload, but keeps each material's own texture.
     */
    public static void registerMaterials(Item item, Function<ItemStack, Identifier> resource,
            ToIntBiFunction<ItemStack, String> tint) {
        registerMaterials(item, resource, tint, (stack, texture) -> texture);
    }

    /**
     * The base tint is fixed white, so the per-channel function colours materials with a
     * tintChannel. Tinted materials without a channel render white unless the caller passes a tint
     * of 0 or more.
     */
    public static void registerMaterials(Item item, Function<ItemStack, Identifier> resource,
            ToIntBiFunction<ItemStack, String> tint, BiFunction<ItemStack, Identifier, Identifier> texture) {
        BINDINGS.put(item, new Binding(resource, stack -> 0xffffff, tint, texture));
    }

    /**
     * Also resets the helper renderers' own caches, so GPU meshes keyed on the old Material
     * instances are dropped along with the models.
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
     * Returns false so the caller can fall back to another draw: when the item is unbound, when it
     * is a portal gun or tag gun, or when the display scale is degenerate. Otherwise it draws the
     * mesh centred and fitted to the slot.
     */
    public static boolean renderGui(ItemStack stack, PoseStack m, ModelDrawSource consumers, int light, int overlay, ItemTransform display) {
        Binding binding = BINDINGS.get(stack.getItem());
        if (binding == null || stack.getItem() instanceof PortalGunItem || stack.getItem() instanceof TagGunItem) return false;
        Identifier resource = binding.resource.apply(stack); Model model = cached(resource);
        Vector3fc angles = display.rotation();
        // Display rotation is given in degrees and applied in X, Y, Z order, matching the key
        // stored in GUI_FITS.
        Quaternionf rotation = new Quaternionf().rotationXYZ((float) Math.toRadians(angles.x()), (float) Math.toRadians(angles.y()), (float) Math.toRadians(angles.z()));
        ItemMeshRig.Pose pose = model.rig.pose(0.0F, 0.0F);
        // Security cameras are drawn in their aim pose at zero yaw and pitch instead of the rest
        // pose.
        if (ModPortals.SECURITY_CAMERA != null && stack.is(ModPortals.SECURITY_CAMERA.asItem())) pose = CameraAim.pose(model.rig, 0.0F, 0.0F, ClientSettings.get().chamberDecorModel == ClientSettings.PortalGunModel.REALISTIC);
        // The lambda below needs an effectively final copy of pose.
        var finalPose = pose;
        GuiFit fit = GUI_FITS.computeIfAbsent(new GuiKey(resource, angles.x(), angles.y(), angles.z()), key -> guiFit(model, finalPose, rotation));
        Vector3fc scale = display.scale();
        // A near-zero product means some axis scale is near zero, and the inverse scales applied
        // next would divide by it.
        if (Math.abs(scale.x() * scale.y() * scale.z()) < 1.0E-10) return false;
        m.pushPose();
        try {
            // Undo the display transform, then fit the rotated mesh bounds into the slot.
            m.translate(0.5, 0.5, 0.5); m.scale(1.0F / scale.x(), 1.0F / scale.y(), 1.0F / scale.z()); m.mulPose(new Quaternionf(rotation).conjugate()); m.translate(-display.translation().x(), -display.translation().y(), -display.translation().z()); m.mulPose(rotation);
            // Devices are shrunk to 82% of the fitted size; for example, a fit scale of 0.5
            // becomes 0.41.
            float guiScale = fit.scale * (PortalLaserRenderer.isDevice(stack) ? 0.82F : 1.0F);
            // Moving by the negated centre puts the middle of the rotated bounds at the slot
            // centre set by the earlier 0.5 shift.
            m.scale(guiScale, guiScale, guiScale); m.translate(-fit.center.x(), -fit.center.y(), -fit.center.z());
            // A tint of -1 makes tinted materials use the binding's tint function.
            render(stack, m, consumers, light, overlay, pose, -1);
            // The sign face is drawn in the same fitted space as the mesh, so it lines up with it.
            if (ModPortals.CHAMBER_SIGN != null && stack.is(ModPortals.CHAMBER_SIGN.asItem())) ChamberSignFace.render(m, consumers, 8, 19, 284, ClientSettings.get().chamberDecorModel == ClientSettings.PortalGunModel.REALISTIC);
        } finally { m.popPose(); }
        return true;
    }

    /**
     * Runs every vertex through the pose (blending skin weights) and the display rotation, then
     * takes the bounding box. The scale makes the larger of the X and Y extents 0.86 units; for
     * example, an extent of 2 gives a scale of 0.43. The centre is rotated back by the conjugate
     * because renderGui applies the rotation before translating by the negated centre.
     */
    private static GuiFit guiFit(Model model, ItemMeshRig.Pose pose, Quaternionf rotation) {
        Vector3f min = new Vector3f(Float.POSITIVE_INFINITY);
        Vector3f max = new Vector3f(Float.NEGATIVE_INFINITY);
        for (Material material : model.materials) for (Quad quad : material.quads) {
            for (int i = 0; i < quad.vertices.length; i++) {
                float[] raw = quad.vertices[i]; Vec3 point = new Vec3(raw[0], raw[1], raw[2]);
                // Skinned vertices with weights become the weighted sum of the point as moved by
                // each influencing bone. Vertices without weights follow their single vertex bone.
                if (material.bone.equals("@skin")) {
                    if (quad.weights != null && quad.weights[i] != null) {
                        Vec3 blended = Vec3.ZERO;
                        for (Influence influence : quad.weights[i]) blended = blended.add(pose.point(influence.bone(), point).scale(influence.weight));
                        point = blended;
                    } else if (quad.vertexBones != null) point = pose.point(quad.vertexBones[i], point);
                } else point = pose.point(material.bone, point);
                Vector3f p = rotation.transform(new Vector3f((float) point.x, (float) point.y, (float) point.z));
                min.min(p); max.max(p);
            }
        }
        // A model with no vertices, such as the empty one left by a failed load, leaves the bounds
        // infinite; it gets scale 1 and centre 0.5.
        if (!min.isFinite() || !max.isFinite()) return new GuiFit(1.0F, new Vector3f(0.5F));
        // Depth is left out because only the X and Y footprint has to fit the square slot.
        float size = Math.max(max.x() - min.x(), max.y() - min.y());
        Vector3f center = new Vector3f(min).add(max).mul(0.5F); new Quaternionf(rotation).conjugate().transform(center);
        // The 0.001 floor avoids dividing by zero for a mesh that is flat in both view axes.
        return new GuiFit(0.86F / Math.max(0.001F, size), center);
    }

    /**
     * The display context is ignored; the mesh is drawn in its rest pose with the binding tint.
     */
    public static boolean render(ItemStack stack, ItemDisplayContext mode, PoseStack matrices, ModelDrawSource consumers, int light, int overlay) { return render(stack, matrices, consumers, light, overlay, null, -1); }
    /**
     * Returns null for an unbound item; otherwise builds a pose from named bone matrices.
     */
    public static ItemMeshRig.Pose transformedPose(ItemStack stack, Map<String, Matrix4f> transforms) { Model model = model(stack); return model == null ? null : model.rig.fromTransforms(transforms); }
    /**
     * Returns null for an unbound item; grab and fire go to the rig's built-in pose.
     */
    public static ItemMeshRig.Pose pose(ItemStack stack, float grab, float fire) { Binding binding = BINDINGS.get(stack.getItem()); if (binding == null) return null; return cached(binding.resource.apply(stack)).rig.pose(grab, fire); }
    /**
     * Returns null for an unbound item; otherwise samples the rig's own animation at the given
     * time.
     */
    public static ItemMeshRig.Pose animatedPose(ItemStack stack, double seconds) { Binding binding = BINDINGS.get(stack.getItem()); return binding == null ? null : cached(binding.resource.apply(stack)).rig.animated(seconds); }
    /**
     * model returns null for unbound items. The package-private check reports whether any material
     * of the stack's mesh is translucent.
     */
    private static Model model(ItemStack stack) { Binding binding = BINDINGS.get(stack.getItem()); return binding == null ? null : cached(binding.resource.apply(stack)); }      static boolean hasTranslucentMaterials(ItemStack stack) {          Model model = model(stack);
        if (model == null) return false;
        for (Material material : model.materials) if (material.translucent) return true;
        return false;
    }
    /**
     * Loads each clip file once. The path prefix picks the second argument to read: 256 for
     * characters, 160 for machinery, 96 for npc, otherwise 64. Every bone a clip names must exist
     * in the model's rig, or the load counts as failed and null is returned from then on.
     */
    private static MeshAnimationClips clips(Model model) {
        if (model == null || model.clips == null) return null;
        return CLIPS.computeIfAbsent(model.clips, id -> {
            try (InputStream stream = Minecraft.getInstance().getResourceManager().getResource(id).orElseThrow().open()) {
                MeshAnimationClips data = MeshAnimationClips.read(stream, id.getPath().startsWith("animations/characters/") ? 256 :
                        id.getPath().startsWith("animations/machinery/") ? 160 : id.getPath().startsWith("animations/npc/") ? 96 : 64);
                if (data.bones().stream().anyMatch(bone -> !model.rig.hasBone(bone))) throw new IllegalArgumentException("Clip refers to an unknown joint");
                return Optional.of(data);
            } catch (Exception failure) { JustifyLasers.LOGGER.error("Cannot load mesh clips {}", id, failure); return Optional.<MeshAnimationClips>empty(); }
        }).orElse(null);
    }
    /**
     * Loads the model on demand; a failed load yields the empty model's rig.
     */
    public static ItemMeshRig rig(Identifier resource) { return cached(resource).rig; }
    /**
     * Reports 0 when the model has no clips or they failed to load.
     */
    public static double clipDuration(Identifier resource, String clip) { MeshAnimationClips data = clips(cached(resource)); return data == null ? 0.0 : data.duration(clip); }
    /**
     * clipPose falls back to the rest pose when there are no clips. renderResource draws a mesh by
     * identifier with no item, using one white-tinted binding per identifier stored in RESOURCES.
     */
    public static ItemMeshRig.Pose clipPose(Identifier resource, String clip, double seconds) { Model model = cached(resource); MeshAnimationClips data = clips(model); return data == null ? model.rig.pose(0.0F, 0.0F) : model.rig.fromTransforms(data.sample(clip, seconds)); }      public static void renderResource(Identifier resource, PoseStack matrices, ModelDrawSource consumers, int light, int overlay, ItemMeshRig.Pose pose) {
        Binding binding = RESOURCES.computeIfAbsent(resource, id -> new Binding(stack -> id, stack -> 0xffffff,
                (stack, channel) -> 0xffffff, (stack, texture) -> texture));
        // Always draws every material at size 1 with the default tint.
        renderBound(binding, ItemStack.EMPTY, matrices, consumers, light, overlay, pose, -1, MaterialPass.ALL, 1);
    }
    /**
     * Same as the identifier version, but also returns 0 for an unbound item.
     */
    public static double clipDuration(ItemStack stack, String clip) { MeshAnimationClips data = clips(model(stack)); return data == null ? 0.0 : data.duration(clip); }
    /**
     * Returns null for an unbound item, and the rest pose when there are no clips.
     */
    public static ItemMeshRig.Pose clipPose(ItemStack stack, String clip, double seconds) { Model model = model(stack); if (model == null) return null; MeshAnimationClips data = clips(model); return data == null ? model.rig.pose(0.0F, 0.0F) : model.rig.fromTransforms(data.sample(clip, seconds)); }
    /**
     * When the item is unbound or either pose is missing, the from pose is returned unchanged.
     */
    public static ItemMeshRig.Pose blendPose(ItemStack stack, ItemMeshRig.Pose from, ItemMeshRig.Pose to, float amount) { Model model = model(stack); return model == null || from == null || to == null ? from : model.rig.blend(from, to, amount); }
    /**
     * Drives the turret's sampled performance from the clip data, or returns the rest pose when no
     * clips are loaded.
     */
    public static ItemMeshRig.Pose turretPerformance(ItemStack stack, TurretPerformance.Pose music, int part, double seconds) { Model model = model(stack); MeshAnimationClips data = clips(model); return data == null ? model.rig.pose(0.0F, 0.0F) : TurretModelAnimation.performance(model.rig, data, music, part, seconds); }
    /**
     * Rotates one joint of an existing pose about an axis. A missing model or pose returns the
     * input pose.
     */
    public static ItemMeshRig.Pose turnPose(ItemStack stack, ItemMeshRig.Pose pose, String joint, Vector3f axis, float angle) { Model model = model(stack); return model == null || pose == null ? pose : model.rig.turn(pose, joint, axis, angle); }
    /**
     * Aims a joint's forward vector toward a target. A missing model or pose returns the input
     * pose.
     */
    public static ItemMeshRig.Pose lookPose(ItemStack stack, ItemMeshRig.Pose pose, String joint, Vector3f forward, Vector3f target) { Model model = model(stack); return model == null || pose == null ? pose : model.rig.look(pose, joint, forward, target); }
    /**
     * Returns null for an unbound item; otherwise builds the camera aim pose on the stack's rig.
     */
    public static ItemMeshRig.Pose cameraPose(ItemStack stack, float yaw, float pitch, boolean realistic) { Model model = model(stack); return model == null ? null : CameraAim.pose(model.rig, yaw, pitch, realistic); }
    /**
     * Turns Aim_LR about Y by yaw first, then turns Aim_UD about X by pitch on the result.
     */
    public static ItemMeshRig.Pose aimPose(ItemStack stack, ItemMeshRig.Pose pose, float yaw, float pitch) { Model model = model(stack); if (model == null || pose == null) return pose; return model.rig.turn(model.rig.turn(pose, "Aim_LR", new Vector3f(0.0F, 1.0F, 0.0F), yaw), "Aim_UD", new Vector3f(1.0F, 0.0F, 0.0F), pitch); }
    /**
     * The shorter overload passes no per-joint openings. Both use zero grab and an identity
     * matrix, and return null for an unbound item.
     */
    public static ItemMeshRig.Pose articulatedPose(ItemStack stack, float opening, Map<String, Float> angles) { return articulatedPose(stack, opening, angles, Map.of()); }      public static ItemMeshRig.Pose articulatedPose(ItemStack stack, float opening, Map<String, Float> angles, Map<String, Float> openings) { Binding binding = BINDINGS.get(stack.getItem()); return binding == null ? null : cached(binding.resource.apply(stack)).rig.articulated(0.0F, opening, angles, new Matrix4f(), openings); }
    /**
     * Only ages in [0, 10) use the reset animation; for example, an age of 12 or -1 gives the
     * plain grab/fire pose.
     */
    public static ItemMeshRig.Pose resetPose(ItemStack stack, float grab, float fire, double age) {
        if (age < 0 || age >= 10.0) return pose(stack, grab, fire);
        Binding binding = BINDINGS.get(stack.getItem());
        return binding == null ? null : cached(binding.resource.apply(stack)).rig.articulated(grab, fire, PortalGunReset.joints(age), PortalGunReset.nose(age));
    }
    /**
     * Draws every material at size 1.
     */
    public static boolean render(ItemStack stack, PoseStack matrices, ModelDrawSource consumers, int light, int overlay, ItemMeshRig.Pose pose, int tint) { return render(stack, matrices, consumers, light, overlay, pose, tint, MaterialPass.ALL); }
    /**
     * renderSized clamps the size to 1..3, so 5 draws as 3 and 0 draws as 1, with the rest pose
     * and the binding tint.
     */
    public static boolean render(ItemStack stack, PoseStack matrices, ModelDrawSource consumers, int light, int overlay, ItemMeshRig.Pose pose, int tint, MaterialPass pass) { return render(stack, matrices, consumers, light, overlay, pose, tint, pass, 1); }      public static boolean renderSized(ItemStack stack, int size, PoseStack matrices, ModelDrawSource consumers, int light, int overlay) { return render(stack, matrices, consumers, light, overlay, null, -1, MaterialPass.ALL, Math.max(1, Math.min(3, size))); }
    /**
     * Returns false only when the item has no binding.
     */
    private static boolean render(ItemStack stack, PoseStack matrices, ModelDrawSource consumers, int light, int overlay, ItemMeshRig.Pose pose, int tint, MaterialPass pass, int size) {
        Binding binding = BINDINGS.get(stack.getItem());
        if (binding == null) return false;
        return renderBound(binding, stack, matrices, consumers, light, overlay, pose, tint, pass, size);
    }

    /**
     * Picks the model (stretched when size is above 1 and the mesh has caps), then draws each
     * material that passes the filters. Each material goes through the GPU path, the CPU skinning
     * path or immediate vertices. Each material's transforms are pushed and popped, so a continue
     * inside try still restores the stack.
     */
    private static boolean renderBound(Binding binding, ItemStack stack, PoseStack matrices, ModelDrawSource consumers,
            int light, int overlay, ItemMeshRig.Pose pose, int tint, MaterialPass pass, int size) {
        boolean shaders = IrisCompatibility.isShaderPackInUse();
        Identifier resource = binding.resource.apply(stack);
        Model base = cached(resource);
        Model model = size == 1 || base.stretchCaps <= 0.0F ? base :
                SIZED_CACHE.computeIfAbsent(new ModelSize(resource, size), key -> stretch(base, size));
        for (Material material : model.materials) {
            // A material with requiresName only draws when the stack's custom name matches it,
            // ignoring case. vanillaOnly materials are dropped under shader packs, gel coating, or
            // dissolve capture.
            if (!material.requiresName.isEmpty() && (GameVersion.customName(stack) == null
                    || !material.requiresName.equalsIgnoreCase(GameVersion.customName(stack).getString())) ||
                    (shaders && material.vanillaOnly) || (GelCoatingRenderer.drawing() && material.vanillaOnly) ||
                    (DissolveRenderer.capturing() && material.vanillaOnly)) continue;
            if (pass == MaterialPass.OPAQUE && material.translucent) continue;
            if (pass == MaterialPass.TRANSLUCENT && !material.translucent) continue;
            // A tint channel takes priority over the tinted flag. A tinted material uses the
            // caller's tint when it is 0 or more, otherwise the binding's tint. Everything else is
            // white.
            int color = !material.tintChannel.isEmpty() ? binding.materialTint.applyAsInt(stack, material.tintChannel) : material.tinted ? (tint < 0 ? binding.tint.applyAsInt(stack) : tint) : 0xffffff;
            // Emissive materials get maximum block and sky light regardless of the light argument.
            int lit = material.emissive ? 0x00f000f0 : light;
            Identifier texture = binding.texture.apply(stack, material.texture);
            // Emissive materials use the light layer only without shaders and outside the
            // character, npc and machinery mesh folders.
            boolean unlitPass = material.emissive && !shaders && !resource.getPath().startsWith("models/characters/") && !resource.getPath().startsWith("models/npc/") && !resource.getPath().startsWith("models/machinery/");
            boolean cubeGlow = material.vanillaOnly && material.emissive && !shaders
                    && SurfaceDecalLayers.cubeGlowProgram() != null && (texture.getPath().startsWith("textures/entity/companion_cube/")
                    || texture.getPath().startsWith("textures/entity/weighted_cube/"));
            // Translucency wins over the emissive light layer; everything else is drawn as cutout.
            RenderType nativeLayer = material.translucent ? RenderTypes.entityTranslucent(texture) : unlitPass ? SurfaceDecalLayers.light(texture) : RenderTypes.entityCutout(texture);
            if (cubeGlow) nativeLayer = SurfaceDecalLayers.cubeGlow(texture);
            // Cube textures get the filtered wrapper around whichever layer was picked above.
            RenderType layer = texture.getPath().startsWith("textures/entity/companion_cube/")
                    || texture.getPath().startsWith("textures/entity/weighted_cube/") ? FilteredMeshLayer.of(nativeLayer, texture)
                    : nativeLayer;
            // While the optical renderer draws, its layer replaces all earlier choices.
            if (OpticalMeshRenderer.drawing()) layer = OpticalMeshRenderer.layer(texture);
            // Under shaders, quads are sent as triangles, six indices per quad, except in optical,
            // dissolve or half-portal drawing.
            boolean triangles = shaders && !OpticalMeshRenderer.drawing() && !DissolveRenderer.capturing() && !PortalEntityRenderer.renderingHalf();
            if (triangles) layer = SmoothMeshLayer.of(layer);
            matrices.pushPose();
            try {
                if (material.bone.equals("@skin")) {
                    // The GPU skinning path only handles opaque materials. When its draw succeeds
                    // the loop moves on; otherwise the CPU skinning below runs.
                    if (ClientSettings.get().gpuModels && !material.translucent && GpuSkinning.enabled) {
                        GpuSkinning.Mesh skin = GpuSkinning.mesh(material, triangles, () -> skinData(material, triangles));
                        // The emit callback writes untransformed white vertices; transform,
                        // colour, light and overlay are passed to the GPU renderer separately.
                        if (GpuModelRenderer.draw(material, material.quads.size() * (triangles ? 6 : 4),
                                out -> emit(material, new PoseStack(), out, 0xffffff, 0, 0, triangles), matrices, layer, lit,
                                overlay, color, true, unlitPass, triangles, null, skin, pose, model.clipBox)) continue;
                    }
                    emitSkinned(material, pose, matrices, consumers.getBuffer(layer), color, lit, overlay, triangles, model.clipBox);
                    continue;
                }
                // Rigid materials follow one bone, so its transform goes onto the matrix stack.
                if (pose != null) pose.apply(material.bone, matrices);
                // Fall back to immediate vertices when the GPU path is off or declines the draw.
                if (((!ClientSettings.get().gpuModels || material.translucent) && !GelCoatingRenderer.drawing())
                        || !GpuModelRenderer.draw(material, material.quads.size() * (triangles ? 6 : 4),
                        out -> emit(material, new PoseStack(), out, 0xffffff, 0, 0, triangles), matrices, layer, lit,
                        overlay, color, true, unlitPass, triangles, cubeGlow ? SurfaceDecalLayers.cubeGlowProgram() : null))
                    emit(material, matrices, consumers.getBuffer(layer), color, lit, overlay, triangles);
            } finally { matrices.popPose(); }
        }
        // Returns true even when every material was filtered out.
        return true;
    }      // Stretches the middle section along X to span size blocks while the end caps keep their shape.
    private static Model stretch(Model base, int size) {
        IdentityHashMap<List<Quad>, List<Quad>> geometry = new IdentityHashMap<>(); ArrayList<Material> materials = new ArrayList<>();
        // Example with cap 0.25 and size 3: scale = (3 − 0.5) / 0.5 = 5. x = 0.5 maps to 0.25 +
        // 0.25 × 5 = 1.5. x = 0.75 lands on the end-cap branch as 0.75 + 2 = 2.75, the same value
        // the middle formula gives at that point.
        float cap = base.stretchCaps, scale = (size - 2 * cap) / (1 - 2 * cap);
        for (Material material : base.materials) {
            // Quad lists are mapped by identity, so glow and glass copies that share a list also
            // share the stretched one.
            List<Quad> quads = geometry.computeIfAbsent(material.quads, source -> {
                ArrayList<Quad> out = new ArrayList<>(source.size());
                for (Quad q : source) {
                    float[][] vertices = new float[4][];
                    for (int i = 0; i < 4; i++) {
                        float[] v = q.vertices[i].clone(); float x = v[0];
                        if (x >= 1 - cap) v[0] = x + size - 1; else if (x > cap) {
                            v[0] = cap + (x - cap) * scale;
                            // Scaling X by scale scales a normal's X by 1/scale before
                            // renormalising, keeping smooth normals perpendicular.
                            if (v.length == 8) { Vector3f n = new Vector3f(v[5] / scale, v[6], v[7]).normalize(); v[5] = n.x; v[6] = n.y; v[7] = n.z; }
                        }
                        vertices[i] = v;
                    }
                    // The face normal is recomputed because stretching changes the quad's shape.
                    Vector3f n = new Vector3f(vertices[1]).sub(new Vector3f(vertices[0])).cross(new Vector3f(vertices[2]).sub(new Vector3f(vertices[0]))).normalize();
                    out.add(new Quad(vertices, n, q.vertexBones, q.weights));
                }
                return List.copyOf(out);
            });
            // Every material property except geometry is copied unchanged.
            materials.add(new Material(material.bone, material.texture, material.tinted, material.tintChannel, material.emissive, material.translucent, material.vanillaOnly, material.opacity, material.normalOffset, quads, material.requiresName));
        }
        // The stretched model keeps the caps value, though SIZED_CACHE never stretches a stretched
        // model again.
        return new Model(base.rig, List.copyOf(materials), cap, base.clips, base.clipBox);
    }
    /**
     * One index per corner for quad-mode drawing.
     */
    private static final int[] QUAD_INDICES = {0, 1, 2, 3};
    /**
     * Splits a quad into triangles 0-1-2 and 0-2-3.
     */
    private static final int[] TRIANGLE_INDICES = {0, 1, 2, 0, 2, 3};
    /**
     * Used when the third and fourth vertices are equal, so the quad is really one triangle.
     */
    private static final int[] SINGLE_TRIANGLE = {0, 1, 2};      // Packs per-vertex data as four bone indices followed by four weights.
    private static GpuSkinning.Data skinData(Material material, boolean triangles) {
        // Bones get indices in first-seen order, and the key list returned matches those indices.
        LinkedHashMap<String, Integer> bones = new LinkedHashMap<>();
        int count = 0;
        for (Quad quad : material.quads) count += indices(quad, triangles).length;
        // Eight floats per emitted vertex. Unused influence slots stay 0, so a single bone k gives
        // [k,0,0,0,1,0,0,0].
        float[] vertices = new float[count * 8];
        int out = 0;
        for (Quad quad : material.quads) {
            for (int i : indices(quad, triangles)) {
                // An unweighted skinned quad gives each vertex full weight on its own vertex bone.
                Influence[] weights = quad.weights == null ? new Influence[] { new Influence(quad.vertexBones[i], 1.0F) }
                        : quad.weights[i];
                for (int j = 0; j < weights.length; j++) {
                    vertices[out + j] = bones.computeIfAbsent(weights[j].bone, key -> bones.size());
                    vertices[out + 4 + j] = weights[j].weight;
                }
                out += 8;
            }
        }
        return new GpuSkinning.Data(List.copyOf(bones.keySet()), vertices);
    }

    /**
     * In triangle mode, a quad whose last two vertices match yields three indices instead of six.
     */
    private static int[] indices(Quad q, boolean triangles) {
        return !triangles ? QUAD_INDICES :
                Arrays.equals(q.vertices[2], q.vertices[3]) ? SINGLE_TRIANGLE : TRIANGLE_INDICES;
    }
    /**
     * Alpha comes from opacity, with the colour in the low 24 bits; for example, opacity 0.42
     * gives alpha round(107.1) = 107. Each vertex is pushed out along its normal by normalOffset
     * (at most 0.002 after loading). That lets a copy of the same quads with another texture sit
     * just off the base surface.
     */
    private static void emit(Material material, PoseStack matrices, VertexConsumer out, int color, int light, int overlay, boolean triangles) {
        PoseStack.Pose pose = matrices.last(); Vector3f local = new Vector3f(), n = new Vector3f();
        int rgba = Math.round(material.opacity * 255.0F) << 24 | color;
        for (Quad quad : material.quads) for (int index : indices(quad, triangles)) {
            float[] v = quad.vertices[index];
            if (v.length == 8) local.set(v[5], v[6], v[7]); else local.set(quad.normal);
            // Only the normal is transformed here; entityVertex applies the pose matrix to the
            // position.
            pose.normal().transform(local, n).normalize();
            RenderVersion.entityVertex(out, pose.pose(), v[0] + local.x * material.normalOffset,
                    v[1] + local.y * material.normalOffset, v[2] + local.z * material.normalOffset,
                    rgba, v[3], v[4], overlay, light, n.x, n.y, n.z);
        }
    }
    /**
     * Skins on the CPU: each vertex and its normal are moved by every influencing bone and blended
     * by weight. A null rig leaves bind-pose positions. With a clip box, the whole quad is
     * collected as a polygon, clipped, and emitted as a fan.
     */
    private static void emitSkinned(Material material, ItemMeshRig.Pose rig, PoseStack stack, VertexConsumer out, int color, int light, int overlay, boolean triangles, AABB clip) {
        PoseStack.Pose matrix = stack.last(); Vector3f p = new Vector3f(), n = new Vector3f(), origin = new Vector3f(), normal = new Vector3f(), point = new Vector3f(), direction = new Vector3f();
        int rgba = Math.round(material.opacity * 255.0F) << 24 | color;
        for (Quad quad : material.quads) {
            List<float[]> polygon = clip == null ? null : new ArrayList<>(4);
            // Clipping needs all four corners, so the triangle split is skipped here and done on
            // the clipped polygon instead.
            for (int i : clip == null ? indices(quad, triangles) : QUAD_INDICES) {
                float[] v = quad.vertices[i]; p.set(v[0], v[1], v[2]);
                if (v.length == 8) n.set(v[5], v[6], v[7]); else n.set(quad.normal);
                if (rig != null) {
                    if (quad.weights != null) {
                        origin.set(p); normal.set(n); p.zero(); n.zero();
                        for (Influence influence : quad.weights[i]) {
                            point.set(origin); direction.set(normal); rig.transform(influence.bone, point, direction);
                            p.fma(influence.weight, point); n.fma(influence.weight, direction);
                        }
                        n.normalize();
                    } else rig.transform(quad.vertexBones[i], p, n);
                }
                // The offset uses the skinned normal and is applied before the normal matrix turns
                // it into view space.
                p.add(n.x * material.normalOffset, n.y * material.normalOffset, n.z * material.normalOffset);
                matrix.normal().transform(n).normalize();
                if (polygon == null) RenderVersion.entityVertex(out, matrix.pose(), p.x, p.y, p.z, rgba, v[3], v[4], overlay, light, n.x, n.y, n.z);
                else polygon.add(new float[] { p.x, p.y, p.z, v[3], v[4], n.x, n.y, n.z });
            }
            // Clipped polygons are emitted as a fan around their first vertex.
            if (polygon != null) for (int i = 1, last = (polygon = MeshClipBox.clip(polygon, clip)).size(); i + 1 < last; i++)
                for (int index : triangles ? SINGLE_TRIANGLE : QUAD_INDICES) {
                    // For a clipped pentagon, the fan gives (0,1,2), (0,2,3), (0,3,4). In quad
                    // mode, index 3 also maps to i + 1, so each quad repeats its last vertex.
                    // Normals are renormalised after clipping.
                    float[] v = polygon.get(index == 0 ? 0 : index == 1 ? i : i + 1); n.set(v[5], v[6], v[7]).normalize();
                    RenderVersion.entityVertex(out, matrix.pose(), v[0], v[1], v[2], rgba, v[3], v[4], overlay, light, n.x, n.y, n.z);
                }
        }
    }      private static Model cached(Identifier resource) { Model model = CACHE.get(resource); if (model == null) { model = load(resource); CACHE.put(resource, model); } return model; }
    /**
     * Any exception is logged and turns into an empty model, which callers cache like any other.
     * LOADING is checked first, so an alias chain that returns to an identifier still loading
     * fails instead of recursing.
     */
    private static Model load(Identifier resource) {
        if (!LOADING.add(resource)) throw new IllegalArgumentException("Recursive mesh alias: " + resource);
        try (BufferedReader reader = Minecraft.getInstance().getResourceManager().getResource(resource).orElseThrow().openAsReader()) {
            JsonObject mesh = JsonParser.parseReader(reader).getAsJsonObject().getAsJsonObject("justify_mesh");
            // An alias reuses another mesh given as namespace:path, optionally swapping textures
            // or forcing it opaque.
            if (mesh.has("source")) {
                String[] id = mesh.get("source").getAsString().split(":", 2);
                Identifier source = GameVersion.id(id[0], id[1]);
                // A direct self-alias is rejected before touching the cache; longer cycles are
                // caught by LOADING.
                if (source.equals(resource)) throw new IllegalArgumentException("Recursive mesh alias");
                Model base = CACHE.get(source);
                // The base is loaded and cached here directly, so the alias and its source each
                // get their own cache entry.
                if (base == null) { base = load(source); CACHE.put(source, base); }
                // Replacements are keyed by the material's full texture identifier. Opacity is
                // clamped to 0..1, and unmatched materials are kept as they are.
                if (mesh.has("replaceTextures")) {
                    JsonObject replacements = mesh.getAsJsonObject("replaceTextures"); ArrayList<Material> result = new ArrayList<>();
                    for (Material m : base.materials) {
                        JsonObject entry = replacements.getAsJsonObject(m.texture.toString());
                        if (entry == null) { result.add(m); continue; }
                        String[] parts = entry.get("texture").getAsString().split(":", 2);
                        result.add(new Material(m.bone, GameVersion.id(parts[0], parts[1]), m.tinted, m.tintChannel, m.emissive,
                                entry.has("translucent") ? entry.get("translucent").getAsBoolean() : m.translucent, m.vanillaOnly,
                                entry.has("opacity") ? Math.max(0, Math.min(1, entry.get("opacity").getAsFloat())) : m.opacity, m.normalOffset, m.quads, m.requiresName));
                    }
                    // The sort puts opaque materials first; it is stable, so file order is kept
                    // within each kind.
                    result.sort(Comparator.comparing(Material::translucent));
                    return new Model(base.rig, List.copyOf(result), base.stretchCaps, base.clips, base.clipBox);
                }                  if (mesh.has("opaque") && mesh.get("opaque").getAsBoolean()) {
                    ArrayList<Material> opaque = new ArrayList<>();
                    for (Material m : base.materials) opaque.add(new Material(m.bone, m.texture, m.tinted,
                            m.tintChannel, m.emissive, false, m.vanillaOnly, 1.0F, m.normalOffset, m.quads, m.requiresName));
                    return new Model(base.rig, List.copyOf(opaque), base.stretchCaps, base.clips, base.clipBox);
                }
                // An alias with no changes shares the source's Model instance.
                return base;
            }
            JsonObject definitions = mesh.getAsJsonObject("materials"); ItemMeshRig rig = new ItemMeshRig(mesh);
            // Budgets depend on the path: machinery in justify_portal_gun, characters in any
            // namespace, and npc in justify_portal_gun.
            LinkedHashMap<Group, List<Quad>> groups = new LinkedHashMap<>(); boolean character = resource.getPath().startsWith("models/characters/"); boolean assembly = resource.getNamespace().equals("justify_portal_gun") && resource.getPath().startsWith("models/machinery/"); boolean npc = resource.getNamespace().equals("justify_portal_gun") && resource.getPath().startsWith("models/npc/");
            // Quad limits are 49,152 for machinery, 32,768 for characters or npc, and 16,384
            // otherwise. The count includes quads later skipped as degenerate.
            if (mesh.getAsJsonArray("quads").size() > (assembly ? 49_152 : character || npc ? 32_768 : 16_384)) throw new IllegalArgumentException("Mesh budget exceeded");
            int skinned = 0;
            for (JsonElement value : mesh.getAsJsonArray("quads")) {
                JsonObject quad = value.getAsJsonObject(); JsonArray source = quad.getAsJsonArray("vertices");
                if (source.size() != 4) throw new IllegalArgumentException("Expected four vertices");
                // The first vertex fixes the width. A shorter later vertex throws when read, and
                // extra values are ignored.
                int components = source.get(0).getAsJsonArray().size();
                if (components != 5 && components != 8) throw new IllegalArgumentException("Expected position/UV with optional smooth normal");
                float[][] vertices = new float[4][components];
                for (int i = 0; i < 4; i++) for (int j = 0; j < components; j++) {
                    vertices[i][j] = source.get(i).getAsJsonArray().get(j).getAsFloat();
                    if (!Float.isFinite(vertices[i][j])) throw new IllegalArgumentException("Nonfinite vertex");
                }
                Vector3f first = new Vector3f(vertices[0]); Vector3f normal = new Vector3f(vertices[1]).sub(first).cross(new Vector3f(vertices[2]).sub(first));
                // Degenerate quads are skipped.
                if (normal.lengthSquared() < 0.00000000000001F) continue;
                String material = quad.get("material").getAsString(), bone = quad.has("bone") ? quad.get("bone").getAsString() : "";
                if (!definitions.has(material) || !rig.hasBone(bone)) throw new IllegalArgumentException("Unknown mesh material or joint");
                String[] joints = null; Influence[][] weights = null;
                if (quad.has("vertexBones")) {
                    // Skinned quads are limited to 49,152 for machinery, 32,768 for characters or
                    // npc, and 512 otherwise. Each must list exactly four vertex bones.
                    if (++skinned > (assembly ? 49_152 : character || npc ? 32_768 : 512) || quad.getAsJsonArray("vertexBones").size() != 4) throw new IllegalArgumentException("Skinned connector budget exceeded");
                    joints = new String[4];
                    for (int i = 0; i < 4; i++) { joints[i] = quad.getAsJsonArray("vertexBones").get(i).getAsString(); if (!rig.hasBone(joints[i])) throw new IllegalArgumentException("Unknown vertex joint"); }
                    // Skinned quads are grouped under "@skin" so they share one material per name,
                    // after their own bone was still checked above.
                    bone = "@skin";
                }
                if (quad.has("vertexWeights")) {
                    // Weights are only valid alongside vertexBones, with one row per vertex.
                    if (joints == null || quad.getAsJsonArray("vertexWeights").size() != 4) throw new IllegalArgumentException("Invalid skin weights");
                    weights = new Influence[4][];
                    for (int i = 0; i < 4; i++) {
                        JsonArray row = quad.getAsJsonArray("vertexWeights").get(i).getAsJsonArray();
                        // Each vertex takes 1 to 4 influences, for example [["a",0.6],["b",0.4]],
                        // which sums to 1.
                        if (row.isEmpty() || row.size() > 4) throw new IllegalArgumentException("Skin influence budget exceeded");
                        weights[i] = new Influence[row.size()]; float sum = 0;
                        for (int j = 0; j < row.size(); j++) {
                            JsonArray entry = row.get(j).getAsJsonArray();
                            if (entry.size() != 2) throw new IllegalArgumentException("Invalid skin influence");
                            String joint = entry.get(0).getAsString(); float weight = entry.get(1).getAsFloat();
                            if (!rig.hasBone(joint) || !Float.isFinite(weight) || weight <= 0 || weight > 1) throw new IllegalArgumentException("Invalid skin influence");
                            weights[i][j] = new Influence(joint, weight); sum += weight;
                        }
                        if (Math.abs(sum - 1) > 0.0001F) throw new IllegalArgumentException("Unnormalized skin weights");
                    }
                }
                // The LinkedHashMap keeps groups in the order their first quad appears.
                groups.computeIfAbsent(new Group(material, bone), ignored -> new ArrayList<>()).add(new Quad(vertices, normal.normalize(), joints, weights));
            }
            ArrayList<Material> result = new ArrayList<>();
            groups.forEach((name, quads) -> {
                JsonObject def = definitions.getAsJsonObject(name.material); String[] textureParts = def.get("texture").getAsString().split(":", 2);
                // Defaults: not tinted, no channel, not emissive, not translucent, opacity 1
                // (clamped 0..1), offset 0 (clamped 0..0.002), and no name requirement.
                result.add(new Material(name.bone, GameVersion.id(textureParts[0], textureParts[1]), def.has("tinted") && def.get("tinted").getAsBoolean(), def.has("tintChannel") ? def.get("tintChannel").getAsString() : "", def.has("emissive") && def.get("emissive").getAsBoolean(), def.has("translucent") && def.get("translucent").getAsBoolean(), def.has("vanillaOnly") && def.get("vanillaOnly").getAsBoolean(), def.has("opacity") ? Math.max(0, Math.min(1, def.get("opacity").getAsFloat())) : 1, def.has("normalOffset") ? Math.max(0, Math.min(0.002F, def.get("normalOffset").getAsFloat())) : 0, List.copyOf(quads), def.has("requiresName") ? def.get("requiresName").getAsString() : ""));
                if (def.has("vanillaGlow")) {
                    // vanillaGlow adds an emissive, untinted, vanillaOnly copy over the same
                    // quads, offset by 0.00015 unless glowOffset sets 0..0.002.
                    String[] glow = def.get("vanillaGlow").getAsString().split(":", 2); float offset = def.has("glowOffset") ? Math.max(0, Math.min(0.002F, def.get("glowOffset").getAsFloat())) : 0.00015F;
                    result.add(new Material(name.bone, GameVersion.id(glow[0], glow[1]), false, def.has("tintChannel") ? def.get("tintChannel").getAsString() : "", true, false, true, 1, offset, List.copyOf(quads), def.has("requiresName") ? def.get("requiresName").getAsString() : ""));
                }
                if (def.has("glassOverlay")) {
                    // glassOverlay adds a translucent copy at 0.42 opacity with no tint, offset or
                    // name requirement.
                    String[] glass = def.get("glassOverlay").getAsString().split(":", 2);
                    result.add(new Material(name.bone, GameVersion.id(glass[0], glass[1]), false, "", false, true, false, 0.42F, 0, List.copyOf(quads), ""));
                }
            });
            // Opaque materials come first so translucent ones draw over them.
            result.sort(Comparator.comparing(Material::translucent));
            float cap = mesh.has("stretchCaps") ? mesh.get("stretchCaps").getAsFloat() : 0;
            // A cap of 0.5 or more would make the stretch divisor 1 − 2 × cap zero or negative.
            if (!Float.isFinite(cap) || cap < 0 || cap >= 0.5F) throw new IllegalArgumentException("Invalid stretch caps");
            Identifier clips = null; if (mesh.has("clips")) { String[] parts = mesh.get("clips").getAsString().split(":", 2); clips = GameVersion.id(parts[0], parts[1]); }
            AABB clipBox = null;
            if (mesh.has("clipBox")) {
                JsonArray box = mesh.getAsJsonArray("clipBox");
                // Six values, minimum x, y, z then maximum x, y, z, each within ±32, with each
                // minimum below its maximum.
                if (!assembly || box.size() != 6) throw new IllegalArgumentException("Invalid mesh clipping box");
                double[] bounds = new double[6];
                for (int i = 0; i < 6; i++) {
                    bounds[i] = box.get(i).getAsDouble();
                    if (!Double.isFinite(bounds[i]) || Math.abs(bounds[i]) > 32) throw new IllegalArgumentException("Invalid mesh clipping plane");
                }
                for (int i = 0; i < 3; i++) if (bounds[i] >= bounds[i + 3]) throw new IllegalArgumentException("Empty mesh clipping box");
                clipBox = new AABB(bounds[0], bounds[1], bounds[2], bounds[3], bounds[4], bounds[5]);
            }
            return new Model(rig, List.copyOf(result), cap, clips, clipBox);
        } catch (Exception failure) { JustifyLasers.LOGGER.error("Cannot load item mesh {}", resource, failure); return new Model(new ItemMeshRig(new JsonObject()), List.of(), 0, null, null); }
        finally { LOADING.remove(resource); }
    }
    /**
     * Prevents instantiation; all access is static.
     */
    private ResourceItemMeshes() {}
}
