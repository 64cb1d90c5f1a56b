/*
 * Draws chamber decoration blocks and their items by copying block-entity state onto a throwaway
 * item stack and rendering that item's resource mesh. register installs resolvers for each decor
 * block that pick the model file, tint the display channel and swap the monitor screen texture,
 * all from the stack's Active and Image tags. render writes those tags from the block entity each
 * frame, so the same resolvers drive the placed block. renderItem fits the mesh into one block for
 * item display. Every pose push is paired with a pop in try/finally, so a failing mesh render does
 * not leave the stack unbalanced.
 */
package net.draviria.justifylasers.loader.forge.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import net.draviria.justifylasers.loader.forge.block.ChamberDecorBlock;
import net.draviria.justifylasers.loader.forge.block.entity.ChamberDecorBlockEntity;
import net.draviria.justifylasers.loader.forge.chamber.ChamberDecor;
import net.draviria.justifylasers.loader.forge.client.ClientSettings;
import net.draviria.justifylasers.loader.forge.platform.GameVersion;
import net.draviria.justifylasers.loader.forge.registry.ModPortals;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;

import org.joml.Vector3f;

public final class ChamberDecorRenderer implements BlockEntityRenderer<ChamberDecorBlockEntity> {
    public ChamberDecorRenderer(BlockEntityRendererProvider.Context ignored) {
    }

    /**
     * Reads the setting at each call, and the model-path resolver below calls it every time it
     * runs rather than capturing the value at registration.
     */
    private static boolean realistic() {
        return ClientSettings.get().chamberDecorModel == ClientSettings.PortalGunModel.REALISTIC;
    }

    public static void register() {
        for (ChamberDecorBlock block : ModPortals.chamberDecor()) {
            // All monitor kinds share the lab_monitor model, while other kinds use their own id,
            // and the realistic setting appends _realistic; for example, a realistic monitor loads
            // models/item/lab_monitor_realistic.json.
            ResourceItemMeshes.registerMaterials(block.asItem(), item -> GameVersion.id(
                            "justify_portal_gun",
                            "models/item/" + (block.kind.monitor() ? "lab_monitor" : block.kind.id)
                                    + (realistic() ? "_realistic" : "") + ".json"),
                    (item, channel) -> channel.equals("display") && !active(item) ? 0x101820 : 0xFFFFFF,
                    (item, id) -> {
                        // Only the monitor_aperture texture is swapped, and every other texture id
                        // passes through unchanged. An inactive item shows the off image;
                        // otherwise Image 1 to 3 pick fixed screens, and any other value,
                        // including a missing tag read as 0, falls back to aperture.
                        if (!id.getPath().endsWith("monitor_aperture.png")) return id;
                        String image = !active(item) ? "off" : switch (GameVersion.itemData(item).getInt("Image")) {
                            case 1 -> "glados";
                            case 2 -> "wheatley";
                            case 3 -> "test";
                            default -> "aperture";
                        };
                        return GameVersion.id("justify_portal_gun", "textures/entity/chamber102/monitor_" + image + ".png");
                    });
        }
    }

    private static boolean active(ItemStack item) {
        var tag = GameVersion.itemData(item);
        // A stack with no Active tag counts as active, so plain inventory items show a lit screen
        // and an untinted display; only an explicit false darkens it.
        return !tag.contains("Active") || tag.getBoolean("Active");
    }

    public static void renderItem(ItemStack item, PoseStack pose, MultiBufferSource bus, int light, int overlay) {
        ChamberDecor kind = ((ChamberDecorBlock) ((BlockItem) item.getItem()).getBlock()).kind;
        // Scales the larger of width and height down to one block. A decor 2 wide and 1 high gets
        // scale 0.5, and the shift by (-1, -0.5, -0.5) in model units puts the model's centre on
        // the block centre.
        float scale = 1f / Math.max(kind.width, kind.height);
        pose.pushPose();
        try {
            pose.translate(0.5, 0.5, 0.5);
            pose.scale(scale, scale, scale);
            pose.translate(-kind.width * 0.5, -kind.height * 0.5, -0.5);
            // Item display uses a camera pose with zero yaw and pitch, and the sign face gets
            // fixed arguments rather than any stored sign values.
            ItemMeshRig.Pose itemPose = kind == ChamberDecor.CAMERA
                    ? ResourceItemMeshes.cameraPose(item, 0f, 0f, realistic())
                    : ResourceItemMeshes.pose(item, 0f, 0f);
            ResourceItemMeshes.render(
                    item,
                    pose,
                    bus,
                    light,
                    overlay,
                    itemPose,
                    0xFFFFFFFF);
            if (kind == ChamberDecor.SIGN) ChamberSignFace.render(pose, bus, 8, 19, 284, realistic());
        } finally {
            pose.popPose();
        }
    }

    @Override
    public void render(
            ChamberDecorBlockEntity entity,
            float partialTick,
            PoseStack pose,
            MultiBufferSource bus,
            int light,
            int overlay) {
        // A fresh stack each frame carries value 5 as the Active tag and value 4 as the Image tag,
        // so the resolvers from register choose model, tint and screen texture for the placed
        // block as well.
        ItemStack item = new ItemStack(entity.getBlockState().getBlock());
        var tag = GameVersion.itemData(item);
        tag.putBoolean("Active", entity.value(5) != 0);
        tag.putInt("Image", entity.value(4));
        GameVersion.setItemData(item, tag);
        ItemMeshRig.Pose meshPose = ResourceItemMeshes.pose(item, 0f, 0f);
        if (entity.kind() == ChamberDecor.CAMERA)
            meshPose = ResourceItemMeshes.cameraPose(item, entity.yaw(partialTick), entity.pitch(partialTick), realistic());
        else if (entity.kind().monitor()) {
            // The screen part is turned about Y by value 6 degrees, then about X by value 7
            // degrees on top of that result; swapping the two calls gives a different orientation
            // once both values are non-zero.
            meshPose = ResourceItemMeshes.turnPose(item, meshPose, "screen", new Vector3f(0, 1, 0), (float) Math.toRadians(entity.value(6)));
            meshPose = ResourceItemMeshes.turnPose(item, meshPose, "screen", new Vector3f(1, 0, 0), (float) Math.toRadians(entity.value(7)));
        }
        pose.pushPose();
        try {
            pose.translate(0.5, 0.5, 0.5);
            // Rotating about the block centre keeps the model within its block cell whatever
            // rotation the state gives.
            pose.mulPose(ChamberDecorBlock.rotation(entity.getBlockState()));
            pose.translate(-0.5, -0.5, -0.5);
            // Opaque materials go straight to the buffer source, while translucent ones are handed
            // to OpticalMeshRenderer with the same pose and light instead of this pass.
            ResourceItemMeshes.render(
                    item,
                    pose,
                    bus,
                    light,
                    overlay,
                    meshPose,
                    0xFFFFFFFF,
                    ResourceItemMeshes.MaterialPass.OPAQUE);
            if (ResourceItemMeshes.hasTranslucentMaterials(item)) OpticalMeshRenderer.queue(item, pose, light, overlay, meshPose);
            // The sign face appears only while value 5 is non-zero, the same flag that sets Active
            // above, and its layout comes from values 3, 8 and 9.
            if (entity.kind() == ChamberDecor.SIGN && entity.value(5) != 0)
                ChamberSignFace.render(pose, bus, entity.value(3), entity.value(8), entity.value(9), realistic());
        } finally {
            pose.popPose();
        }
    }

    private static void label(PoseStack pose, MultiBufferSource bus, String text, double x, double y, float size) {
        pose.pushPose();
        try {
            pose.translate(x, y, 0.072);
            pose.scale(size, -size, size);
            Minecraft.getInstance().font.drawInBatch(
                    text,
                    0,
                    0,
                    0xFF1B2526,
                    false,
                    pose.last().pose(),
                    bus,
                    Font.DisplayMode.NORMAL,
                    0,
                    15728880);
        } finally {
            pose.popPose();
        }
    }

    @Override
    public boolean shouldRenderOffScreen(ChamberDecorBlockEntity entity) {
        // Returning true keeps the block entity drawing even when its own block is out of view,
        // which matters because decor can be wider or taller than one block.
        return true;
    }

    public int getViewDistance() {
        return 96;
    }

    public AABB getRenderBoundingBox(ChamberDecorBlockEntity entity) {
        // Culling uses whatever bounds the entity reports rather than a one-block box.
        return entity.getRenderBoundingBox();
    }
}
