/*
 * Draws the standing button, portal emitter and portal door blocks and their items from JSON item
 * meshes; each kind has its own realistic-or-default setting. register() links each item to a
 * model path, an indicator tint and an emitter light texture, all chosen from the Active and
 * Second flags in the item data. renderGeometry copies the entity's active and second state into a
 * fresh stack so those callbacks also apply in the world. It then orients the model with a basis
 * built from the block state's right, up and facing directions, and samples an animation clip at
 * the entity's progress.
 */
package net.draviria.justifylasers.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import net.draviria.justifylasers.block.ChamberDeviceBlock;
import net.draviria.justifylasers.block.entity.ChamberDeviceBlockEntity;
import net.draviria.justifylasers.chamber.ChamberDevice;
import net.draviria.justifylasers.client.ClientSettings;
import net.draviria.justifylasers.platform.GameVersion;
import net.draviria.justifylasers.registry.ModPortals;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class ChamberDeviceRenderer extends ExtractedBlockRenderer<ChamberDeviceBlockEntity> {
    public ChamberDeviceRenderer(BlockEntityRendererProvider.Context context) {
    }

    public static boolean realistic(ChamberDevice kind) {
        var settings = ClientSettings.get();
        // A switch expression over the enum with no default fails to compile if a ChamberDevice
        // constant is added without a setting.
        return (switch (kind) {
            case BUTTON -> settings.standingButtonModel;
            case EMITTER -> settings.portalEmitterModel;
            case DOOR -> settings.portalDoorModel;
        }) == ClientSettings.PortalGunModel.REALISTIC;
    }

    public static void register() {
        for (var block : new ChamberDeviceBlock[]{ModPortals.STANDING_BUTTON,
                ModPortals.PORTAL_EMITTER, ModPortals.PORTAL_DOOR}) {
            var kind = block.kind;
            ResourceItemMeshes.registerMaterials(block.asItem(), stack -> GameVersion.id(
                            "justify_portal_gun",
                            "models/item/" + kind.id + (realistic(kind) ? "_realistic" : "") + ".json"),
                    (stack, channel) -> channel.equals("indicator") ?
                            GameVersion.itemData(stack).getBooleanOr("Active", false) ?
                                    GameVersion.itemData(stack).getBooleanOr("Second", false) ? 0xff972b :
                                            0x55bdff : 0x263a42 : 0xffffff,
                    (stack, texture) -> texture.getPath().endsWith("portal_emitter_lights_off.png") ?
                            GameVersion.id("justify_portal_gun", "textures/entity/chamber/portal_emitter_lights_" + (GameVersion.itemData(stack).getBooleanOr("Active", false) ?
                                    GameVersion.itemData(stack).getBooleanOr("Second", false) ? "on_orange" : "on_blue" : "off") + ".png") : texture);
        }
    }

    public static void renderItem(ItemStack stack, PoseStack poseStack, ModelDrawSource bufferSource,
                                  int light, int overlay) {
        var block = ((BlockItem) stack.getItem()).getBlock();
        var kind = ((ChamberDeviceBlock) block).kind;
        // Fits the larger dimension to one unit, so a kind 1 wide and 2 high is drawn at half
        // scale and then centered as in the decor renderer.
        var scale = 1f / Math.max(kind.width, kind.height);
        poseStack.pushPose();
        try {
            poseStack.translate(0.5, 0.5, 0.5);
            poseStack.scale(scale, scale, scale);
            poseStack.translate(-kind.width * 0.5, -kind.height * 0.5, -0.5);
            ResourceItemMeshes.render(stack, poseStack, bufferSource, light, overlay,
                    ResourceItemMeshes.pose(stack, 0f, 0f), -1);
        } finally {
            poseStack.popPose();
        }
    }

    @Override
    public void renderGeometry(ChamberDeviceBlockEntity be, float partialTick, PoseStack poseStack,
                                  ModelDrawSource bufferSource, int light, int overlay) {
        var state = be.getBlockState();
        var stack = new ItemStack(state.getBlock());
        var data = GameVersion.itemData(stack);
        data.putBoolean("Active", be.active());
        data.putBoolean("Second", be.second());
        GameVersion.setItemData(stack, data);
        // The entity's center is made relative to the block origin, because the pose stack here
        // works in block-local coordinates.
        var center = be.center().subtract(Vec3.atLowerCornerOf(be.getBlockPos()));
        var right = ChamberDeviceBlock.right(state).getUnitVec3i();
        var up = state.getValue(ChamberDeviceBlock.UP).getUnitVec3i();
        var front = state.getValue(ChamberDeviceBlock.FACING).getUnitVec3i();
        // The columns map model X, Y and Z to the block's right, up and front directions;
        // setFromNormalized needs these three unit vectors to be mutually perpendicular.
        var basis = new Matrix3f()
                .setColumn(0, new Vector3f(right.getX(), right.getY(), right.getZ()))
                .setColumn(1, new Vector3f(up.getX(), up.getY(), up.getZ()))
                .setColumn(2, new Vector3f(front.getX(), front.getY(), front.getZ()));
        // Doors play the "open" clip and other kinds play "down". The sample time is the clip
        // duration times the progress, so progress 0.5 of a clip of duration 2 samples at time 1.
        var clip = be.kind() == ChamberDevice.DOOR ? "open" : "down";
        var pose = ResourceItemMeshes.clipPose(stack, clip, ResourceItemMeshes.clipDuration(stack, clip) * be.progress(partialTick));
        poseStack.pushPose();
        try {
            poseStack.translate(center.x, center.y, center.z);
            poseStack.mulPose(new Quaternionf().setFromNormalized(basis));
            // After rotating, shifts by half the width and height and by half a unit in depth, so
            // the model's center sits on the entity's center.
            poseStack.translate(-be.kind().width * 0.5, -be.kind().height * 0.5, -0.5);
            ResourceItemMeshes.render(stack, poseStack, bufferSource, light, overlay, pose, -1);
        } finally {
            poseStack.popPose();
        }
    }

    @Override
    public boolean shouldRenderOffScreen() {
        return true;
    }

    @Override
    public int getViewDistance() {
        return 96;
    }

    @Override
    public AABB getRenderBoundingBox(ChamberDeviceBlockEntity be) {
        return be.getRenderBoundingBox();
    }
}
