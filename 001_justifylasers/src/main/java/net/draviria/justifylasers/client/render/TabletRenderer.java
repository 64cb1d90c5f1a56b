/*
 * Draws the tablet as two boxes through the shared plain-box helper: a case slab and a screen
 * plate at full brightness. The item and first-person entry points only set up the pose, then both
 * call the same draw.
 */
package net.draviria.justifylasers.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.draviria.justifylasers.laser.WeaponHands;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/** The extraterrestrial tablet: a thin slab about the origin with a lit screen on its -Z face. */
public final class TabletRenderer {
    private static final int CASE = 0xFF2B3138, SCREEN = 0xFF3FD0E6;

    public static void renderItem(ItemStack stack, ItemDisplayContext mode, PoseStack matrices,
                                  ModelDrawSource consumers, int light) {
        matrices.pushPose();
        // Moves the origin-centred model to the centre of the item's 0..1 cell.
        matrices.translate(0.5, 0.5, 0.5);
        draw(matrices, consumers, light);
        matrices.popPose();
    }

    /** Held low before the view in the holding arm's side, tipped back, screen towards the player. */
    public static void renderFirstPerson(AbstractClientPlayer player, ItemStack stack, InteractionHand hand,
                                         float delta, PoseStack matrices, ModelDrawSource consumers, int light) {
        // Mirrors the sideways offset to the holding arm, so a left arm gives -0.3 instead of 0.3.
        int sign = WeaponHands.arm(player, hand) == HumanoidArm.RIGHT ? 1 : -1;
        matrices.pushPose();
        matrices.translate(sign * 0.3F, -0.45F, -0.6F);
        // Pose rotations apply to the model in reverse order, so the half turn about Y acts first
        // and turns the -Z screen to face the viewer, then the 25 degree tilt about X tips it
        // back.
        matrices.mulPose(Axis.XP.rotationDegrees(-25.0F));
        matrices.mulPose(Axis.YP.rotationDegrees(180.0F));
        draw(matrices, consumers, light);
        matrices.popPose();
    }

    private static void draw(PoseStack matrices, ModelDrawSource consumers, int light) {
        VertexConsumer out = consumers.getBuffer(RenderTypes.entitySolid(PrintedModelRenderer.WHITE));
        // The case is 0.56 wide, 0.8 tall and 0.04 deep.
        PrintedModelRenderer.box(matrices, out, -0.28F, -0.4F, -0.02F, 0.28F, 0.4F, 0.02F, CASE, light);
        // The screen spans z -0.025 to -0.02, sitting just in front of the case's -0.02 face;
        // light 0xF000F0 is full block and sky light, so it glows whatever the surroundings.
        PrintedModelRenderer.box(matrices, out, -0.24F, -0.34F, -0.025F, 0.24F, 0.36F, -0.02F, SCREEN, 0xF000F0);
    }

    private TabletRenderer() {
    }
}
