package net.draviria.justifylasers.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.draviria.justifylasers.item.LaserSaberItem;
import net.draviria.justifylasers.laser.LaserBeamTrace;
import net.draviria.justifylasers.laser.LaserColor;
import net.draviria.justifylasers.laser.LaserScorchMarks;
import net.draviria.justifylasers.laser.LaserWeapon;
import net.draviria.justifylasers.laser.SaberCombat;
import net.draviria.justifylasers.laser.SaberPose;
import net.draviria.justifylasers.laser.WeaponHands;
import net.draviria.justifylasers.platform.GameVersion;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/**
 * Laser sabers: a hilt with a blade along +Y (a staff has a blade at each end of a centred hilt).
 * Blades ignite and retract over a few ticks, kept per player and hand; the blade's colour is the
 * stack's colour index.
 */
public final class LaserSaberRenderer {
    private static final float HILT = 0.28F, BLADE = 1.0F;
    /** Per player id: previous and current extension of the main, then the off hand's blade. */
    private static final Map<Integer, float[]> EXTENSION = new HashMap<>();

    public static void tick(Minecraft client) {
        if (client.level == null) {
            EXTENSION.clear();
            return;
        }
        Map<Integer, float[]> live = new HashMap<>();
        for (AbstractClientPlayer player : client.level.players()) {
            float[] state = EXTENSION.getOrDefault(player.getId(), new float[4]);
            for (InteractionHand hand : InteractionHand.values()) {
                int i = hand.ordinal() * 2;
                float target = SaberCombat.lit(player.getItemInHand(hand)) ? 1.0F : 0.0F;
                // Closes half the gap each tick and snaps once nearly there.
                state[i] = state[i + 1];
                state[i + 1] += (target - state[i + 1]) * 0.5F;
                if (Math.abs(target - state[i + 1]) < 0.01F) state[i + 1] = target;
            }
            live.put(player.getId(), state);
        }
        EXTENSION.clear();
        EXTENSION.putAll(live);
    }

    /** Where each burning blade of each player in the level meets a block. */
    public static List<LaserScorchMarks.WeaponContact> contacts(Minecraft client) {
        List<LaserScorchMarks.WeaponContact> contacts = new ArrayList<>();
        if (client.level == null) return contacts;
        for (AbstractClientPlayer player : client.level.players()) {
            for (InteractionHand hand : InteractionHand.values()) {
                ItemStack stack = player.getItemInHand(hand);
                float blade = BLADE * extension(player, hand, 1.0F);
                if (!(stack.getItem() instanceof LaserSaberItem saber) || blade <= 0.0F) continue;
                SaberPose.Frame frame = SaberPose.frame(player, hand, 1.0F, false, localPose(player, hand, 1.0F));
                for (int end : saber.isStaff() ? new int[] {1, -1} : new int[] {1}) {
                    Vec3 axis = frame.axis().scale(end);
                    Vec3 start = frame.hilt().add(axis.scale(saber.isStaff() ? HILT / 2 : HILT));
                    LaserBeamTrace leg = LaserWeapon.trace(client.level, start, axis, blade, player).segments().get(0);
                    if (leg.hitBlock() != null) {
                        contacts.add(new LaserScorchMarks.WeaponContact(leg.hitBlock(), leg.hitSide(), leg.end(),
                                color(stack)));
                    }
                }
            }
        }
        return contacts;
    }

    /** A saber held ahead and below, its blade raised 50 degrees; a staff is held level. */
    public static SaberPose.Local localPose(Player player, InteractionHand hand, float delta) {
        boolean staff = player.getItemInHand(hand).getItem() instanceof LaserSaberItem saber && saber.isStaff();
        return new SaberPose.Local(new Vec3(0.1, -0.45, 0.4), staff ? 0.0F : -50.0F, staff ? 70.0F : 0.0F);
    }

    public static void renderItem(ItemStack stack, ItemDisplayContext mode, PoseStack matrices,
                                  ModelDrawSource consumers, int light) {
        matrices.pushPose();
        // Laid diagonally across the cell and shrunk so hilt and blade fit it.
        matrices.translate(0.5, 0.5, 0.5);
        matrices.mulPose(Axis.ZP.rotationDegrees(-45.0F));
        matrices.scale(0.7F, 0.7F, 0.7F);
        matrices.translate(0.0, -0.6, 0.0);
        draw(stack, SaberCombat.lit(stack) ? 1.0F : 0.0F, matrices, consumers, light);
        matrices.popPose();
    }

    public static void renderFirstPerson(AbstractClientPlayer player, ItemStack stack, InteractionHand hand,
                                         float delta, float equip, PoseStack matrices,
                                         ModelDrawSource consumers, int light) {
        int sign = WeaponHands.arm(player, hand) == HumanoidArm.RIGHT ? 1 : -1;
        matrices.pushPose();
        // Lowered while the item is being equipped; the blade leans 30 degrees away from the view.
        matrices.translate(sign * 0.56F, -0.52F - equip * 0.6F, -0.72F);
        matrices.mulPose(Axis.XP.rotationDegrees(-30.0F));
        matrices.mulPose(Axis.ZP.rotationDegrees(sign * -10.0F));
        draw(stack, extension(player, hand, delta), matrices, consumers, light);
        matrices.popPose();
    }

    /** Hilt from the origin along +Y and the blade beyond it; a staff's hilt is centred. */
    private static void draw(ItemStack stack, float extension, PoseStack matrices, ModelDrawSource consumers,
                             int light) {
        boolean staff = stack.getItem() instanceof LaserSaberItem saber && saber.isStaff();
        float from = staff ? -HILT / 2 : 0.0F, to = staff ? HILT / 2 : HILT;
        VertexConsumer solid = consumers.getBuffer(RenderTypes.entitySolid(PrintedModelRenderer.WHITE));
        PrintedModelRenderer.box(matrices, solid, -0.035F, from, -0.035F, 0.035F, to, 0.035F, 0xFF3A3F46, light);
        if (extension <= 0.0F) return;
        float blade = BLADE * extension;
        VertexConsumer glow = consumers.getBuffer(RenderTypes.entityTranslucent(PrintedModelRenderer.WHITE));
        for (float[] span : staff ? new float[][] {{to, to + blade}, {from - blade, from}} : new float[][] {{to, to + blade}}) {
            PrintedModelRenderer.box(matrices, solid, -0.012F, span[0], -0.012F, 0.012F, span[1], 0.012F, 0xFFFFFFFF, 0xF000F0);
            PrintedModelRenderer.box(matrices, glow, -0.03F, span[0], -0.03F, 0.03F, span[1], 0.03F,
                    0x90000000 | color(stack), 0xF000F0);
        }
    }

    private static float extension(Player player, InteractionHand hand, float delta) {
        float[] state = EXTENSION.get(player.getId());
        int i = hand.ordinal() * 2;
        return state == null ? 0.0F : Mth.lerp(delta, state[i], state[i + 1]);
    }

    private static int color(ItemStack stack) {
        return LaserColor.byIndex(GameVersion.cubeColor(stack)).rgb();
    }

    private LaserSaberRenderer() {
    }
}
