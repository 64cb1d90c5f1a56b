/*
 * Draws an elevator mover as one assembly: the moving cabin, a fixed entrance at the base and
 * another at the top of the travel, and a column of tube segments between them. Every part is the
 * same elevator item told apart by an ElevatorPart tag. Each part is drawn opaque at once, with
 * its translucent materials queued separately. The whole assembly first turns by the entity's yaw
 * about the point 2.5, 2.5 in the horizontal plane. Nested push and pop pairs keep the cabin's
 * vertical offset and each segment's scale from carrying over into the next part.
 */
package net.draviria.justifylasers.loader.forge.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import net.draviria.justifylasers.loader.forge.block.entity.MoverBlockEntity;
import net.draviria.justifylasers.loader.forge.mover.MoverKind;
import net.draviria.justifylasers.loader.forge.platform.GameVersion;
import net.draviria.justifylasers.loader.forge.registry.ModPortals;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.item.ItemStack;

import org.joml.Quaternionf;

/** Draws the elevator cabin, its two entrances and the shaft tube between them. */
public final class ChamberElevatorRenderer {
    public static void render(
            MoverBlockEntity entity,
            float partialTick,
            PoseStack pose,
            MultiBufferSource bus,
            int light,
            int overlay) {
        ItemStack cabin = new ItemStack(ModPortals.TEST_CHAMBER_ELEVATOR);
        boolean real = MoverRenderer.realistic(MoverKind.ELEVATOR);
        // Value 3 is the shaft height in hundredths of a block, so 1250 gives a travel of 12.5,
        // which places the upper entrance and ends the tube.
        double travel = entity.value(3) * 0.01;
        pose.pushPose();
        try {
            pose.translate(2.5, 0.0, 2.5);
            pose.mulPose(new Quaternionf().rotationY(entity.yaw()));
            pose.translate(-2.5, 0.0, -2.5);
            pose.pushPose();
            try {
                // Only the cabin follows the interpolated progress; the pop afterwards returns to
                // the rotated base, so the entrances are placed from the ground.
                pose.translate(0.0, entity.travel(entity.renderProgress(partialTick)), 0.0);
                // A door value d samples the realistic dooropen clip at duration × (1 − d), so d =
                // 1 gives the clip's start and d = 0 its end; the classic mesh receives 1 − d
                // directly.
                ItemMeshRig.Pose cabinPose = real
                        ? ResourceItemMeshes.clipPose(cabin, "dooropen", ResourceItemMeshes.clipDuration(cabin, "dooropen") * (1f - entity.door(partialTick)))
                        : ResourceItemMeshes.pose(cabin, 0f, 1f - entity.door(partialTick));
                draw(cabin, pose, bus, light, overlay, cabinPose);
            } finally {
                pose.popPose();
            }
            ItemStack entrance = part("elevator_entrance");
            draw(entrance, pose, bus, light, overlay, null);
            pose.pushPose();
            try {
                pose.translate(0.0, travel, 0.0);
                draw(entrance, pose, bus, light, overlay, null);
            } finally {
                pose.popPose();
            }
            ItemStack tube = part("elevator_tube");
            // Camera height is taken relative to the block's base to match the y offsets below,
            // and the yaw turn is about the vertical axis, so it leaves these heights unchanged.
            double cameraY = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition().y - entity.getBlockPos().getY();
            // Segments start at 4.92 and step one block, and the last one is squashed to the
            // height left. With travel 7.5 they sit at 4.92, 5.92 and 6.92, the last scaled to
            // 0.58. The epsilon stops a near-zero sliver when y lands on travel, and a travel of
            // 4.92 or less draws no tube.
            for (double y = 4.92; y < travel - 1.0e-6; y += 1.0) {
                if (Math.abs(y - cameraY) > 64.0) continue; // skip tube segments far from the camera
                pose.pushPose();
                try {
                    pose.translate(0.0, y, 0.0);
                    pose.scale(1f, (float) Math.min(1.0, travel - y), 1f);
                    draw(tube, pose, bus, light, overlay, null);
                } finally {
                    pose.popPose();
                }
            }
        } finally {
            pose.popPose();
        }
    }

    private static ItemStack part(String id) {
        // Each part differs from the cabin stack only by this ElevatorPart string tag.
        ItemStack item = new ItemStack(ModPortals.TEST_CHAMBER_ELEVATOR);
        var tag = GameVersion.itemData(item);
        tag.putString("ElevatorPart", id);
        GameVersion.setItemData(item, tag);
        return item;
    }

    private static void draw(
            ItemStack item, PoseStack pose, MultiBufferSource bus,
            int light, int overlay, ItemMeshRig.Pose meshPose) {
        // Opaque materials are drawn at once, while translucent ones are handed to
        // OpticalMeshRenderer instead of this pass.
        ResourceItemMeshes.render(item, pose, bus, light, overlay, meshPose, 0xFFFFFFFF, ResourceItemMeshes.MaterialPass.OPAQUE);
        if (ResourceItemMeshes.hasTranslucentMaterials(item)) OpticalMeshRenderer.queue(item, pose, light, overlay, meshPose);
    }

    private ChamberElevatorRenderer() {
    }
}
