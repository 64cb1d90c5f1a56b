/*
 * Renders chamber decor blocks and their items from mesh resources. register() gives each decor
 * item a model path, a tint and a texture swap, all read from the stack's "Active" and "Image"
 * data. renderItem fits that mesh into one block. renderGeometry copies block entity values into a
 * throwaway stack, so the same callbacks also drive the placed block. The realistic or plain
 * variant is read from the client settings at each call.
 */
package net.draviria.justifylasers.loader.neoforge.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import net.draviria.justifylasers.loader.neoforge.block.ChamberDecorBlock;
import net.draviria.justifylasers.loader.neoforge.block.entity.ChamberDecorBlockEntity;
import net.draviria.justifylasers.loader.neoforge.chamber.ChamberDecor;
import net.draviria.justifylasers.loader.neoforge.client.ClientSettings;
import net.draviria.justifylasers.loader.neoforge.platform.GameVersion;
import net.draviria.justifylasers.loader.neoforge.registry.ModPortals;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;

import org.joml.Vector3f;

public final class ChamberDecorRenderer extends ExtractedBlockRenderer<ChamberDecorBlockEntity> {

    public ChamberDecorRenderer(BlockEntityRendererProvider.Context context) {}

    /**
     * Reads the setting on every call rather than keeping it, so each model path and sign face
     * uses the current choice.
     */
    private static boolean realistic() {
        return ClientSettings.get().chamberDecorModel == ClientSettings.PortalGunModel.REALISTIC;
    }

    public static void register() {
        // One registration per block from ModPortals.chamberDecor(); every monitor kind shares the
        // lab_monitor model and differs only by its stack data.
        for (ChamberDecorBlock block : ModPortals.chamberDecor()) {
            ResourceItemMeshes.registerMaterials(block.asItem(),
                stack -> GameVersion.id("justify_portal_gun", "models/item/"
                    + (block.kind.monitor() ? "lab_monitor" : block.kind.id) + (realistic() ? "_realistic" : "") + ".json"),
                (stack, material) -> material.equals("display") && !active(stack) ? 0x101820 : 0xffffff,
                (stack, material) -> !material.getPath().endsWith("monitor_aperture.png") ? material
                    : GameVersion.id("justify_portal_gun", "textures/entity/chamber102/monitor_"
                        + (!active(stack) ? "off" : switch (GameVersion.itemData(stack).getIntOr("Image", 0)) {
                            case 1 -> "glados";
                            case 2 -> "wheatley";
                            case 3 -> "test";
                            default -> "aperture";
                        }) + ".png"));
        }
    }

    /**
     * A stack with no "Active" key counts as active, so a plain item shows its screen on; only an
     * explicit false turns it off.
     */
    private static boolean active(ItemStack stack) {
        CompoundTag data = GameVersion.itemData(stack);
        return !data.contains("Active") || data.getBooleanOr("Active", false);
    }

    public static void renderItem(ItemStack stack, PoseStack pose, ModelDrawSource buffer, int light, int overlay) {
        ChamberDecor kind = ((ChamberDecorBlock) ((BlockItem) stack.getItem()).getBlock()).kind;
        // Shrinks by the larger side so the whole piece fits one block; width 2 and height 1 give
        // a scale of 0.5.
        float scale = 1f / Math.max(kind.width, kind.height);

        pose.pushPose();
        try {
            // Centre, scale, then shift back by half the size. With width 2, height 1 and scale
            // 0.5, x runs from -1..1 scaled to -0.5..0.5 around 0.5, which fills 0..1.
            pose.translate(.5, .5, .5);
            pose.scale(scale, scale, scale);
            pose.translate(-kind.width * .5, -kind.height * .5, -.5);
            // Cameras need their own pose builder, here with yaw and pitch of zero.
            var model = kind == ChamberDecor.CAMERA
                ? ResourceItemMeshes.cameraPose(stack, 0, 0, realistic())
                : ResourceItemMeshes.pose(stack, 0, 0);
            ResourceItemMeshes.render(stack, pose, buffer, light, overlay, model, 0xffffffff);
            // The item preview draws the sign face with fixed arguments; the placed block takes
            // them from entity values 3, 8 and 9 instead.
            if (kind == ChamberDecor.SIGN) {
                ChamberSignFace.render(pose, buffer, 8, 19, 284, realistic());
            }
        } finally {
            pose.popPose();
        }
    }

    @Override
    public void renderGeometry(ChamberDecorBlockEntity block, float partialTick, PoseStack pose, ModelDrawSource buffer, int light, int overlay) {
        // A fresh stack is built every frame, and the entity's state is written into it so the
        // callbacks from register() see it.
        ItemStack source = new ItemStack(block.getBlockState().getBlock());
        CompoundTag data = GameVersion.itemData(source);
        // Active is always written, so the default-on rule in active() never applies here.
        // value(5) becomes Active and value(4) becomes Image.
        data.putBoolean("Active", block.value(5) != 0);
        data.putInt("Image", block.value(4));
        GameVersion.setItemData(source, data);
        var model = ResourceItemMeshes.pose(source, 0, 0);
        // A camera replaces the base pose entirely. A monitor turns its "screen" part by value(6)
        // degrees about Y, then by value(7) about X.
        if (block.kind() == ChamberDecor.CAMERA) {
            model = ResourceItemMeshes.cameraPose(source, block.yaw(partialTick), block.pitch(partialTick), realistic());
        } else if (block.kind().monitor()) {
            model = ResourceItemMeshes.turnPose(source, model, "screen", new Vector3f(0, 1, 0), (float) Math.toRadians(block.value(6)));
            model = ResourceItemMeshes.turnPose(source, model, "screen", new Vector3f(1, 0, 0), (float) Math.toRadians(block.value(7)));
        }
        pose.pushPose();
        try {
            pose.translate(.5, .5, .5);
            // The block state's rotation is applied about the block centre, hence the translate
            // before and after.
            pose.mulPose(ChamberDecorBlock.rotation(block.getBlockState()));
            pose.translate(-.5, -.5, -.5);
            // Only opaque materials are drawn now; translucent ones are queued to
            // OpticalMeshRenderer with the same pose and model.
            ResourceItemMeshes.render(source, pose, buffer, light, overlay, model,
                0xffffffff, ResourceItemMeshes.MaterialPass.OPAQUE);
            if (ResourceItemMeshes.hasTranslucentMaterials(source)) {
                OpticalMeshRenderer.queue(source, pose, light, overlay, model);
            }
            // The sign face appears only while value(5) is nonzero.
            if (block.kind() == ChamberDecor.SIGN && block.value(5) != 0) {
                ChamberSignFace.render(pose, buffer, block.value(3), block.value(8), block.value(9), realistic());
            }
        } finally {
            pose.popPose();
        }
    }

    /**
     * The negative Y scale flips the text so it reads upright in this space. The z offset of .072
     * places it just in front of the face at the origin.
     */
    private static void label(PoseStack pose, ModelDrawSource buffer, String text, double x, double y, float size) {
        pose.pushPose();
        try {
            pose.translate(x, y, .072);
            pose.scale(size, -size, size);
            VanillaGeometry.text(text, 0, 0, 0xff1b2526, false,
                pose.last().pose(), buffer, Font.DisplayMode.NORMAL, 0, 15728880);
        } finally {
            pose.popPose();
        }
    }

    /**
     * Kept rendering when the block position is off screen; culling relies on the entity's own
     * bounding box below.
     */
    public boolean shouldRenderOffScreen() { return true; }

    public int getViewDistance() { return 96; }

    @Override
    public AABB getRenderBoundingBox(ChamberDecorBlockEntity block) { return block.getRenderBoundingBox(); }
}
