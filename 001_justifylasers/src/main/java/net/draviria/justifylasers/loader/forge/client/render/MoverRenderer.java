/*
 * Draws lift, piston and arm mover blocks and their items as resource meshes, and hands elevator
 * block entities to ChamberElevatorRenderer. Mesh parts are posed through named transform maps
 * that transforms() builds for a kind, height and angle and keeps in one shared, size-limited
 * cache. register() binds each mover item to a model path picked from the item's data and the
 * client's model setting. render() copies the arm surface onto a temporary item stack so that the
 * same path picks the variant, draws opaque materials at once and queues translucent ones on
 * OpticalMeshRenderer for a later pass.
 */
package net.draviria.justifylasers.loader.forge.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.draviria.justifylasers.loader.forge.block.MoverBlock;
import net.draviria.justifylasers.loader.forge.block.entity.MoverBlockEntity;
import net.draviria.justifylasers.loader.forge.client.ClientSettings;
import net.draviria.justifylasers.loader.forge.geometry.DeviceMount;
import net.draviria.justifylasers.loader.forge.mover.MoverKind;
import net.draviria.justifylasers.loader.forge.platform.GameVersion;
import net.draviria.justifylasers.loader.forge.registry.ModPortals;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

public final class MoverRenderer implements BlockEntityRenderer<MoverBlockEntity> {
    // Height and angle are quantized so nearby poses share one cached transform set.
    private record PoseKey(MoverKind kind, int height, int angle) {
    }

    /**
     * Access order plus removeEldestEntry makes this a least-recently-used cache: inserting a
     * 129th pose drops the pose used longest ago. The map is not thread-safe by itself, so every
     * access goes through the synchronized transforms().
     */
    private static final Map<PoseKey, Map<String, Matrix4f>> POSES = new LinkedHashMap<>(128, 0.75F, true) {
        @Override protected boolean removeEldestEntry(Map.Entry<PoseKey, Map<String, Matrix4f>> eldest) {
            return size() > 128;
        }
    };

    public MoverRenderer(BlockEntityRendererProvider.Context context) {
    }

    /**
     * Reads the client setting that matches the kind; the switch covers all four kinds, and only
     * REALISTIC returns true.
     */
    public static boolean realistic(MoverKind kind) {
        var s = ClientSettings.get();
        var model = switch (kind) {
            case LIFT -> s.liftPlatformModel;
            case PISTON -> s.pistonLiftModel;
            case ARM -> s.armPanelModel;
            case ELEVATOR -> s.chamberElevatorModel;
        };
        return model == ClientSettings.PortalGunModel.REALISTIC;
    }

    public static void register() {
        for (var block : new MoverBlock[]{ModPortals.LIFT_PLATFORM, ModPortals.PISTON_LIFT, ModPortals.ARM_PANEL, ModPortals.TEST_CHAMBER_ELEVATOR}) {
            ResourceItemMeshes.register(
                    block.asItem(),
                    stack -> {
                        // Arm panels select a surface variant; elevator parts may name
                        // their own model instead of the mover kind.
                        int surface = block.kind == MoverKind.ARM
                                ? GameVersion.itemData(stack).getInt("ArmSurface") : 0;
                        // Surface 1 selects glass, 2 selects metal, and any other value (0 for
                        // non-arm kinds) selects the base model. For example, an arm item with
                        // ArmSurface 2 under the realistic setting resolves to models/item/ plus
                        // the arm id plus _metal_realistic.json.
                        String variant = surface == 1 ? "_glass"
                                : surface == 2 ? "_metal" : "";
                        // Only elevator items that carry an ElevatorPart string use it as the
                        // model name; every other item uses the kind id.
                        String objectId = block.kind == MoverKind.ELEVATOR
                                && GameVersion.itemData(stack).contains("ElevatorPart")
                                ? GameVersion.itemData(stack).getString("ElevatorPart") : block.kind.id;
                        return GameVersion.id("justify_portal_gun",
                                "models/item/" + objectId + variant
                                        + (realistic(block.kind) ? "_realistic" : "") + ".json");
                    },
                    stack -> 0xFFFFFF);
        }
        RailEmitterRenderer.register();
    }

    public static synchronized Map<String, Matrix4f> transforms(MoverKind kind, float height, float angle) {
        // Height is rounded to steps of 1/4096 and angle to steps of 1/32768, and compute receives
        // the rounded values. For example, height 1.25 becomes 5120 and is rebuilt as exactly
        // 1.25, so every caller inside one step shares identical matrices. The returned map is the
        // cached instance, so changing it would change later results.
        var key = new PoseKey(kind, Math.round(height * 4096.0F), Math.round(angle * 32768.0F));
        return POSES.computeIfAbsent(key, k -> compute(k.kind(), k.height() / 4096.0F, k.angle() / 32768.0F));
    }

    private static Map<String, Matrix4f> compute(MoverKind kind, float height, float angle) {
        var result = new HashMap<String, Matrix4f>();
        // Every kind moves its panel up by height. An arm also tilts the panel by -angle about the
        // axis through local point (0.5, 1, 0).
        var panel = new Matrix4f().translation(0, height, 0);
        if (kind == MoverKind.ARM) panel.translate(0.5F, 1, 0).rotateX(-angle).translate(-0.5F, -1, 0);
        result.put("panel", panel);
        if (kind == MoverKind.PISTON) {
            int index = 0;
            for (var name : new String[]{"section01", "section02", "section03", "tube"}) {
                // Sections are split into three equal shares of the height, while the tube always
                // spans from 0 to the full height. The middle piece is stretched between its end
                // caps, with the stretch pivoting at section + endCap. For example, with height
                // 0.6, section01 gets section 0.08, endCap min(0.045, 0.0448) = 0.0448, bottom 0
                // and top 0.2. Its middle scale is then (0.16 - 0.0896 + 0.2) / 0.0704 ≈ 3.84.
                float section = name.equals("tube") ? 0.14F : 0.08F + 0.02F * index;
                float fullLength = name.equals("tube") ? 0.120246F : 0.16F;
                float endCap = Math.min(0.045F, fullLength * 0.28F);
                float bottom = name.equals("tube") ? 0 : height * index / 3;
                float top = name.equals("tube") ? height : height * (index + 1) / 3;
                result.put(name + "_bottom", new Matrix4f().translation(0, bottom, 0));
                result.put(name + "_top", new Matrix4f().translation(0, top, 0));
                result.put(name + "_middle", new Matrix4f().translation(0, bottom + section + endCap, 0)
                        .scale(1, (fullLength - endCap * 2 + top - bottom) / (fullLength - endCap * 2), 1)
                        .translate(0, -section - endCap, 0));
                index++;
            }
        } else if (kind == MoverKind.ARM) {
            // Arm joint transforms are derived from the panel pose.
            ArmKinematics.apply(result, panel);
        }
        return result;
    }

    public static void renderItem(ItemStack stack, PoseStack matrices, MultiBufferSource consumers, int light, int overlay) {
        // The casts assume the stack holds the block item of a MoverBlock; any other item throws
        // ClassCastException.
        var kind = ((MoverBlock) ((BlockItem) stack.getItem()).getBlock()).kind;
        float inventoryScale = kind == MoverKind.ARM ? 0.80F : kind == MoverKind.ELEVATOR ? 0.18F : 0.48F;
        matrices.pushPose();
        try {
            matrices.translate(0.5, 0.5, 0.5);
            matrices.scale(inventoryScale, inventoryScale, inventoryScale);
            // The footprint is centred on its width, and the elevator model is lowered much
            // further than the others. The mesh is drawn at rest pose (height 0, angle 0).
            matrices.translate(-kind.width * 0.5, kind == MoverKind.ELEVATOR ? -2.45 : -0.5, -kind.width * 0.5);
            ResourceItemMeshes.render(stack, matrices, consumers, light, overlay,
                    ResourceItemMeshes.transformedPose(stack, transforms(kind, 0, 0)), -1);
        } finally {
            matrices.popPose();
        }
    }

    @Override public void render(MoverBlockEntity entity, float partial, PoseStack matrices,
                                 MultiBufferSource consumers, int light, int overlay) {
        // An entity owned by RemoteRailRenderer is drawn only while that renderer reports that it
        // is drawing.
        if (RemoteRailRenderer.owns(entity) && !RemoteRailRenderer.drawing()) return;
        if (entity.kind() == MoverKind.ELEVATOR) {
            ChamberElevatorRenderer.render(entity, partial, matrices, consumers, light, overlay);
            return;
        }
        // The arm surface variant is carried on the item stack used for rendering.
        ItemStack visual = new ItemStack(entity.getBlockState().getBlock());
        CompoundTag saved = GameVersion.itemData(visual);
        // The value stored in slot 13 becomes ArmSurface, which the model selector in register()
        // reads to pick the glass or metal variant.
        saved.putInt("ArmSurface", entity.value(13));
        GameVersion.setItemData(visual, saved);
        // Travel and angle both come from the same interpolated progress, so the panel lift and
        // the arm tilt stay in step within a frame.
        double render = entity.renderProgress(partial);
        var pose = ResourceItemMeshes.transformedPose(visual, transforms(entity.kind(), (float) entity.travel(render), (float) entity.angle(render)));
        matrices.pushPose();
        try {
            Vec3 offset = entity.railOffset(render);
            // The mount rotation pivots on the block centre, so the rail offset and the half-block
            // shift are applied before it and the shift is undone after it.
            matrices.translate(offset.x + 0.5, offset.y + 0.5, offset.z + 0.5);
            matrices.mulPose(DeviceMount.rotation(entity.mount()));
            // Mount rotation pivots on the block centre; yaw pivots on the device footprint centre.
            double radius = entity.kind().width * 0.5;
            matrices.translate(-0.5, -0.5, -0.5);
            // With width 2, the radius is 1, so yaw turns the device about local point (1, 0, 1),
            // the middle of its footprint.
            matrices.translate(radius, 0, radius);
            matrices.mulPose(new Quaternionf().rotationY(entity.yaw()));
            matrices.translate(-radius, 0, -radius);
            ResourceItemMeshes.render(visual, matrices, consumers, light, overlay, pose, -1,
                    ResourceItemMeshes.MaterialPass.OPAQUE);
            // Only stacks with translucent materials are queued for the late optical pass.
            if (ResourceItemMeshes.hasTranslucentMaterials(visual)) {
                OpticalMeshRenderer.queue(visual, matrices, light, overlay, pose);
            }
        } finally { matrices.popPose(); }
    }

    /**
     * The block entity renders even when its own block is off screen, up to 192 blocks away, and
     * is culled by the entity's bounding box.
     */
    @Override public boolean shouldRenderOffScreen(MoverBlockEntity entity) { return true; }
    public int getViewDistance() { return 192; }
    public AABB getRenderBoundingBox(MoverBlockEntity entity) {
        return entity.getRenderBoundingBox();
    }
}
