/*
 * Draws a test chamber elevator for a mover block entity. It has a cabin that moves vertically
 * with animated doors, an entrance at both the bottom and the top of the shaft, and tube segments
 * in between. Every piece is an elevator item stack, with "ElevatorPart" data naming the non-cabin
 * pieces. Each piece is drawn opaque and then queued for a translucent pass. The whole assembly
 * turns by the entity's yaw about the point (2.5, 0, 2.5).
 */
package net.draviria.justifylasers.loader.neoforge.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import net.draviria.justifylasers.loader.neoforge.block.entity.MoverBlockEntity;
import net.draviria.justifylasers.loader.neoforge.mover.MoverKind;
import net.draviria.justifylasers.loader.neoforge.platform.GameVersion;
import net.draviria.justifylasers.loader.neoforge.registry.ModPortals;
import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

import org.joml.Quaternionf;

public final class ChamberElevatorRenderer {

    public static void render(
        MoverBlockEntity elevator,
        float partialTick,
        PoseStack pose,
        ModelDrawSource buffer,
        int light,
        int overlay
    ) {
        ItemStack model = new ItemStack(ModPortals.TEST_CHAMBER_ELEVATOR);
        boolean realistic = MoverRenderer.realistic(MoverKind.ELEVATOR);
        // value(3) holds the shaft height in hundredths of a block; 1200 gives 12 blocks.
        double shaft = elevator.value(3) * .01;

        pose.pushPose();
        try {
            pose.translate(2.5, 0, 2.5);
            pose.mulPose(new Quaternionf().rotationY(elevator.yaw()));
            pose.translate(-2.5, 0, -2.5);

            pose.pushPose();
            try {
                pose.translate(0, elevator.travel(elevator.renderProgress(partialTick)), 0);
                // The realistic cabin plays "dooropen" backwards from the door value: door 1
                // samples time 0, and door 0 samples the clip's end. The plain cabin passes 1 -
                // door as the second pose argument.
                var cabin = realistic
                    ? ResourceItemMeshes.clipPose(model, "dooropen",
                        ResourceItemMeshes.clipDuration(model, "dooropen") * (1f - elevator.door(partialTick)))
                    : ResourceItemMeshes.pose(model, 0, 1f - elevator.door(partialTick));
                draw(model, pose, buffer, light, overlay, cabin);
            } finally {
                pose.popPose();
            }

            // The same entrance stack is drawn at the base and again at shaft height.
            ItemStack entrance = part("elevator_entrance");
            draw(entrance, pose, buffer, light, overlay, null);
            pose.pushPose();
            try {
                pose.translate(0, shaft, 0);
                draw(entrance, pose, buffer, light, overlay, null);
            } finally {
                pose.popPose();
            }

            ItemStack tube = part("elevator_tube");
            // The camera height is taken relative to the block so it compares directly with the
            // segment offsets.
            double eye = Minecraft.getInstance().gameRenderer.mainCamera().position().y - elevator.getBlockPos().getY();
            // Segments start at 4.92 and step one block until just below the shaft top, and the
            // last one is squashed to the remaining height. For shaft 7.5 they sit at 4.92, 5.92
            // and 6.92, with the last scaled to 0.58.
            for (double y = 4.92; y < shaft - 1.0E-6; y += 1) {
                // skip tube segments far above or below the camera
                if (Math.abs(y - eye) > 64) {
                    continue;
                }
                pose.pushPose();
                try {
                    pose.translate(0, y, 0);
                    pose.scale(1f, Math.min(1f, (float) (shaft - y)), 1f);
                    draw(tube, pose, buffer, light, overlay, null);
                } finally {
                    pose.popPose();
                }
            }
        } finally {
            pose.popPose();
        }
    }

    /**
     * Builds a new elevator stack each call with its part name stored under "ElevatorPart".
     */
    private static ItemStack part(String part) {
        ItemStack stack = new ItemStack(ModPortals.TEST_CHAMBER_ELEVATOR);
        CompoundTag data = GameVersion.itemData(stack);
        data.putString("ElevatorPart", part);
        GameVersion.setItemData(stack, data);
        return stack;
    }

    /**
     * The opaque pass runs first; translucent materials are queued with the same pose and model
     * for later drawing.
     */
    private static void draw(
        ItemStack stack,
        PoseStack pose,
        ModelDrawSource buffer,
        int light,
        int overlay,
        ItemMeshRig.Pose model
    ) {
        ResourceItemMeshes.render(stack, pose, buffer, light, overlay, model, 0xffffffff,
            ResourceItemMeshes.MaterialPass.OPAQUE);
        if (ResourceItemMeshes.hasTranslucentMaterials(stack)) {
            OpticalMeshRenderer.queue(stack, pose, light, overlay, model);
        }
    }

    /**
     * Static helpers only, so no instances.
     */
    private ChamberElevatorRenderer() {}
}
