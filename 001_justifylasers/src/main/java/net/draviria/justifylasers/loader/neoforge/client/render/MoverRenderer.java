/*
 * Draws the mover blocks both as placed block entities and as items, using JSON item meshes whose
 * named parts get one matrix each. register picks each mover item's model path from its kind, arm
 * surface, elevator part and the realistic-model setting. transforms turns a travel height and an
 * arm angle into part matrices and caches them in a bounded least-recently-used map. renderItem
 * and renderGeometry both pass these matrices to ResourceItemMeshes. Elevators are handed to
 * ChamberElevatorRenderer, and translucent materials are deferred to OpticalMeshRenderer.
 */
package net.draviria.justifylasers.loader.neoforge.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

import net.draviria.justifylasers.loader.neoforge.block.MoverBlock;
import net.draviria.justifylasers.loader.neoforge.block.entity.MoverBlockEntity;
import net.draviria.justifylasers.loader.neoforge.client.ClientSettings;
import net.draviria.justifylasers.loader.neoforge.geometry.DeviceMount;
import net.draviria.justifylasers.loader.neoforge.mover.MoverKind;
import net.draviria.justifylasers.loader.neoforge.platform.GameVersion;
import net.draviria.justifylasers.loader.neoforge.registry.ModPortals;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

public final class MoverRenderer extends ExtractedBlockRenderer<MoverBlockEntity> {
    /**
     * The height and angle are stored as quantised ints, so inputs that are almost equal share one
     * cache entry.
     */
    private record PoseKey(MoverKind kind, int height, int angle) {}

    /**
     * Access-ordered map that drops the least recently used pose once it holds more than 128.
     * Reads reorder it, so it is only touched inside the synchronized transforms method.
     */
    private static final Map<PoseKey, Map<String, Matrix4f>> POSES =
        new LinkedHashMap<>(128, 0.75F, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<PoseKey, Map<String, Matrix4f>> e) {
                return size() > 128;
            }
        };

    public MoverRenderer(BlockEntityRendererProvider.Context context) {}

    /**
     * True only when the setting for this kind is REALISTIC.
     */
    public static boolean realistic(MoverKind kind) {
        ClientSettings s = ClientSettings.get();
        return switch (kind) {
            case LIFT -> s.liftPlatformModel;
            case PISTON -> s.pistonLiftModel;
            case ARM -> s.armPanelModel;
            case ELEVATOR -> s.chamberElevatorModel;
        } == ClientSettings.PortalGunModel.REALISTIC;
    }

    public static void register() {
        for (MoverBlock block : new MoverBlock[] {
            ModPortals.LIFT_PLATFORM, ModPortals.PISTON_LIFT,
            ModPortals.ARM_PANEL, ModPortals.TEST_CHAMBER_ELEVATOR
        }) {
            ResourceItemMeshes.register(block.asItem(), (Function<ItemStack, Identifier>) stack -> {
                // ArmSurface is read only for arms: 1 adds _glass, 2 adds _metal, and any other
                // value adds nothing.
                int surface = block.kind == MoverKind.ARM ? GameVersion.itemData(stack).getIntOr("ArmSurface", 0) : 0;
                // Example: an arm with surface 2 and the realistic setting on resolves to
                // models/item/<kind id>_metal_realistic.json. An elevator stack that carries
                // ElevatorPart uses that string in place of the kind id.
                return GameVersion.id("justify_portal_gun",
                    "models/item/" +
                        (block.kind == MoverKind.ELEVATOR
                            && GameVersion.itemData(stack).contains("ElevatorPart")
                            ? GameVersion.itemData(stack).getStringOr("ElevatorPart", "")
                            : block.kind.id) +
                        (surface == 1 ? "_glass" : surface == 2 ? "_metal" : "") +
                        (realistic(block.kind) ? "_realistic" : "") + ".json");
            }, stack -> 0xFFFFFF);
        }
        RailEmitterRenderer.register();
    }

    public static synchronized Map<String, Matrix4f> transforms(MoverKind kind, float height, float angle) {
        // Height is quantised to 1/4096 and angle to 1/32768. compute receives the quantised
        // values back (2048 / 4096 = 0.5), so a cached entry always matches its key rather than
        // the exact input.
        PoseKey key = new PoseKey(
            kind, Math.round(height * 4096.0F), Math.round(angle * 32768.0F));
        return POSES.computeIfAbsent(key,
            k -> compute(k.kind, k.height / 4096.0F, k.angle / 32768.0F));
    }

    private static Map<String, Matrix4f> compute(MoverKind kind, float height, float angle) {
        HashMap<String, Matrix4f> map = new HashMap<>();
        // The panel is lifted by height. For arms it is then rotated by -angle about the X axis
        // through the pivot (0.5, 1, 0).
        Matrix4f panel = new Matrix4f().translation(0.0F, height, 0.0F);
        if (kind == MoverKind.ARM)
            panel.translate(0.5F, 1.0F, 0.0F).rotateX(-angle).translate(-0.5F, -1.0F, 0.0F);
        map.put("panel", panel);
        if (kind == MoverKind.PISTON) {
            int i = 0;
            for (String part : new String[] {"section01", "section02", "section03", "tube"}) {
                // Each of the three piston sections covers a third of the travel, while the tube
                // spans all of it. The middle is stretched above the lower cap. Example: for
                // section01 with height 0.3, cap = min(0.045, 0.0448) = 0.0448 and the core is
                // 0.0704, so the Y scale is (0.0704 + 0.1) / 0.0704 ≈ 2.42.
                float bottom = part.equals("tube") ? 0.14F : 0.08F + 0.02F * i;
                float length = part.equals("tube") ? 0.120246F : 0.16F;
                float cap = Math.min(0.045F, length * 0.28F);
                float low = part.equals("tube") ? 0.0F : height * i / 3.0F;
                float high = part.equals("tube") ? height : height * (i + 1) / 3.0F;
                map.put(part + "_bottom", new Matrix4f().translation(0.0F, low, 0.0F));
                map.put(part + "_top", new Matrix4f().translation(0.0F, high, 0.0F));
                map.put(part + "_middle", new Matrix4f().translation(0.0F, low + bottom + cap, 0.0F)
                    .scale(1.0F, (length - 2.0F * cap + high - low) / (length - 2.0F * cap), 1.0F)
                    .translate(0.0F, -bottom - cap, 0.0F));
                i++;
            }
        } else if (kind == MoverKind.ARM) {
            // Arm parts beyond the panel are posed by ArmKinematics from the panel matrix.
            ArmKinematics.apply(map, panel);
        }
        return map;
    }

    public static void renderItem(ItemStack stack, PoseStack m, ModelDrawSource c, int light, int overlay) {
        // Expects a BlockItem whose block is a MoverBlock; the casts fail for any other stack.
        MoverKind kind = ((MoverBlock) ((BlockItem) stack.getItem()).getBlock()).kind;
        // Elevators are shrunk to 0.18 and shifted down 2.45 so the whole tall model fits in the
        // item slot.
        float scale = kind == MoverKind.ARM ? 0.80F : kind == MoverKind.ELEVATOR ? 0.18F : 0.48F;
        m.pushPose();
        try {
            m.translate(0.5, 0.5, 0.5);
            m.scale(scale, scale, scale);
            m.translate(-kind.width * 0.5, kind == MoverKind.ELEVATOR ? -2.45 : -0.5, -kind.width * 0.5);
            // Items are always shown in the rest pose, with height 0 and angle 0.
            ResourceItemMeshes.render(stack, m, c, light, overlay,
                ResourceItemMeshes.transformedPose(stack, transforms(kind, 0.0F, 0.0F)), -1);
        } finally { m.popPose(); }
    }

    @Override
    public void renderGeometry(MoverBlockEntity be, float delta, PoseStack m, ModelDrawSource c, int light, int overlay) {
        // If RemoteRailRenderer owns this entity, it is drawn only from inside that renderer's
        // pass, so it is not drawn twice.
        if (RemoteRailRenderer.owns(be) && !RemoteRailRenderer.drawing()) return;
        if (be.kind() == MoverKind.ELEVATOR) {
            ChamberElevatorRenderer.render(be, delta, m, c, light, overlay);
            return;
        }
        // A fresh stack reuses the item model-path logic, and the ArmSurface copied into it
        // selects the glass or metal suffix.
        ItemStack stack = new ItemStack(be.getBlockState().getBlock());
        CompoundTag data = GameVersion.itemData(stack);
        // slot 13 holds the arm surface type
        data.putInt("ArmSurface", be.value(13));
        GameVersion.setItemData(stack, data);
        // Travel and angle both come from the same interpolated progress, so the panel height and
        // tilt stay in step.
        double p = be.renderProgress(delta);
        ItemMeshRig.Pose pose = ResourceItemMeshes.transformedPose(stack,
            transforms(be.kind(), (float) be.travel(p), (float) be.angle(p)));
        m.pushPose();
        try {
            Vec3 offset = be.railOffset(p);
            // Order matters: first the rail offset, then the mount rotation about the block
            // centre, then the yaw about the centre of the kind's footprint.
            m.translate(offset.x + 0.5, offset.y + 0.5, offset.z + 0.5);
            m.mulPose(DeviceMount.rotation(be.mount()));
            m.translate(-0.5, -0.5, -0.5);
            double half = be.kind().width * 0.5;
            m.translate(half, 0.0, half);
            m.mulPose(new Quaternionf().rotationY(be.yaw()));
            m.translate(-half, 0.0, -half);
            // Opaque parts are drawn now; translucent ones are queued so they can be drawn later
            // in sorted order.
            ResourceItemMeshes.render(stack, m, c, light, overlay, pose, -1,
                ResourceItemMeshes.MaterialPass.OPAQUE);
            if (ResourceItemMeshes.hasTranslucentMaterials(stack))
                OpticalMeshRenderer.queue(stack, m, light, overlay, pose);
        } finally { m.popPose(); }
    }

    /**
     * Moving parts can reach beyond the block, so the renderer draws off screen, up to 192 blocks
     * away, within the entity's own bounding box.
     */
    @Override public boolean shouldRenderOffScreen() { return true; }
    @Override public int getViewDistance() { return 192; }
    @Override
    public AABB getRenderBoundingBox(MoverBlockEntity be) {
        return be.getRenderBoundingBox();
    }
}
