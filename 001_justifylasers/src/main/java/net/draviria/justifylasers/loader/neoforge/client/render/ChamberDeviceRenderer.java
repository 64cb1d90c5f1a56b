/*
 * Renders the standing button, portal emitter and portal door from mesh resources. register() sets
 * each item's model path, indicator tint and emitter light texture from the stack's "Active" and
 * "Second" flags. renderGeometry copies those flags from the block entity into a throwaway stack.
 * It then orients the mesh by the block's right, up and facing directions and samples an animation
 * clip at the entity's progress. Each kind takes its realistic choice from its own client setting.
 */
package net.draviria.justifylasers.loader.neoforge.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import net.draviria.justifylasers.loader.neoforge.block.ChamberDeviceBlock;
import net.draviria.justifylasers.loader.neoforge.block.entity.ChamberDeviceBlockEntity;
import net.draviria.justifylasers.loader.neoforge.chamber.ChamberDevice;
import net.draviria.justifylasers.loader.neoforge.client.ClientSettings;
import net.draviria.justifylasers.loader.neoforge.platform.GameVersion;
import net.draviria.justifylasers.loader.neoforge.registry.ModPortals;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class ChamberDeviceRenderer extends ExtractedBlockRenderer<ChamberDeviceBlockEntity> {

    public ChamberDeviceRenderer(BlockEntityRendererProvider.Context context) {}

    /**
     * The switch covers every ChamberDevice kind, mapping each to its own model setting before
     * comparing with REALISTIC.
     */
    public static boolean realistic(ChamberDevice kind) {
        var settings = ClientSettings.get();
        return switch (kind) {
            case BUTTON -> settings.standingButtonModel;
            case EMITTER -> settings.portalEmitterModel;
            case DOOR -> settings.portalDoorModel;
        } == ClientSettings.PortalGunModel.REALISTIC;
    }

    public static void register() {
        // Only these three blocks get mesh registrations.
        for (ChamberDeviceBlock block : new ChamberDeviceBlock[] {
            ModPortals.STANDING_BUTTON,
            ModPortals.PORTAL_EMITTER,
            ModPortals.PORTAL_DOOR
        }) {
            ChamberDevice kind = block.kind;
            ResourceItemMeshes.registerMaterials(block.asItem(),
                stack -> GameVersion.id("justify_portal_gun",
                    "models/item/" + kind.id + (realistic(kind) ? "_realistic" : "") + ".json"),
                (stack, material) -> !material.equals("indicator") ? 0xffffff
                    : GameVersion.itemData(stack).getBooleanOr("Active", false)
                        ? GameVersion.itemData(stack).getBooleanOr("Second", false) ? 0xff972b : 0x55bdff
                        : 0x263a42,
                (stack, material) -> !material.getPath().endsWith("portal_emitter_lights_off.png") ? material
                    : GameVersion.id("justify_portal_gun", "textures/entity/chamber/portal_emitter_lights_"
                        + (GameVersion.itemData(stack).getBooleanOr("Active", false)
                            ? GameVersion.itemData(stack).getBooleanOr("Second", false) ? "on_orange" : "on_blue" : "off")
                        + ".png"));
        }
    }

    public static void renderItem(ItemStack stack, PoseStack pose, ModelDrawSource buffer, int light, int overlay) {
        // Same unit-block fit as the decor items: scale by the larger side, then centre.
        ChamberDevice kind = ((ChamberDeviceBlock) ((BlockItem) stack.getItem()).getBlock()).kind;
        float scale = 1f / Math.max(kind.width, kind.height);

        pose.pushPose();
        try {
            pose.translate(.5, .5, .5);
            pose.scale(scale, scale, scale);
            pose.translate(-kind.width * .5, -kind.height * .5, -.5);
            ResourceItemMeshes.render(stack, pose, buffer, light, overlay,
                ResourceItemMeshes.pose(stack, 0, 0), 0xffffffff);
        } finally {
            pose.popPose();
        }
    }

    @Override
    public void renderGeometry(ChamberDeviceBlockEntity block, float partialTick, PoseStack pose, ModelDrawSource buffer, int light, int overlay) {
        var state = block.getBlockState();
        ItemStack source = new ItemStack(state.getBlock());
        CompoundTag data = GameVersion.itemData(source);
        // Both flags are written every frame, so stale values never carry over between frames.
        data.putBoolean("Active", block.active());
        data.putBoolean("Second", block.second());
        GameVersion.setItemData(source, data);

        // The centre is made relative to the block's corner, which is where the pose stack starts
        // for this block.
        var center = block.center().subtract(Vec3.atLowerCornerOf(block.getBlockPos()));
        var rightAxis = ChamberDeviceBlock.right(state).getUnitVec3i();
        var upAxis = ((Direction) state.getValue(ChamberDeviceBlock.UP)).getUnitVec3i();
        var frontAxis = ((Direction) state.getValue(ChamberDeviceBlock.FACING)).getUnitVec3i();
        // The columns are right, up and front, so the model's local X, Y and Z map onto those
        // block directions. setFromNormalized expects them to be unit length and mutually
        // perpendicular.
        Matrix3f orientation = new Matrix3f()
            .setColumn(0, new Vector3f(rightAxis.getX(), rightAxis.getY(), rightAxis.getZ()))
            .setColumn(1, new Vector3f(upAxis.getX(), upAxis.getY(), upAxis.getZ()))
            .setColumn(2, new Vector3f(frontAxis.getX(), frontAxis.getY(), frontAxis.getZ()));

        // Doors play "open"; buttons and emitters play "down". Progress is scaled by clip length,
        // so half progress on a clip of length 2 samples time 1.
        String clip = block.kind() == ChamberDevice.DOOR ? "open" : "down";
        var model = ResourceItemMeshes.clipPose(source, clip,
            ResourceItemMeshes.clipDuration(source, clip) * block.progress(partialTick));
        pose.pushPose();
        try {
            pose.translate(center.x, center.y, center.z);
            pose.mulPose(new Quaternionf().setFromNormalized(orientation));
            // Shifts the mesh by half its size so the model's centre sits on the device centre.
            pose.translate(-block.kind().width * .5, -block.kind().height * .5, -.5);
            ResourceItemMeshes.render(source, pose, buffer, light, overlay, model, 0xffffffff);
        } finally {
            pose.popPose();
        }
    }

    public boolean shouldRenderOffScreen() { return true; }

    public int getViewDistance() { return 96; }

    @Override
    public AABB getRenderBoundingBox(ChamberDeviceBlockEntity block) { return block.getRenderBoundingBox(); }
}
