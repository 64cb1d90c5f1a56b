/*
 * Draws a mover elevator: a moving cabin, one entrance at the base and one at the top, and a tube
 * of stacked segments between them. Every part comes from the TEST_CHAMBER_ELEVATOR item mesh,
 * told apart by an "ElevatorPart" data string. The whole assembly turns by the entity's yaw about
 * (2.5, 0, 2.5). Each part is drawn opaque at once, and its translucent materials are queued on
 * OpticalMeshRenderer.
 */
package net.draviria.justifylasers.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import net.draviria.justifylasers.block.entity.MoverBlockEntity;
import net.draviria.justifylasers.mover.MoverKind;
import net.draviria.justifylasers.platform.GameVersion;
import net.draviria.justifylasers.registry.ModPortals;
import net.minecraft.client.Minecraft;
import net.minecraft.world.item.ItemStack;

import org.joml.Quaternionf;

public final class ChamberElevatorRenderer {
    public static void render(MoverBlockEntity be, float partialTick,
                              PoseStack poseStack, ModelDrawSource source, int light, int overlay) {
        var cabin = new ItemStack(ModPortals.TEST_CHAMBER_ELEVATOR);
        var realistic = MoverRenderer.realistic(MoverKind.ELEVATOR);
        // value(3) is in hundredths of a block, so 850 gives a height of 8.5.
        var height = be.value(3) * 0.01;
        poseStack.pushPose();
        try {
            poseStack.translate(2.5, 0, 2.5);
            poseStack.mulPose(new Quaternionf().rotationY(be.yaw()));
            poseStack.translate(-2.5, 0, -2.5);
            poseStack.pushPose();
            try {
                // Only the cabin moves, offset by travel at the interpolated progress. The
                // realistic model plays "dooropen" at duration × (1 − door), so door 1 samples
                // time 0 and door 0 samples the clip's end.
                poseStack.translate(0, be.travel(be.renderProgress(partialTick)), 0);
                var pose = realistic
                        ? ResourceItemMeshes.clipPose(cabin, "dooropen", ResourceItemMeshes.clipDuration(cabin, "dooropen") * (1f - be.door(partialTick)))
                        : ResourceItemMeshes.pose(cabin, 0f, 1f - be.door(partialTick));
                draw(cabin, poseStack, source, light, overlay, pose);
            } finally {
                poseStack.popPose();
            }
            // The same entrance stack is drawn at the base and again at the top height; a null
            // pose leaves the mesh unposed.
            var entrance = part("elevator_entrance");
            draw(entrance, poseStack, source, light, overlay, null);
            poseStack.pushPose();
            try {
                poseStack.translate(0, height, 0);
                draw(entrance, poseStack, source, light, overlay, null);
            } finally {
                poseStack.popPose();
            }
            var tube = part("elevator_tube");
            // The camera's height relative to the block, used to skip far-off tube segments.
            var cameraY = Minecraft.getInstance().gameRenderer.mainCamera().position().y
                    - be.getBlockPos().getY();
            // Segments start at 4.92 and step up one block while below the height, and the last is
            // squashed to the remaining length. For height 8.5, segments sit at 4.92, 5.92, 6.92
            // and 7.92, with the last scaled to 0.58. The 1e-6 margin stops a near-zero segment
            // from being drawn when y lands on the height after rounding.
            for (var y = 4.92; y < height - 1e-6; y += 1) {
                // Segments more than 64 blocks above or below the camera are skipped.
                if (Math.abs(y - cameraY) > 64) continue;
                poseStack.pushPose();
                try {
                    poseStack.translate(0, y, 0);
                    poseStack.scale(1f, (float) Math.min(1, height - y), 1f);
                    draw(tube, poseStack, source, light, overlay, null);
                } finally {
                    poseStack.popPose();
                }
            }
        } finally {
            poseStack.popPose();
        }
    }

    /**
     * Each call makes a new stack tagged with the part name; the cabin stack has no tag.
     */
    private static ItemStack part(String name) {
        var stack = new ItemStack(ModPortals.TEST_CHAMBER_ELEVATOR);
        var data = GameVersion.itemData(stack);
        data.putString("ElevatorPart", name);
        GameVersion.setItemData(stack, data);
        return stack;
    }

    private static void draw(ItemStack stack, PoseStack poseStack, ModelDrawSource source, int light, int overlay,
                             ItemMeshRig.Pose pose) {
        ResourceItemMeshes.render(stack, poseStack, source, light, overlay,
                pose, -1, ResourceItemMeshes.MaterialPass.OPAQUE);
        if (ResourceItemMeshes.hasTranslucentMaterials(stack)) {
            OpticalMeshRenderer.queue(stack, poseStack, light, overlay, pose);
        }
    }

    private ChamberElevatorRenderer() {
    }
}
