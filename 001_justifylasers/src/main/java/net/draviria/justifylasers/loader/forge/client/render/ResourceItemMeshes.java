/*
 * Loads item and block meshes from JSON resources into cached models, and draws them. A model
 * holds quads grouped into materials, and each material is bound to a bone of a rig. Callers bind
 * an item through register or registerMaterials to a Binding that maps a stack to a mesh resource,
 * colors and textures. They then call render, renderGui, renderSized or renderResource. Each of
 * these resolves the resource through cached, which calls load lazily and keeps the result in
 * CACHE. The pose helpers resolve the same cached model and pass the work to its rig. Some of them
 * sample animation clips, which are loaded lazily into CLIPS. The caches are static maps that
 * clear empties together. BINDINGS and LOADING are kept, and LOADING guards alias chains against
 * recursion while load runs.
 */
package net.draviria.justifylasers.loader.forge.client.render;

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

import net.draviria.justifylasers.loader.forge.JustifyLasers;
import net.draviria.justifylasers.loader.forge.client.ClientSettings;
import net.draviria.justifylasers.loader.forge.client.compat.IrisCompatibility;
import net.draviria.justifylasers.loader.forge.item.PortalGunItem;
import net.draviria.justifylasers.loader.forge.item.TagGunItem;
import net.draviria.justifylasers.loader.forge.platform.GameVersion;
import net.draviria.justifylasers.loader.forge.platform.RenderVersion;
import net.draviria.justifylasers.loader.forge.registry.ModPortals;
import net.draviria.justifylasers.loader.forge.turret.TurretPerformance;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.ItemTransform;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class ResourceItemMeshes {
    /**
     * ALL draws every material. OPAQUE skips the translucent materials and TRANSLUCENT draws only
     * those, so a caller can split one mesh into two passes.
     */
    public enum MaterialPass { ALL, OPAQUE, TRANSLUCENT }
    /**
     * Per-item callbacks. resource picks the mesh for a stack. tint colors materials marked tinted
     * when the caller passes no tint. materialTint colors materials that name a tint channel.
     * texture may swap a material's texture for each stack.
     */
    private record Binding(
            Function<ItemStack, ResourceLocation> resource,
            ToIntFunction<ItemStack> tint,
            ToIntBiFunction<ItemStack, String> materialTint,
            BiFunction<ItemStack, ResourceLocation, ResourceLocation> texture
    ) {
    }

    /**
     * One skin weight. load accepts one to four of these per vertex, each weight in (0, 1], and
     * together they must sum to 1 within 0.0001.
     */
    private record Influence(String bone, float weight) {
    }

    /**
     * Each of the four vertices has either 5 floats (x, y, z, u, v) or 8, with a smooth normal at
     * indices 5 to 7. normal is the unit face normal of the first three vertices. vertexBones and
     * weights are null for rigid quads, and weights only appear when vertexBones is also present.
     */
    private record Quad(float[][] vertices, Vector3f normal, String[] vertexBones, Influence[][] weights) {
    }

    private record Group(String material, String bone) {
    }

    private record Material(
            String bone,
            ResourceLocation texture,
            boolean tinted,
            String tintChannel,
            boolean emissive,
            boolean translucent,
            boolean vanillaOnly,
            float opacity,
            float normalOffset,
            List<Quad> quads,
            String requiresName
    ) {
        // Materials are compared by identity so each instance keys its own cached GPU data.
        @Override
        public int hashCode() {
            return System.identityHashCode(this);
        }

        @Override
        public boolean equals(Object other) {
            return this == other;
        }
    }

    /**
     * stretchCaps is the fraction of the unit x range at each end that stretch keeps rigid, and 0
     * disables stretching. clips names an optional animation resource. clipBox is an optional box
     * that skinned geometry is clipped to.
     */
    private record Model(
            ItemMeshRig rig,
            List<Material> materials,
            float stretchCaps,
            ResourceLocation clips,
            AABB clipBox
    ) {
    }

    /**
     * Key for SIZED_CACHE: the same resource stretched to a different size is a separate model.
     */
    private record ModelSize(ResourceLocation resource, int size) {}

    /**
     * Keyed by item identity. clear leaves this map alone, so item registrations survive a cache
     * reset.
     */
    private static final Map<Item, Binding> BINDINGS = new IdentityHashMap<>();
    /**
     * Also holds the empty fallback model from a failed load. A broken file is therefore logged
     * once and not read again until clear.
     */
    private static final Map<ResourceLocation, Model> CACHE = new HashMap<>();
    /**
     * Synthetic bindings made by renderResource, one for each bare resource location.
     */
    private static final Map<ResourceLocation, Binding> RESOURCES = new HashMap<>();
    /**
     * Resources whose load is in progress. A second entry for the same resource means an alias
     * cycle.
     */
    private static final Set<ResourceLocation> LOADING = new HashSet<>();
    private static final Map<ModelSize, Model> SIZED_CACHE = new HashMap<>();
    /**
     * An empty Optional records a clip file that failed to load, so the failure is not retried on
     * every frame.
     */
    private static final Map<ResourceLocation, Optional<MeshAnimationClips>> CLIPS = new HashMap<>();
    /**
     * The GUI fit depends on the mesh and on the display rotation angles, so both form the key.
     */
    private record GuiKey(ResourceLocation resource, float x, float y, float z) {}
    private record GuiFit(float scale, Vector3f center) {}
    private static final Map<GuiKey, GuiFit> GUI_FITS = new HashMap<>();

    public static void register(Item item, ResourceLocation resource, ToIntFunction<ItemStack> tint) {
        register(item, stack -> resource, tint);
    }

    public static void register(
            Item item,
            Function<ItemStack, ResourceLocation> resource,
            ToIntFunction<ItemStack> tint
    ) {
        // With a single tint, materialTint ignores the channel name. Every channel then gets the
        // same color as plain tinted materials, and textures are used unchanged.
        BINDINGS.put(item, new Binding(resource, tint, (stack, channel) -> tint.applyAsInt(stack), (stack, texture) -> texture));
    }

    public static void registerMaterials(
            Item item,
            Function<ItemStack, ResourceLocation> resource,
            ToIntBiFunction<ItemStack, String> tint
    ) {
        registerMaterials(item, resource, tint, (stack, texture) -> texture);
    }

    public static void registerMaterials(
            Item item,
            Function<ItemStack, ResourceLocation> resource,
            ToIntBiFunction<ItemStack, String> tint,
            BiFunction<ItemStack, ResourceLocation, ResourceLocation> texture
    ) {
        // Here, tinted materials without a channel come out white unless the caller passes a tint
        // of zero or more to render.
        BINDINGS.put(item, new Binding(resource, stack -> 0xFFFFFF, tint, texture));
    }

    /**
     * Calls the clear method of the listed renderer classes and empties every local cache except
     * BINDINGS. The next draw then reloads meshes and clips from the resource manager.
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
     * Draws a bound item's mesh scaled and centered to fill a GUI slot. It returns false, so that
     * the caller can fall back, for unbound items, for PortalGunItem and TagGunItem, and when the
     * display scale is degenerate.
     */
    public static boolean renderGui(
            ItemStack stack,
            PoseStack m,
            MultiBufferSource consumers,
            int light,
            int overlay
    ) {
        Binding binding = BINDINGS.get(stack.getItem());
        if (binding == null || stack.getItem() instanceof PortalGunItem || stack.getItem() instanceof TagGunItem) return false;
        ResourceLocation resource = binding.resource.apply(stack);
        Model model = cached(resource);
        // Reads the GUI transform from the baked item model so that its scale and translation can
        // be undone below while its rotation is kept.
        ItemTransform display = Minecraft.getInstance().getItemRenderer()
                .getModel(stack, null, null, 0)
                .getTransforms()
                .getTransform(ItemDisplayContext.GUI);
        Vector3f angles = display.rotation;
        Quaternionf rotation = new Quaternionf().rotationXYZ(
                (float) Math.toRadians(angles.x),
                (float) Math.toRadians(angles.y),
                (float) Math.toRadians(angles.z)
        );
        // The rest pose is used for measuring and drawing. The security camera instead takes its
        // pose from CameraAim, with the realistic flag coming from the client settings.
        ItemMeshRig.Pose pose = model.rig.pose(0F, 0F);
        if (ModPortals.SECURITY_CAMERA != null && stack.is(ModPortals.SECURITY_CAMERA.asItem())) {
            pose = CameraAim.pose(model.rig, 0F, 0F, ClientSettings.get().chamberDecorModel == ClientSettings.PortalGunModel.REALISTIC);
        }
        ItemMeshRig.Pose finalPose = pose;
        // Computed once per resource and angle triple. Whatever pose is first used for a key is
        // the one measured, and the measurement is reused until clear.
        GuiFit fit = GUI_FITS.computeIfAbsent(new GuiKey(resource, angles.x, angles.y, angles.z), key -> guiFit(model, finalPose, rotation));
        Vector3f scale = display.scale;
        // A zero scale axis would make the reciprocal scales below infinite. The check runs before
        // pushPose, so nothing needs to be popped on this path.
        if (Math.abs(scale.x * scale.y * scale.z) < 1.0E-10D) return false;
        m.pushPose();
        try {
            // Applied after the half-block offset, in matrix order: inverse display scale, inverse
            // rotation, negated display translation, then the rotation again. The mesh keeps the
            // GUI angle but not the display scale or offset.
            m.translate(0.5D, 0.5D, 0.5D);
            m.scale(1F / scale.x, 1F / scale.y, 1F / scale.z);
            m.mulPose(new Quaternionf(rotation).conjugate());
            m.translate(-display.translation.x, -display.translation.y, -display.translation.z);
            m.mulPose(rotation);
            // Items that PortalLaserRenderer.isDevice accepts are drawn at 82 percent of the
            // fitted size.
            float guiScale = fit.scale * (PortalLaserRenderer.isDevice(stack) ? 0.82F : 1F);
            m.scale(guiScale, guiScale, guiScale);
            // fit.center has already been rotated back into model space, so after the rotation the
            // mesh's screen bounding box is centered on the half-block point.
            m.translate(-fit.center.x, -fit.center.y, -fit.center.z);
            render(stack, m, consumers, light, overlay, pose, -1);
            if (ModPortals.CHAMBER_SIGN != null && stack.is(ModPortals.CHAMBER_SIGN.asItem())) {
                ChamberSignFace.render(m, consumers, 8, 0x13, 0x11C, ClientSettings.get().chamberDecorModel == ClientSettings.PortalGunModel.REALISTIC);
            }
        } finally {
            m.popPose();
        }
        return true;
    }

    /**
     * Finds the screen-space bounds of the posed mesh under the GUI rotation. Scale maps the
     * larger of the width and height to 0.86 units. For example, a width of 2 and a height of 1.5
     * give size 2 and scale 0.43. The floor of 0.001 avoids division by zero for a flat mesh.
     */
    private static GuiFit guiFit(Model model, ItemMeshRig.Pose pose, Quaternionf rotation) {
        Vector3f min = new Vector3f(Float.POSITIVE_INFINITY);
        Vector3f max = new Vector3f(Float.NEGATIVE_INFINITY);
        for (Material material : model.materials) {
            for (Quad quad : material.quads) {
                for (int i = 0; i < quad.vertices.length; i++) {
                    float[] raw = quad.vertices[i];
                    Vec3 point = new Vec3(raw[0], raw[1], raw[2]);
                    // Skinned vertices are placed the way emitSkinned places them. With weights,
                    // each bone's placement is blended by its weight. With only vertexBones, one
                    // bone is used. With neither, the raw position is kept.
                    if (material.bone.equals("@skin")) {
                        if (quad.weights != null && quad.weights[i] != null) {
                            Vec3 blended = Vec3.ZERO;
                            for (Influence influence : quad.weights[i]) {
                                blended = blended.add(pose.point(influence.bone, point).scale(influence.weight));
                            }
                            point = blended;
                        } else if (quad.vertexBones != null) point = pose.point(quad.vertexBones[i], point);
                    } else point = pose.point(material.bone, point);
                    Vector3f p = rotation.transform(new Vector3f((float) point.x, (float) point.y, (float) point.z));
                    min.min(p);
                    max.max(p);
                }
            }
        }
        // A model with no quads, such as the fallback from a failed load, leaves the bounds
        // infinite. It gets scale 1 and the center at 0.5.
        if (!min.isFinite() || !max.isFinite()) return new GuiFit(1F, new Vector3f(0.5F));
        float size = Math.max(max.x - min.x, max.y - min.y);
        Vector3f center = new Vector3f(min).add(max).mul(0.5F);
        // The center is applied before the rotation in the matrix chain, so it is rotated back
        // from screen space into model space.
        new Quaternionf(rotation).conjugate().transform(center);
        return new GuiFit(0.86F / Math.max(0.001F, size), center);
    }

    /**
     * mode is not read. The stack is drawn with a null pose, the default tint and all materials.
     */
    public static boolean render(
            ItemStack stack,
            ItemDisplayContext mode,
            PoseStack matrices,
            MultiBufferSource consumers,
            int light,
            int overlay
    ) {
        return render(stack, matrices, consumers, light, overlay, null, -1);
    }

    public static ItemMeshRig.Pose transformedPose(ItemStack stack, Map<String, Matrix4f> transforms) {
        Model model = model(stack);
        return model == null ? null : model.rig.fromTransforms(transforms);
    }

    public static ItemMeshRig.Pose pose(ItemStack stack, float grab, float fire) {
        Binding binding = BINDINGS.get(stack.getItem());
        // Returns null for unbound items. Otherwise the rig computes the pose from grab and fire.
        return binding == null ? null : cached(binding.resource.apply(stack)).rig.pose(grab, fire);
    }

    public static ItemMeshRig.Pose animatedPose(ItemStack stack, double seconds) {
        Binding binding = BINDINGS.get(stack.getItem());
        return binding == null ? null : cached(binding.resource.apply(stack)).rig.animated(seconds);
    }

    private static Model model(ItemStack stack) {
        Binding binding = BINDINGS.get(stack.getItem());
        return binding == null ? null : cached(binding.resource.apply(stack));
    }

    static boolean hasTranslucentMaterials(ItemStack stack) {
        Model model = model(stack);
        if (model == null) return false;
        for (Material material : model.materials) if (material.translucent) return true;
        return false;
    }

    /**
     * Loads the model's clip file once and passes a numeric limit to read that depends on the path
     * prefix. A clip that names a bone the rig lacks is rejected. Any failure is logged, cached as
     * empty and returned as null.
     */
    private static MeshAnimationClips clips(Model model) {
        if (model == null || model.clips == null) return null;
        return CLIPS.computeIfAbsent(model.clips, id -> {
            try (InputStream stream = Minecraft.getInstance().getResourceManager().getResource(id).orElseThrow().open()) {
                MeshAnimationClips data = MeshAnimationClips.read(stream, id.getPath()
                        .startsWith("animations/characters/") ? 256 : id.getPath()
                        .startsWith("animations/machinery/") ? 160 : id.getPath().startsWith("animations/npc/") ? 96 : 64);
                if (data.bones().stream().anyMatch(b -> !model.rig.hasBone(b))) {
                    throw new IllegalArgumentException("Clip refers to an unknown joint");
                }
                return Optional.of(data);
            } catch (Exception failure) {
                JustifyLasers.LOGGER.error("Cannot load mesh clips {}", id, failure);
                return Optional.empty();
            }
        }).orElse(null);
    }

    public static ItemMeshRig rig(ResourceLocation resource) {
        return cached(resource).rig;
    }

    public static double clipDuration(ResourceLocation resource, String clip) {
        // The duration is 0 when the model has no clip file or the file failed to load.
        MeshAnimationClips data = clips(cached(resource)); return data == null ? 0D : data.duration(clip);
    }

    public static ItemMeshRig.Pose clipPose(ResourceLocation resource, String clip, double seconds) {
        Model model = cached(resource);
        MeshAnimationClips data = clips(model);
        // Without clip data, this falls back to the rest pose and never returns null.
        return data == null ? model.rig.pose(0F, 0F) : model.rig.fromTransforms(data.sample(clip, seconds));
    }

    public static void renderResource(
            ResourceLocation resource,
            PoseStack matrices,
            MultiBufferSource consumers,
            int light,
            int overlay,
            ItemMeshRig.Pose pose
    ) {
        // Bare resources get a binding that is white everywhere and keeps textures. Drawing uses
        // ItemStack.EMPTY, so name-gated materials depend on what GameVersion.customName returns
        // for an empty stack.
        Binding binding = RESOURCES.computeIfAbsent(resource, id ->
                new Binding(stack -> id, stack -> 0xFFFFFF, (stack, channel) -> 0xFFFFFF, (stack, texture) -> texture));
        renderBound(binding, ItemStack.EMPTY, matrices, consumers, light, overlay, pose, -1, MaterialPass.ALL, 1);
    }

    public static double clipDuration(ItemStack stack, String clip) {
        MeshAnimationClips data = clips(model(stack)); return data == null ? 0D : data.duration(clip);
    }

    public static ItemMeshRig.Pose clipPose(ItemStack stack, String clip, double seconds) {
        Model model = model(stack);
        if (model == null) return null;
        MeshAnimationClips data = clips(model);
        return data == null ? model.rig.pose(0F, 0F) : model.rig.fromTransforms(data.sample(clip, seconds));
    }

    public static ItemMeshRig.Pose blendPose(ItemStack stack, ItemMeshRig.Pose a, ItemMeshRig.Pose b, float amount) {
        Model model = model(stack);
        // When the item is unbound or either pose is missing, a is returned unchanged.
        return model == null || a == null || b == null ? a : model.rig.blend(a, b, amount);
    }

    public static ItemMeshRig.Pose turretPerformance(ItemStack stack, TurretPerformance.Pose music, int part, double seconds) {
        Model model = model(stack);
        MeshAnimationClips data = clips(model);
        return data == null ? model.rig.pose(0F, 0F)
                : TurretModelAnimation.performance(model.rig, data, music, part, seconds);
    }

    public static ItemMeshRig.Pose turnPose(ItemStack stack, ItemMeshRig.Pose pose, String joint, Vector3f axis, float angle) {
        Model model = model(stack);
        return model == null || pose == null ? pose : model.rig.turn(pose, joint, axis, angle);
    }

    public static ItemMeshRig.Pose lookPose(
            ItemStack stack,
            ItemMeshRig.Pose pose,
            String joint,
            Vector3f forward,
            Vector3f target
    ) {
        Model model = model(stack);
        return model == null || pose == null ? pose : model.rig.look(pose, joint, forward, target);
    }

    public static ItemMeshRig.Pose cameraPose(ItemStack stack, float yaw, float pitch, boolean realistic) {
        Model model = model(stack);
        return model == null ? null : CameraAim.pose(model.rig, yaw, pitch, realistic);
    }

    public static ItemMeshRig.Pose aimPose(ItemStack stack, ItemMeshRig.Pose pose, float yaw, float pitch) {
        Model model = model(stack);
        // Yaw turns Aim_LR about the y axis first. The pitch turn about the x axis on Aim_UD is
        // then applied to that result.
        return model == null || pose == null ? pose : model.rig.turn(
                model.rig.turn(pose, "Aim_LR", new Vector3f(0F, 1F, 0F), yaw),
                "Aim_UD", new Vector3f(1F, 0F, 0F), pitch
        );
    }

    public static ItemMeshRig.Pose articulatedPose(
            ItemStack stack,
            float opening,
            Map<String, Float> angles
    ) {
        return articulatedPose(stack, opening, angles, Map.of());
    }

    public static ItemMeshRig.Pose articulatedPose(
            ItemStack stack,
            float opening,
            Map<String, Float> angles,
            Map<String, Float> openings
    ) {
        Binding binding = BINDINGS.get(stack.getItem());
        // Grab is fixed at 0, and the rig receives a fresh identity matrix as its extra transform.
        return binding == null ? null : cached(binding.resource.apply(stack))
                .rig.articulated(0F, opening, angles, new Matrix4f(), openings);
    }

    public static ItemMeshRig.Pose resetPose(ItemStack stack, float grab, float fire, double age) {
        // The reset animation covers only ages in [0, 10). An age of -1 or 10 gives the plain pose
        // from grab and fire.
        if (age < 0D || age >= 10D) return pose(stack, grab, fire);
        Binding binding = BINDINGS.get(stack.getItem());
        return binding == null ? null : cached(binding.resource.apply(stack))
                .rig.articulated(grab, fire, PortalGunReset.joints(age), PortalGunReset.nose(age));
    }

    public static boolean render(
            ItemStack stack,
            PoseStack matrices,
            MultiBufferSource consumers,
            int light,
            int overlay,
            ItemMeshRig.Pose pose,
            int tint
    ) {
        return render(stack, matrices, consumers, light, overlay, pose, tint, MaterialPass.ALL);
    }

    public static boolean render(
            ItemStack stack,
            PoseStack matrices,
            MultiBufferSource consumers,
            int light,
            int overlay,
            ItemMeshRig.Pose pose,
            int tint,
            MaterialPass pass
    ) {
        return render(stack, matrices, consumers, light, overlay, pose, tint, pass, 1);
    }

    public static boolean renderSized(
            ItemStack stack,
            int size,
            PoseStack matrices,
            MultiBufferSource consumers,
            int light,
            int overlay
    ) {
        // The size is clamped to 1..3, so a size of 5 draws as 3 and 0 draws as 1.
        return render(stack, matrices, consumers, light, overlay, null, -1, MaterialPass.ALL,
                Math.max(1, Math.min(3, size)));
    }

    private static boolean render(
            ItemStack stack,
            PoseStack matrices,
            MultiBufferSource consumers,
            int light,
            int overlay,
            ItemMeshRig.Pose pose,
            int tint,
            MaterialPass pass,
            int size
    ) {
        Binding binding = BINDINGS.get(stack.getItem());
        return binding != null && renderBound(binding, stack, matrices, consumers,
                light, overlay, pose, tint, pass, size);
    }

    /**
     * Draws each material of the resolved model, after filtering, coloring and choosing a layer,
     * by GPU or CPU. It returns true whenever a binding exists, even if every material was
     * skipped.
     */
    private static boolean renderBound(
            Binding binding,
            ItemStack stack,
            PoseStack matrices,
            MultiBufferSource consumers,
            int light,
            int overlay,
            ItemMeshRig.Pose pose,
            int tint,
            MaterialPass pass,
            int size
    ) {
        boolean shaders = IrisCompatibility.isShaderPackInUse();
        ResourceLocation resource = binding.resource.apply(stack);
        Model base = cached(resource);
        // Size 1, or a model without caps, uses the base model. Otherwise the stretched copy is
        // built once per resource and size.
        Model model = size == 1 || base.stretchCaps <= 0F ? base
                : SIZED_CACHE.computeIfAbsent(new ModelSize(resource, size), k -> stretch(base, size));
        for (Material material : model.materials) {
            // A name-gated material is drawn only when the stack's custom name matches, ignoring
            // case. A stack without a custom name skips it.
            if (!material.requiresName.isEmpty() && (GameVersion.customName(stack) == null
                    || !material.requiresName.equalsIgnoreCase(GameVersion.customName(stack).getString()))) {
                continue;
            }
            // vanillaOnly materials are dropped under a shader pack and during gel or dissolve
            // capture. The pass then filters by translucency.
            if (shaders && material.vanillaOnly
                    || GelCoatingRenderer.drawing() && material.vanillaOnly
                    || DissolveRenderer.capturing() && material.vanillaOnly
                    || pass == MaterialPass.OPAQUE && material.translucent
                    || pass == MaterialPass.TRANSLUCENT && !material.translucent) continue;
            // The color is chosen in this order: a named channel, then the tinted flag, then
            // white. A tinted material uses the caller's tint when it is zero or more. The default
            // of -1 falls back to binding.tint.
            int color = !material.tintChannel.isEmpty() ? binding.materialTint.applyAsInt(stack, material.tintChannel)
                    : material.tinted ? tint < 0 ? binding.tint.applyAsInt(stack) : tint : 0xFFFFFF;
            // Emissive materials ignore the given light and always use one fixed packed light
            // value.
            int lit = material.emissive ? 15728880 : light;
            ResourceLocation texture = binding.texture.apply(stack, material.texture);
            // The unlit layer is used only for emissive materials without a shader pack, and never
            // for resources under models/characters/, models/npc/ or models/machinery/.
            boolean unlitPass = material.emissive
                    && !shaders
                    && !resource.getPath().startsWith("models/characters/")
                    && !resource.getPath().startsWith("models/npc/") && !resource.getPath().startsWith("models/machinery/");
            boolean cubeGlow = material.vanillaOnly && material.emissive && !shaders
                    && SurfaceDecalLayers.cubeGlowProgram() != null
                    && (texture.getPath().startsWith("textures/entity/companion_cube/")
                    || texture.getPath().startsWith("textures/entity/weighted_cube/"));
            // Layer precedence runs as follows. Translucent, then unlit, then cutout is chosen
            // first. Cube glow overrides that choice. Cube textures are wrapped by
            // FilteredMeshLayer. Optical drawing replaces everything. SmoothMeshLayer wraps the
            // result last.
            RenderType layer = material.translucent ? RenderType.entityTranslucent(texture)
                    : unlitPass ? SurfaceDecalLayers.light(texture)
                    : RenderType.entityCutoutNoCull(texture);
            if (cubeGlow) layer = SurfaceDecalLayers.cubeGlow(texture);
            if (texture.getPath().startsWith("textures/entity/companion_cube/")
                    || texture.getPath().startsWith("textures/entity/weighted_cube/")) {
                layer = FilteredMeshLayer.of(layer, texture);
            }
            if (OpticalMeshRenderer.drawing()) layer = OpticalMeshRenderer.layer(texture);
            // Triangle mode applies only with a shader pack and outside optical, dissolve and
            // half-portal drawing. Each quad is then emitted as 6 indices, or 3 when its last two
            // vertices coincide.
            boolean triangles = shaders && !OpticalMeshRenderer.drawing()
                    && !DissolveRenderer.capturing() && !PortalEntityRenderer.renderingHalf();
            if (triangles) layer = SmoothMeshLayer.of(layer);
            matrices.pushPose();
            try {
                if (material.bone.equals("@skin")) {
                    // The GPU skinning path applies only to opaque materials when both the setting
                    // and GpuSkinning.enabled are on. A continue here still runs popPose in the
                    // finally block, which keeps the matrix stack balanced.
                    if (ClientSettings.get().gpuModels && !material.translucent
                            && GpuSkinning.enabled) {
                        GpuSkinning.Mesh skin = GpuSkinning.mesh(material, triangles,
                                () -> skinData(material, triangles));
                        if (GpuModelRenderer.draw(material, material.quads.size()
                                        * (triangles ? 6 : 4),
                                out -> emit(material, new PoseStack(), out, 0xFFFFFF,
                                        0, 0, triangles), matrices, layer, lit, overlay,
                                color, true, unlitPass, triangles, null, skin, pose,
                                model.clipBox)) continue;
                    }
                    // CPU skinning is used when the GPU path is off or GpuModelRenderer.draw
                    // returned false.
                    emitSkinned(material, pose, matrices, consumers.getBuffer(layer),
                            color, lit, overlay, triangles, model.clipBox);
                } else {
                    // Rigid materials move with their single bone through the matrix stack, so
                    // their vertices are emitted untransformed.
                    if (pose != null) pose.apply(material.bone, matrices);
                    // The CPU path runs at once when GPU models are off or the material is
                    // translucent, except during gel drawing. In that case a GPU draw is attempted
                    // anyway. A GPU draw that returns false also falls back to CPU emission.
                    if ((!ClientSettings.get().gpuModels || material.translucent)
                            && !GelCoatingRenderer.drawing()
                            || !GpuModelRenderer.draw(material, material.quads.size()
                                    * (triangles ? 6 : 4),
                            out -> emit(material, new PoseStack(), out, 0xFFFFFF, 0, 0,
                                    triangles), matrices, layer, lit, overlay, color,
                            true, unlitPass, triangles,
                            cubeGlow ? SurfaceDecalLayers.cubeGlowProgram() : null)) {
                        emit(material, matrices, consumers.getBuffer(layer), color,
                                lit, overlay, triangles);
                    }
                }
            } finally {
                matrices.popPose();
            }
        }
        return true;
    }

    /**
     * Stretches a model along x to span size units. x values up to cap stay, x at or above 1 - cap
     * shift by size - 1, and the middle is scaled about cap. For example, with cap 0.25 and size
     * 3, scale is 5, 0.5 maps to 1.5 and 0.75 maps to 2.75.
     */
    private static Model stretch(Model base, int size) {
        // Quad lists shared by identity among materials are stretched once and stay shared in the
        // result.
        IdentityHashMap<List<Quad>, List<Quad>> geometry = new IdentityHashMap<>();
        ArrayList<Material> materials = new ArrayList<>();
        float cap = base.stretchCaps;
        float scale = (size - 2F * cap) / (1F - 2F * cap);
        for (Material material : base.materials) {
            List<Quad> quads = geometry.computeIfAbsent(material.quads, source -> {
                ArrayList<Quad> out = new ArrayList<>(source.size());
                for (Quad q : source) {
                    float[][] vertices = new float[4][];
                    for (int i = 0; i < 4; i++) {
                        float[] v = q.vertices[i].clone();
                        float x = v[0];
                        if (x >= 1F - cap) {
                            v[0] = x + size - 1F;
                        } else if (x > cap) {
                            v[0] = cap + (x - cap) * scale;
                            // Scaling x by scale scales a normal's x by 1 / scale, which is the
                            // inverse transpose. Only the middle band needs this, because the caps
                            // are only translated.
                            if (v.length == 8) {
                                Vector3f n = new Vector3f(
                                        v[5] / scale, v[6], v[7]).normalize();
                                v[5] = n.x;
                                v[6] = n.y;
                                v[7] = n.z;
                            }
                        }
                        vertices[i] = v;
                    }
                    // The face normal is recomputed from the stretched positions, because the
                    // stored one no longer matches the middle band.
                    Vector3f n = new Vector3f(vertices[1]).sub(new Vector3f(vertices[0]))
                            .cross(new Vector3f(vertices[2]).sub(new Vector3f(vertices[0])))
                            .normalize();
                    out.add(new Quad(vertices, n, q.vertexBones, q.weights));
                }
                return List.copyOf(out);
            });
            materials.add(new Material(material.bone, material.texture, material.tinted,
                    material.tintChannel, material.emissive, material.translucent,
                    material.vanillaOnly, material.opacity, material.normalOffset,
                    quads, material.requiresName));
        }
        return new Model(base.rig, List.copyOf(materials), cap, base.clips, base.clipBox);
    }

    private static final int[] QUAD_INDICES = {0, 1, 2, 3};
    private static final int[] TRIANGLE_INDICES = {0, 1, 2, 0, 2, 3};
    private static final int[] SINGLE_TRIANGLE = {0, 1, 2};

    /**
     * Builds per-vertex skin data in emitted order: 8 floats per vertex, with up to four bone
     * indices followed by their weights. Unused slots stay 0. Bone indices are numbered in
     * first-seen order. Quads without weights get their single vertex bone at weight 1.
     */
    private static GpuSkinning.Data skinData(Material material, boolean triangles) {
        LinkedHashMap<String, Integer> bones = new LinkedHashMap<>();
        int count = 0;
        for (Quad quad : material.quads) count += indices(quad, triangles).length;
        float[] vertices = new float[count * 8];
        int offset = 0;
        for (Quad quad : material.quads) for (int i : indices(quad, triangles)) {
            Influence[] weights = quad.weights == null
                    ? new Influence[] {new Influence(quad.vertexBones[i], 1F)}
                    : quad.weights[i];
            for (int j = 0; j < weights.length; j++) {
                vertices[offset + j] = bones.computeIfAbsent(weights[j].bone, k -> bones.size());
                vertices[offset + 4 + j] = weights[j].weight;
            }
            offset += 8;
        }
        return new GpuSkinning.Data(List.copyOf(bones.keySet()), vertices);
    }

    /**
     * In triangle mode, a quad whose third and fourth vertices are equal is emitted as one
     * triangle instead of two.
     */
    private static int[] indices(Quad q, boolean triangles) {
        return !triangles ? QUAD_INDICES : Arrays.equals(q.vertices[2], q.vertices[3])
                ? SINGLE_TRIANGLE : TRIANGLE_INDICES;
    }

    /**
     * Emits the quads in the current matrix. Alpha is the rounded opacity times 255 in the top
     * byte, so opacity 0.42 gives 107. Positions are pushed along the local normal by
     * normalOffset, so overlay copies sit just outside the surface they duplicate.
     */
    private static void emit(Material material, PoseStack matrices, VertexConsumer out,
            int color, int light, int overlay, boolean triangles) {
        PoseStack.Pose pose = matrices.last();
        Vector3f local = new Vector3f();
        Vector3f n = new Vector3f();
        int rgba = Math.round(material.opacity * 255F) << 24 | color;
        for (Quad quad : material.quads) for (int index : indices(quad, triangles)) {
            float[] v = quad.vertices[index];
            if (v.length == 8) local.set(v[5], v[6], v[7]);
            else local.set(quad.normal);
            // The normal goes through the pose's normal matrix. The position is transformed by the
            // pose matrix inside entityVertex.
            pose.normal().transform(local, n).normalize();
            RenderVersion.entityVertex(out, pose.pose(),
                    v[0] + local.x * material.normalOffset,
                    v[1] + local.y * material.normalOffset,
                    v[2] + local.z * material.normalOffset,
                    rgba, v[3], v[4], overlay, light, n.x, n.y, n.z);
        }
    }

    /**
     * Places each vertex through its bones on the CPU, then offsets and emits it. With a clip box,
     * all four vertices are collected, clipped by MeshClipBox and fan-triangulated. A clipped
     * pentagon, for example, yields three triangles.
     */
    private static void emitSkinned(
            Material material,
            ItemMeshRig.Pose rig,
            PoseStack stack,
            VertexConsumer out,
            int color,
            int light,
            int overlay,
            boolean triangles,
            AABB clip
    ) {
        PoseStack.Pose matrix = stack.last();
        Vector3f p = new Vector3f();
        Vector3f n = new Vector3f();
        Vector3f origin = new Vector3f();
        Vector3f normal = new Vector3f();
        Vector3f point = new Vector3f();
        Vector3f direction = new Vector3f();
        int rgba = Math.round(material.opacity * 255F) << 24 | color;
        for (Quad quad : material.quads) {
            List<float[]> polygon = clip == null ? null : new ArrayList<>(4);
            for (int i : clip == null ? indices(quad, triangles) : QUAD_INDICES) {
                float[] v = quad.vertices[i];
                p.set(v[0], v[1], v[2]);
                if (v.length == 8) n.set(v[5], v[6], v[7]);
                else n.set(quad.normal);
                // With weights, the transformed point and normal from each bone are summed by
                // weight, starting from zero, and the normal is renormalized. Without weights, the
                // single vertex bone transforms both in place. A null rig leaves vertices unposed.
                if (rig != null) {
                    if (quad.weights != null) {
                        origin.set(p);
                        normal.set(n);
                        p.zero();
                        n.zero();
                        for (Influence influence : quad.weights[i]) {
                            point.set(origin);
                            direction.set(normal);
                            rig.transform(influence.bone, point, direction);
                            p.fma(influence.weight, point);
                            n.fma(influence.weight, direction);
                        }
                        n.normalize();
                    } else rig.transform(quad.vertexBones[i], p, n);
                }
                // The normal offset is applied in posed model space, before the normal is moved
                // into view space on the next step.
                p.add(n.x * material.normalOffset, n.y * material.normalOffset,
                        n.z * material.normalOffset);
                matrix.normal().transform(n).normalize();
                if (polygon == null) {
                    RenderVersion.entityVertex(out,
                            matrix.pose(), p.x, p.y, p.z, rgba, v[3], v[4], overlay,
                            light, n.x, n.y, n.z);
                } else polygon.add(new float[] {
                        p.x, p.y, p.z, v[3], v[4], n.x, n.y, n.z
                });
            }
            if (polygon != null) {
                polygon = MeshClipBox.clip(polygon, clip);
                for (int i = 1; i + 1 < polygon.size(); i++) {
                    // In quad mode, each fan triangle is sent as four vertices. Index 3 maps to i
                    // + 1 again, so the fourth vertex repeats the third and forms a degenerate
                    // quad.
                    for (int j : triangles ? SINGLE_TRIANGLE : QUAD_INDICES) {
                        float[] v = polygon.get(j == 0 ? 0 : j == 1 ? i : i + 1);
                        n.set(v[5], v[6], v[7]).normalize();
                        RenderVersion.entityVertex(out,
                                matrix.pose(), v[0], v[1], v[2], rgba, v[3], v[4],
                                overlay, light, n.x, n.y, n.z);
                    }
                }
            }
        }
    }

    /**
     * This uses a plain get and put instead of computeIfAbsent. load can put alias sources into
     * CACHE itself, and a HashMap mapping function must not modify its own map.
     */
    private static Model cached(ResourceLocation resource) {
        Model model = CACHE.get(resource);
        if (model == null) {
            model = load(resource);
            CACHE.put(resource, model);
        }
        return model;
    }

    /**
     * Parses the "justify_mesh" object. An alias ("source") reuses another mesh, optionally with
     * replaced textures or forced opacity. Every failure is logged and becomes an empty model that
     * callers cache. In the cycle A to B to A, the inner repeat throws, so B becomes empty and A
     * aliases that empty model.
     */
    private static Model load(ResourceLocation resource) {
        if (!LOADING.add(resource)) throw new IllegalArgumentException(
                "Recursive mesh alias: " + resource);
        try (BufferedReader reader = Minecraft.getInstance().getResourceManager()
                .getResource(resource).orElseThrow().openAsReader()) {
            JsonObject mesh = JsonParser.parseReader(reader).getAsJsonObject()
                    .getAsJsonObject("justify_mesh");
            if (mesh.has("source")) {
                String[] id = mesh.get("source").getAsString().split(":", 2);
                ResourceLocation source = GameVersion.id(id[0], id[1]);
                // This catches only a direct self-reference. Longer cycles are caught by LOADING.
                if (source.equals(resource)) throw new IllegalArgumentException(
                        "Recursive mesh alias");
                Model base = CACHE.get(source);
                if (base == null) {
                    base = load(source);
                    CACHE.put(source, base);
                }
                // replaceTextures takes precedence over opaque. An alias with neither returns the
                // very same model instance as its source.
                if (mesh.has("replaceTextures")) {
                    JsonObject replacements = mesh.getAsJsonObject("replaceTextures");
                    ArrayList<Material> result = new ArrayList<>();
                    for (Material m : base.materials) {
                        // Replacements are keyed by the full texture id string. An entry sets the
                        // new texture and may override translucent and opacity, with opacity
                        // clamped to 0..1.
                        JsonObject entry = replacements.getAsJsonObject(m.texture.toString());
                        if (entry == null) {
                            result.add(m);
                        } else {
                            String[] parts = entry.get("texture").getAsString().split(":", 2);
                            result.add(new Material(m.bone, GameVersion.id(parts[0], parts[1]),
                                    m.tinted, m.tintChannel, m.emissive,
                                    entry.has("translucent")
                                            ? entry.get("translucent").getAsBoolean()
                                            : m.translucent, m.vanillaOnly,
                                    entry.has("opacity") ? Math.max(0F, Math.min(1F,
                                            entry.get("opacity").getAsFloat())) : m.opacity,
                                    m.normalOffset, m.quads, m.requiresName));
                        }
                    }
                    // Boolean ordering puts opaque materials before translucent ones. List.sort is
                    // stable, so the original order is otherwise kept.
                    result.sort(Comparator.comparing(Material::translucent));
                    return new Model(base.rig, List.copyOf(result), base.stretchCaps,
                            base.clips, base.clipBox);
                }
                // Forces every material opaque at full opacity and keeps the rest of each
                // material.
                if (mesh.has("opaque") && mesh.get("opaque").getAsBoolean()) {
                    ArrayList<Material> opaque = new ArrayList<>();
                    for (Material m : base.materials) opaque.add(new Material(
                            m.bone, m.texture, m.tinted, m.tintChannel, m.emissive,
                            false, m.vanillaOnly, 1F, m.normalOffset, m.quads, m.requiresName));
                    return new Model(base.rig, List.copyOf(opaque), base.stretchCaps,
                            base.clips, base.clipBox);
                }
                return base;
            }
            JsonObject definitions = mesh.getAsJsonObject("materials");
            ItemMeshRig rig = new ItemMeshRig(mesh);
            LinkedHashMap<Group, List<Quad>> groups = new LinkedHashMap<>();
            boolean character = resource.getPath().startsWith("models/characters/");
            boolean assembly = resource.getNamespace().equals("justify_portal_gun")
                    && resource.getPath().startsWith("models/machinery/");
            boolean npc = resource.getNamespace().equals("justify_portal_gun")
                    && resource.getPath().startsWith("models/npc/");
            // Quad budget: 49152 for machinery in the justify_portal_gun namespace, 32768 for
            // characters in any namespace or npc models in that namespace, and 16384 otherwise.
            if (mesh.getAsJsonArray("quads").size() > (assembly ? 49152
                    : !character && !npc ? 16384 : 32768)) {
                throw new IllegalArgumentException("Mesh budget exceeded");
            }
            int skinned = 0;
            for (JsonElement value : mesh.getAsJsonArray("quads")) {
                JsonObject quad = value.getAsJsonObject();
                JsonArray source = quad.getAsJsonArray("vertices");
                if (source.size() != 4) throw new IllegalArgumentException("Expected four vertices");
                int components = source.get(0).getAsJsonArray().size();
                if (components != 5 && components != 8) throw new IllegalArgumentException(
                        "Expected position/UV with optional smooth normal");
                float[][] vertices = new float[4][components];
                for (int i = 0; i < 4; i++) {
                    for (int j = 0; j < components; j++) {
                        vertices[i][j] = source.get(i).getAsJsonArray()
                                .get(j).getAsFloat();
                        if (!Float.isFinite(vertices[i][j])) {
                            throw new IllegalArgumentException("Nonfinite vertex");
                        }
                    }
                }
                Vector3f a = new Vector3f(vertices[0]);
                Vector3f normal = new Vector3f(vertices[1]).sub(a).cross(
                        new Vector3f(vertices[2]).sub(a));
                // Quads whose first three vertices are collinear or coincident are skipped
                // silently, because their face normal could not be normalized.
                if (normal.lengthSquared() < 1.0E-14F) continue;
                String material = quad.get("material").getAsString();
                String bone = quad.has("bone") ? quad.get("bone").getAsString() : "";
                if (!definitions.has(material) || !rig.hasBone(bone)) {
                    throw new IllegalArgumentException("Unknown mesh material or joint");
                }
                String[] joints = null;
                Influence[][] weights = null;
                // vertexBones makes a quad skinned, and the quad then counts against a separate
                // budget: 512 for ordinary meshes, 32768 for characters and npcs, and 49152 for
                // machinery. Exactly four known bones are required, and the quad's bone becomes
                // "@skin".
                if (quad.has("vertexBones")) {
                    if (++skinned > (assembly ? 49152 : !character
                            && !npc ? 512 : 32768)
                            || quad.getAsJsonArray("vertexBones").size() != 4) {
                        throw new IllegalArgumentException(
                                "Skinned connector budget exceeded");
                    }
                    joints = new String[4];
                    for (int i = 0; i < 4; i++) {
                        joints[i] = quad.getAsJsonArray("vertexBones")
                                .get(i).getAsString();
                        if (!rig.hasBone(joints[i])) throw new IllegalArgumentException(
                                "Unknown vertex joint");
                    }
                    bone = "@skin";
                }
                // Weights need vertexBones and four rows, each with 1 to 4 [joint, weight] pairs.
                // For example, [a, 0.5], [b, 0.5] passes, but [a, 0.6], [b, 0.5] sums to 1.1 and
                // is rejected.
                if (quad.has("vertexWeights")) {
                    if (joints == null || quad.getAsJsonArray("vertexWeights").size() != 4) {
                        throw new IllegalArgumentException("Invalid skin weights");
                    }
                    weights = new Influence[4][];
                    for (int i = 0; i < 4; i++) {
                        JsonArray row = quad.getAsJsonArray("vertexWeights")
                                .get(i).getAsJsonArray();
                        if (row.isEmpty() || row.size() > 4) throw new IllegalArgumentException(
                                "Skin influence budget exceeded");
                        weights[i] = new Influence[row.size()];
                        float sum = 0F;
                        for (int j = 0; j < row.size(); j++) {
                            JsonArray entry = row.get(j).getAsJsonArray();
                            if (entry.size() != 2) throw new IllegalArgumentException(
                                    "Invalid skin influence");
                            String joint = entry.get(0).getAsString();
                            float weight = entry.get(1).getAsFloat();
                            if (!rig.hasBone(joint) || !Float.isFinite(weight)
                                    || weight <= 0F || weight > 1F) {
                                throw new IllegalArgumentException(
                                        "Invalid skin influence");
                            }
                            weights[i][j] = new Influence(joint, weight);
                            sum += weight;
                        }
                        if (Math.abs(sum - 1F) > 0.0001F) throw new IllegalArgumentException(
                                "Unnormalized skin weights");
                    }
                }
                // The LinkedHashMap keeps groups in the order they first appear, which sets the
                // material order before sorting.
                groups.computeIfAbsent(new Group(material, bone), group -> new ArrayList<>())
                        .add(new Quad(vertices, normal.normalize(), joints, weights));
            }
            ArrayList<Material> result = new ArrayList<>();
            // Each group becomes one material from its definition. Missing flags are false,
            // opacity is clamped to 0..1 with a default of 1, and normalOffset is clamped to
            // 0..0.002 with a default of 0.
            groups.forEach((group, quads) -> {
                JsonObject material = definitions.getAsJsonObject(group.material);
                String[] id = material.get("texture").getAsString().split(":", 2);
                result.add(new Material(group.bone, GameVersion.id(
                        id[0], id[1]), material.has("tinted")
                        && material.get("tinted").getAsBoolean(), material.has("tintChannel")
                        ? material.get("tintChannel").getAsString() : "",
                        material.has("emissive")
                                && material.get("emissive").getAsBoolean(),
                        material.has("translucent")
                                && material.get("translucent").getAsBoolean(),
                        material.has("vanillaOnly")
                                && material.get("vanillaOnly").getAsBoolean(),
                        material.has("opacity") ? Math.max(0F, Math.min(1F,
                                material.get("opacity").getAsFloat())) : 1F,
                        material.has("normalOffset") ? Math.max(0F, Math.min(0.002F,
                                material.get("normalOffset").getAsFloat())) : 0F,
                        List.copyOf(quads), material.has("requiresName")
                        ? material.get("requiresName").getAsString() : ""));
                // vanillaGlow adds an emissive, opaque, vanillaOnly copy over the same quads,
                // pushed out by glowOffset. That offset is clamped to 0..0.002 and defaults to
                // 0.00015. The copy keeps the tint channel and name gate but is not tinted.
                if (material.has("vanillaGlow")) {
                    String[] glow = material.get("vanillaGlow").getAsString().split(":", 2);
                    float offset = material.has("glowOffset")
                            ? Math.max(0F, Math.min(0.002F, material.get("glowOffset").getAsFloat()))
                            : 0.00015F;
                    result.add(new Material(group.bone, GameVersion.id(glow[0], glow[1]), false,
                            material.has("tintChannel") ? material.get("tintChannel").getAsString() : "",
                            true, false, true, 1F, offset, List.copyOf(quads),
                            material.has("requiresName") ? material.get("requiresName").getAsString() : ""));
                }
                // glassOverlay adds an untinted translucent copy at fixed opacity 0.42 that is
                // always drawn, without a name gate.
                if (material.has("glassOverlay")) {
                    String[] glass = material.get("glassOverlay").getAsString().split(":", 2);
                    result.add(new Material(group.bone, GameVersion.id(glass[0], glass[1]),
                            false, "", false, true, false, 0.42F, 0F, List.copyOf(quads), ""));
                }
            });
            result.sort(Comparator.comparing(Material::translucent));
            float cap = mesh.has("stretchCaps") ? mesh.get("stretchCaps").getAsFloat() : 0F;
            // A cap of 0.5 or more would make the stretch denominator 1 - 2 * cap zero or
            // negative.
            if (!Float.isFinite(cap) || cap < 0F || cap >= 0.5F) {
                throw new IllegalArgumentException("Invalid stretch caps");
            }
            ResourceLocation clips = null;
            if (mesh.has("clips")) {
                String[] parts = mesh.get("clips").getAsString().split(":", 2);
                clips = GameVersion.id(parts[0], parts[1]);
            }
            AABB clipBox = null;
            if (mesh.has("clipBox")) {
                JsonArray box = mesh.getAsJsonArray("clipBox");
                // Clip boxes are accepted only for machinery models in this namespace. They are
                // six finite values within 32 of the origin, minimum x, y, z followed by maximum
                // x, y, z, and each minimum must be below its maximum.
                if (!assembly || box.size() != 6) throw new IllegalArgumentException(
                        "Invalid mesh clipping box");
                double[] b = new double[6];
                for (int i = 0; i < 6; i++) {
                    b[i] = box.get(i).getAsDouble();
                    if (!Double.isFinite(b[i]) || Math.abs(b[i]) > 32D) {
                        throw new IllegalArgumentException(
                                "Invalid mesh clipping plane");
                    }
                }
                for (int i = 0; i < 3; i++) {
                    if (b[i] >= b[i + 3]) throw new IllegalArgumentException(
                            "Empty mesh clipping box");
                }
                clipBox = new AABB(b[0], b[1], b[2], b[3], b[4], b[5]);
            }
            return new Model(rig, List.copyOf(result), cap, clips, clipBox);
        } catch (Exception failure) {
            JustifyLasers.LOGGER.error("Cannot load item mesh {}", resource, failure);
            // The fallback has no materials and a rig built from an empty JSON object, so drawing
            // it emits nothing.
            return new Model(new ItemMeshRig(new JsonObject()), List.of(), 0F, null, null);
        } finally {
            // Runs on success and on failure, so a later load of the same resource after clear is
            // not mistaken for recursion.
            LOADING.remove(resource);
        }
    }

    private ResourceItemMeshes() {
    }
}
