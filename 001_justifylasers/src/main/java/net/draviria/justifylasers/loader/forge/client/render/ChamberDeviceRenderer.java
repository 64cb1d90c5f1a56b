/*
 * Draws the three chamber device blocks from item meshes, passing the block entity's state through
 * tags on an item stack built each frame. register installs resolvers that choose the classic or
 * realistic model per device kind, and colour the indicator channel and the emitter light texture
 * from the Active and Second tags. render sets those tags, orients the mesh by the block's right,
 * up and facing directions around the entity's centre, and samples an animation clip by the
 * entity's progress. renderItem centres and scales the same mesh for item display.
 */
package net.draviria.justifylasers.loader.forge.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import net.draviria.justifylasers.loader.forge.block.ChamberDeviceBlock;
import net.draviria.justifylasers.loader.forge.block.entity.ChamberDeviceBlockEntity;
import net.draviria.justifylasers.loader.forge.chamber.ChamberDevice;
import net.draviria.justifylasers.loader.forge.client.ClientSettings;
import net.draviria.justifylasers.loader.forge.platform.GameVersion;
import net.draviria.justifylasers.loader.forge.registry.ModPortals;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Vec3i;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/// Renders standing buttons, portal emitters and portal doors from their item models.
public final class ChamberDeviceRenderer implements BlockEntityRenderer<ChamberDeviceBlockEntity> {
    public ChamberDeviceRenderer(BlockEntityRendererProvider.Context ignored) {}

    /**
     * Each device kind has its own model setting. The switch expression has no default, so adding
     * a ChamberDevice constant stops this from compiling until that kind is given a setting.
     */
    public static boolean realistic(ChamberDevice kind) {
        ClientSettings settings = ClientSettings.get();
        ClientSettings.PortalGunModel model = switch (kind) {
            case BUTTON -> settings.standingButtonModel;
            case EMITTER -> settings.portalEmitterModel;
            case DOOR -> settings.portalDoorModel;
        };
        return model == ClientSettings.PortalGunModel.REALISTIC;
    }

    public static void register() {
        for (ChamberDeviceBlock block : new ChamberDeviceBlock[] {
                ModPortals.STANDING_BUTTON, ModPortals.PORTAL_EMITTER, ModPortals.PORTAL_DOOR
        }) {
            ChamberDevice kind = block.kind;
            ResourceItemMeshes.registerMaterials(block.asItem(), item -> GameVersion.id(
                            "justify_portal_gun",
                            "models/item/" + kind.id + (realistic(kind) ? "_realistic" : "") + ".json"),
                    (item, channel) -> channel.equals("indicator")
                            ? (GameVersion.itemData(item).getBoolean("Active")
                            ? (GameVersion.itemData(item).getBoolean("Second") ? 0xFF972B : 0x55BDFF)
                            : 0x263A42)
                            : 0xFFFFFF,
                    (item, id) -> id.getPath().endsWith("portal_emitter_lights_off.png")
                            ? GameVersion.id(
                            "justify_portal_gun",
                            "textures/entity/chamber/portal_emitter_lights_" + (
                                    GameVersion.itemData(item).getBoolean("Active")
                                            ? (GameVersion.itemData(item).getBoolean("Second") ? "on_orange" : "on_blue")
                                            : "off") + ".png")
                            : id);
        }
    }

    public static void renderItem(ItemStack item, PoseStack pose, MultiBufferSource bus, int light, int overlay) {
        ChamberDevice kind = ((ChamberDeviceBlock) ((BlockItem) item.getItem()).getBlock()).kind;
        // A device 1 wide and 2 high gets scale 0.5 and is shifted by (-0.5, -1, -0.5), so its
        // centre lands on the block centre.
        float scale = 1f / Math.max(kind.width, kind.height);
        pose.pushPose();
        try {
            pose.translate(0.5, 0.5, 0.5);
            pose.scale(scale, scale, scale);
            pose.translate(-kind.width * 0.5, -kind.height * 0.5, -0.5);
            ResourceItemMeshes.render(item, pose, bus, light, overlay, ResourceItemMeshes.pose(item, 0f, 0f), 0xFFFFFFFF);
        } finally {
            pose.popPose();
        }
    }

    @Override
    public void render(
            ChamberDeviceBlockEntity entity, float partialTick, PoseStack pose,
            MultiBufferSource bus, int light, int overlay) {
        var state = entity.getBlockState();
        ItemStack item = new ItemStack(state.getBlock());
        var tag = GameVersion.itemData(item);
        tag.putBoolean("Active", entity.active());
        tag.putBoolean("Second", entity.second());
        GameVersion.setItemData(item, tag);
        // The entity centre is made relative to the block's minimum corner, where the renderer's
        // pose starts, so a device whose centre lies outside its own block still draws in the
        // right place.
        Vec3 localCenter = entity.center().subtract(Vec3.atLowerCornerOf(entity.getBlockPos()));
        Vec3i x = ChamberDeviceBlock.right(state).getNormal();
        Vec3i y = state.getValue(ChamberDeviceBlock.UP).getNormal();
        Vec3i z = state.getValue(ChamberDeviceBlock.FACING).getNormal();
        // Columns are the block's right, up and facing directions.
        Matrix3f local = new Matrix3f()
                .setColumn(0, new Vector3f(x.getX(), x.getY(), x.getZ()))
                .setColumn(1, new Vector3f(y.getX(), y.getY(), y.getZ()))
                .setColumn(2, new Vector3f(z.getX(), z.getY(), z.getZ()));
        // Doors play their open clip and other devices their down clip, sampled at clip length
        // times progress; a clip 0.8 long at progress 0.5 is posed at 0.4.
        String clip = entity.kind() == ChamberDevice.DOOR ? "open" : "down";
        ItemMeshRig.Pose meshPose = ResourceItemMeshes.clipPose(
                item,
                clip,
                ResourceItemMeshes.clipDuration(item, clip) * entity.progress(partialTick));
        pose.pushPose();
        try {
            pose.translate(localCenter.x, localCenter.y, localCenter.z);
            // setFromNormalized expects an orthonormal matrix: the columns are unit direction
            // normals, which holds while right, up and facing are mutually perpendicular.
            pose.mulPose(new Quaternionf().setFromNormalized(local));
            // After the rotation, shifting by half the width, half the height and 0.5 in depth
            // places the mesh's box centre on the entity centre, measured along the device's own
            // axes.
            pose.translate(-entity.kind().width * 0.5, -entity.kind().height * 0.5, -0.5);
            ResourceItemMeshes.render(item, pose, bus, light, overlay, meshPose, 0xFFFFFFFF);
        } finally {
            pose.popPose();
        }
    }

    @Override
    public boolean shouldRenderOffScreen(ChamberDeviceBlockEntity entity) {
        // Kept on so that a device centred outside its own block is not dropped along with that
        // block.
        return true;
    }

    public int getViewDistance() {
        return 96;
    }

    public AABB getRenderBoundingBox(ChamberDeviceBlockEntity entity) {
        return entity.getRenderBoundingBox();
    }
}
