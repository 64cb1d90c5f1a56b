/*
 * Draws mover blocks in the world and as items from resource meshes, with per-bone matrices
 * computed from a travel height and tilt angle. register maps each mover item to a model path
 * built from its kind, stored item data and the chosen model style. transforms caches the bone
 * matrices in a small LRU map keyed by quantized height and angle. renderGeometry builds an icon
 * stack that carries the block entity's surface value and evaluates travel, angle and rail offset
 * at the same interpolated progress. It then applies mount rotation and yaw, draws the opaque pass
 * and queues translucent materials, while elevators go to their own renderer.
 */
package net.draviria.justifylasers.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

import net.draviria.justifylasers.block.MoverBlock;
import net.draviria.justifylasers.block.entity.MoverBlockEntity;
import net.draviria.justifylasers.client.ClientSettings;
import net.draviria.justifylasers.geometry.DeviceMount;
import net.draviria.justifylasers.mover.MoverKind;
import net.draviria.justifylasers.platform.GameVersion;
import net.draviria.justifylasers.registry.ModPortals;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

/**
 * Renders lift platforms, piston lifts, arm panels and chamber elevators,
 * both as placed blocks and as items.
 */
public final class MoverRenderer extends ExtractedBlockRenderer<MoverBlockEntity> {
    /**
     * Ints rather than floats let nearby values share one cache entry, and the record supplies
     * equality and hashing.
     */
    private record PoseKey(MoverKind kind, int height, int angle) {}

    /**
     * Access-ordered map whose eldest entry is dropped past 128 entries, giving an LRU cache; even
     * reads reorder it, hence the synchronized accessor.
     */
    private static final Map<PoseKey, Map<String, Matrix4f>> POSES = new LinkedHashMap<>(128, 0.75F, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<PoseKey, Map<String, Matrix4f>> eldest) {
            return size() > 128;
        }
    };

    public MoverRenderer(BlockEntityRendererProvider.Context context) {}

    /**
     * Any kind other than LIFT, PISTON or ARM falls through to the chamber elevator setting.
     */
    public static boolean realistic(MoverKind kind) {
        var settings = ClientSettings.get();
        return (kind == MoverKind.LIFT ? settings.liftPlatformModel :
                kind == MoverKind.PISTON ? settings.pistonLiftModel :
                        kind == MoverKind.ARM ? settings.armPanelModel : settings.chamberElevatorModel)
                == ClientSettings.PortalGunModel.REALISTIC;
    }

    public static void register() {
        for (MoverBlock block : new MoverBlock[]{
                ModPortals.LIFT_PLATFORM, ModPortals.PISTON_LIFT, ModPortals.ARM_PANEL,
                ModPortals.TEST_CHAMBER_ELEVATOR
        }) {
            // Elevator items with an ElevatorPart string use it as the base name, otherwise the
            // kind id is used. ArmSurface 1 adds _glass and 2 adds _metal, e.g. an arm with
            // surface 2 under the realistic setting resolves to
            // models/item/<id>_metal_realistic.json.
            ResourceItemMeshes.register(block.asItem(), (Function<ItemStack, Identifier>) stack -> {
                int surface = block.kind == MoverKind.ARM
                        ? GameVersion.itemData(stack).getIntOr("ArmSurface", 0) : 0;
                return GameVersion.id("justify_portal_gun", "models/item/"
                        + (block.kind == MoverKind.ELEVATOR
                        && GameVersion.itemData(stack).contains("ElevatorPart")
                        ? GameVersion.itemData(stack).getStringOr("ElevatorPart", "") : block.kind.id)
                        + (surface == 1 ? "_glass" : surface == 2 ? "_metal" : "")
                        + (realistic(block.kind) ? "_realistic" : "") + ".json");
            }, stack -> 0xffffff);
        }
        RailEmitterRenderer.register();
    }

    public static synchronized Map<String, Matrix4f> transforms(MoverKind kind, float height, float angle) {
        // Height is quantized to 1/4096 and angle to 1/32768; height 0.5 becomes 2048 and compute
        // receives exactly 0.5. The returned map and matrices are the cached objects, so changing
        // them alters every later lookup.
        PoseKey key = new PoseKey(kind, Math.round(height * 4096.0F), Math.round(angle * 32768.0F));
        return POSES.computeIfAbsent(key,
                k -> compute(k.kind, k.height / 4096.0F, k.angle / 32768.0F));
    }

    private static Map<String, Matrix4f> compute(MoverKind kind, float height, float angle) {
        HashMap<String, Matrix4f> result = new HashMap<>();
        Matrix4f panel = new Matrix4f().translation(0.0F, height, 0.0F);
        if (kind == MoverKind.ARM) {
            // Tilt the panel around its hinge line.
            panel.translate(0.5F, 1.0F, 0.0F).rotateX(-angle).translate(-0.5F, -1.0F, 0.0F);
        }
        result.put("panel", panel);
        if (kind == MoverKind.PISTON) {
            int index = 0;
            for (String bone : new String[]{"section01", "section02", "section03", "tube"}) {
                // Sections end their fixed region at 0.08, 0.10 and 0.12; the tube ends at 0.14.
                float regionEnd = bone.equals("tube") ? 0.14F : 0.08F + 0.02F * index;
                // The bottom and top caps follow their pivots; the middle part
                // is stretched to span the gap between them.
                float rigidHeight = bone.equals("tube") ? 0.120246F : 0.16F;
                // Sections get cap 0.0448 (0.16 × 0.28), while the tube gets about 0.0337, because
                // 0.120246 × 0.28 is below the 0.045 limit.
                float cap = Math.min(0.045F, rigidHeight * 0.28F);
                // The three sections split the travel into thirds, for example index 1 spans
                // height/3 to 2·height/3, while the tube spans the full 0 to height.
                float pivotLow = bone.equals("tube") ? 0.0F : height * index / 3.0F;
                float pivotHigh = bone.equals("tube") ? height : height * (index + 1) / 3.0F;
                result.put(bone + "_bottom", new Matrix4f().translation(0.0F, pivotLow, 0.0F));
                result.put(bone + "_top", new Matrix4f().translation(0.0F, pivotHigh, 0.0F));
                // Scales about the point pivotLow + regionEnd + cap, so the middle stretches by
                // (rigid − 2·cap + span)/(rigid − 2·cap). For section01 at height 0.3 the span is
                // 0.1 and the factor is 0.1704/0.0704 ≈ 2.42; at height 0 it is 1.
                result.put(bone + "_middle", new Matrix4f()
                        .translation(0.0F, pivotLow + regionEnd + cap, 0.0F)
                        .scale(1, (rigidHeight - 2 * cap + pivotHigh - pivotLow)
                                / (rigidHeight - 2 * cap), 1)
                        .translate(0.0F, -regionEnd - cap, 0.0F));
                index++;
            }
        } else if (kind == MoverKind.ARM) {
            ArmKinematics.apply(result, panel);
        }
        return result;
    }

    public static void renderItem(ItemStack stack, PoseStack poseStack, ModelDrawSource draws, int light, int overlay) {
        // Assumes the stack holds a BlockItem whose block is a MoverBlock; any other item fails
        // the casts.
        MoverKind kind = ((MoverBlock) ((BlockItem) stack.getItem()).getBlock()).kind;
        float scale = kind == MoverKind.ARM ? 0.80F
                : kind == MoverKind.ELEVATOR ? 0.18F : 0.48F;
        poseStack.pushPose();
        try {
            poseStack.translate(0.5, 0.5, 0.5);
            poseStack.scale(scale, scale, scale);
            // Centers the footprint horizontally in the item slot; elevators are also dropped by
            // 2.45 to fit their tall model.
            poseStack.translate(-kind.width * 0.5, kind == MoverKind.ELEVATOR ? -2.45 : -0.5, -kind.width * 0.5);
            ResourceItemMeshes.render(stack, poseStack, draws, light, overlay,
                    ResourceItemMeshes.transformedPose(stack, transforms(kind, 0.0F, 0.0F)), 0xffffffff);
        } finally {
            poseStack.popPose();
        }
    }

    @Override
    public void renderGeometry(
            MoverBlockEntity mover,
            float partialTick,
            PoseStack poseStack,
            ModelDrawSource draws,
            int light,
            int overlay
    ) {
        // Movers owned by the remote rail renderer are drawn only while that renderer is drawing,
        // so they are not drawn twice.
        if (RemoteRailRenderer.owns(mover) && !RemoteRailRenderer.drawing()) return;
        if (mover.kind() == MoverKind.ELEVATOR) {
            ChamberElevatorRenderer.render(mover, partialTick, poseStack, draws, light, overlay);
            return;
        }
        ItemStack icon = new ItemStack(mover.getBlockState().getBlock());
        CompoundTag icon_data = GameVersion.itemData(icon);
        // Copies slot 13 into ArmSurface so the block resolves the same surface model suffix as
        // its item.
        icon_data.putInt("ArmSurface", mover.value(13));
        GameVersion.setItemData(icon, icon_data);
        // One interpolated progress drives travel, angle and rail offset, so these stay in step
        // within a frame.
        double progress = mover.renderProgress(partialTick);
        ItemMeshRig.Pose pose = ResourceItemMeshes.transformedPose(
                icon,
                transforms(mover.kind(), (float) mover.travel(progress), (float) mover.angle(progress))
        );
        poseStack.pushPose();
        try {
            Vec3 offset = mover.railOffset(progress);
            // The mount rotation pivots around the block center.
            poseStack.translate(offset.x + 0.5, offset.y + 0.5, offset.z + 0.5);
            poseStack.mulPose(DeviceMount.rotation(mover.mount()));
            poseStack.translate(-0.5, -0.5, -0.5);
            // The visual origin is the block corner; yaw around the footprint center
            // and queue the translucent pass with the same transformed pose.
            double d = mover.kind().width * 0.5;
            poseStack.translate(d, 0.0, d);
            poseStack.mulPose(new Quaternionf().rotationY(mover.yaw()));
            poseStack.translate(-d, 0.0, -d);
            ResourceItemMeshes.render(icon, poseStack, draws, light, overlay, pose, 0xffffffff,
                    ResourceItemMeshes.MaterialPass.OPAQUE);
            if (ResourceItemMeshes.hasTranslucentMaterials(icon)) {
                    // The translucent pass reuses the stack and pose that were just used for the
                    // opaque draw.
                    OpticalMeshRenderer.queue(icon, poseStack, light, overlay, pose);
            }
        } finally {
            poseStack.popPose();
        }
    }

    /**
     * Always drawn even when its block is off screen, and visible up to 192 blocks away.
     */
    public boolean shouldRenderOffScreen() { return true; }
    public int getViewDistance() { return 192; }
    public AABB getRenderBoundingBox(MoverBlockEntity mover) {
        return mover.getRenderBoundingBox();
    }
}
