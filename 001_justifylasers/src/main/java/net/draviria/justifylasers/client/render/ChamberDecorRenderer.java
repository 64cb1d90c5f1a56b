/*
 * Draws chamber decor blocks and their items from JSON item meshes, picking a realistic or a
 * default model set from a client setting. register() tells ResourceItemMeshes, per block, which
 * model to load, how to tint the "display" channel and which monitor screen texture to use; all
 * three read the Active and Image entries of the item data. renderGeometry copies the block
 * entity's numeric values into the data of a fresh item stack, so the world model uses the same
 * callbacks as the inventory item. It draws opaque materials at once and queues translucent ones
 * on OpticalMeshRenderer.
 */
package net.draviria.justifylasers.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import net.draviria.justifylasers.block.ChamberDecorBlock;
import net.draviria.justifylasers.block.entity.ChamberDecorBlockEntity;
import net.draviria.justifylasers.chamber.ChamberDecor;
import net.draviria.justifylasers.client.ClientSettings;
import net.draviria.justifylasers.platform.GameVersion;
import net.draviria.justifylasers.registry.ModPortals;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;

import org.joml.Vector3f;

public final class ChamberDecorRenderer extends ExtractedBlockRenderer<ChamberDecorBlockEntity> {
    public ChamberDecorRenderer(BlockEntityRendererProvider.Context context) {
    }

    /**
     * The setting is read on every call, so the lambdas in register() follow a changed setting the
     * next time they run.
     */
    private static boolean realistic() {
        return ClientSettings.get().chamberDecorModel == ClientSettings.PortalGunModel.REALISTIC;
    }

    public static void register() {
        // Monitor kinds share the lab_monitor model and other kinds use their own id; "_realistic"
        // is added to the path while the realistic setting is on.
        for (var block : ModPortals.chamberDecor()) {
            ResourceItemMeshes.registerMaterials(block.asItem(), stack -> GameVersion.id("justify_portal_gun",
                            "models/item/" + (block.kind.monitor() ? "lab_monitor" : block.kind.id) + (realistic() ? "_realistic" : "") + ".json"),
                    (stack, channel) -> channel.equals("display") && !active(stack) ? 0x101820 : 0xffffff,
                    (stack, texture) -> {
                        // Only the monitor_aperture texture is replaced; every other texture is
                        // returned unchanged.
                        if (!texture.getPath().endsWith("monitor_aperture.png")) return texture;
                        // An inactive stack shows "off". An active one maps Image 1, 2 and 3 to
                        // named screens, and any other value, including a missing entry (read as
                        // 0), falls back to "aperture". For example, Image 2 gives
                        // monitor_wheatley.png.
                        var name = !active(stack) ? "off" : switch (GameVersion.itemData(stack).getIntOr("Image", 0)) {
                            case 1 -> "glados";
                            case 2 -> "wheatley";
                            case 3 -> "test";
                            default -> "aperture";
                        };
                        return GameVersion.id("justify_portal_gun", "textures/entity/chamber102/monitor_" + name + ".png");
                    });
        }
    }

    /**
     * A stack with no Active entry counts as active, so a plain inventory item shows its lit
     * screen; only an explicit false turns it off.
     */
    private static boolean active(ItemStack stack) {
        var data = GameVersion.itemData(stack);
        return !data.contains("Active") || data.getBooleanOr("Active", false);
    }

    public static void renderItem(ItemStack stack, PoseStack poseStack, ModelDrawSource bufferSource,
                                  int light, int overlay) {
        var block = ((BlockItem) stack.getItem()).getBlock();
        var kind = ((ChamberDecorBlock) block).kind;
        // The larger of width and height is scaled to one unit, so a kind 2 wide and 1 high gets
        // scale 0.5.
        var scale = 1f / Math.max(kind.width, kind.height);
        poseStack.pushPose();
        try {
            // Moves to the unit center, scales, then shifts back by half the kind's size in scaled
            // units, which puts the model's center at (0.5, 0.5, 0.5).
            poseStack.translate(0.5, 0.5, 0.5);
            poseStack.scale(scale, scale, scale);
            poseStack.translate(-kind.width * 0.5, -kind.height * 0.5, -0.5);
            // Cameras need cameraPose, here aimed at zero yaw and pitch; all other kinds use the
            // plain pose.
            var pose = kind == ChamberDecor.CAMERA ? ResourceItemMeshes.cameraPose(stack, 0f, 0f, realistic()) : ResourceItemMeshes.pose(stack, 0f, 0f);
            ResourceItemMeshes.render(stack, poseStack, bufferSource, light, overlay, pose, -1);
            if (kind == ChamberDecor.SIGN) ChamberSignFace.render(poseStack, bufferSource, 8, 19, 0x11c, realistic());
        } finally {
            // The pop in finally keeps the pose stack balanced even if drawing throws.
            poseStack.popPose();
        }
    }

    @Override
    public void renderGeometry(ChamberDecorBlockEntity be, float partialTick, PoseStack poseStack, ModelDrawSource bufferSource, int light, int overlay) {
        // A new stack is built on each call; value(5) becomes Active and value(4) becomes Image,
        // and the register() callbacks then pick tint and screen from them.
        var stack = new ItemStack(be.getBlockState().getBlock());
        var data = GameVersion.itemData(stack);
        data.putBoolean("Active", be.value(5) != 0);
        data.putInt("Image", be.value(4));
        GameVersion.setItemData(stack, data);
        var pose = ResourceItemMeshes.pose(stack, 0f, 0f);
        if (be.kind() == ChamberDecor.CAMERA) {
            pose = ResourceItemMeshes.cameraPose(stack, be.yaw(partialTick), be.pitch(partialTick), realistic());
        } else if (be.kind().monitor()) {
            // The "screen" node turns first about Y by value(6) degrees, then about X by value(7)
            // degrees, each converted to radians.
            pose = ResourceItemMeshes.turnPose(stack, pose, "screen", new Vector3f(0f, 1f, 0f), (float) Math.toRadians(be.value(6)));
            pose = ResourceItemMeshes.turnPose(stack, pose, "screen", new Vector3f(1f, 0f, 0f), (float) Math.toRadians(be.value(7)));
        }
        poseStack.pushPose();
        try {
            // Rotates about the block center: translate to it, apply the block-state rotation,
            // then translate back.
            poseStack.translate(0.5, 0.5, 0.5);
            poseStack.mulPose(ChamberDecorBlock.rotation(be.getBlockState()));
            poseStack.translate(-0.5, -0.5, -0.5);
            // Only the opaque pass is drawn here; translucent materials are queued with the
            // current pose.
            ResourceItemMeshes.render(stack, poseStack, bufferSource, light, overlay, pose, -1, ResourceItemMeshes.MaterialPass.OPAQUE);
            if (ResourceItemMeshes.hasTranslucentMaterials(stack)) {
                OpticalMeshRenderer.queue(stack, poseStack, light, overlay, pose);
            }
            // Sign text is drawn only while value(5) is nonzero, the same value that sets Active.
            if (be.kind() == ChamberDecor.SIGN && be.value(5) != 0)
                ChamberSignFace.render(poseStack, bufferSource, be.value(3), be.value(8), be.value(9), realistic());
        } finally {
            poseStack.popPose();
        }
    }

    private static void label(PoseStack poseStack, ModelDrawSource bufferSource, String text, double x, double y, float size) {
        poseStack.pushPose();
        try {
            poseStack.translate(x, y, 0.072);
            poseStack.scale(size, -size, size);
            VanillaGeometry.text(text, 0, 0, 0xff1b2526, false, poseStack.last().pose(),
                    bufferSource, Font.DisplayMode.NORMAL, 0, 15728880);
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
    public AABB getRenderBoundingBox(ChamberDecorBlockEntity be) {
        return be.getRenderBoundingBox();
    }
}
