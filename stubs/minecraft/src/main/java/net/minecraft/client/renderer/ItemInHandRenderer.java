// Stand-in for Minecraft's net.minecraft.client.renderer.ItemInHandRenderer: tracks the items shown in first person and submits them.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

public class ItemInHandRenderer {
    private final ItemModelResolver itemModelResolver;
    private final ItemStackRenderState item = new ItemStackRenderState();
    private ItemStack mainHandItem = ItemStack.EMPTY;
    private ItemStack offHandItem = ItemStack.EMPTY;

    public ItemInHandRenderer(ItemModelResolver itemModelResolver) {
        this.itemModelResolver = itemModelResolver;
    }

    public void tick() {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null) return;
        ItemStack main = player.getMainHandItem();
        ItemStack off = player.getOffhandItem();
        if (mainHandItem.getItem() != main.getItem()) mainHandItem = main;
        if (offHandItem.getItem() != off.getItem()) offHandItem = off;
    }

    /** The first-person frame: the main hand's item, then the off hand's. */
    public void renderHandsWithItems(float delta, PoseStack pose, SubmitNodeCollector nodes, LocalPlayer player, int light) {
        float pitch = player.getViewXRot(delta);
        submitArmWithItem(player, delta, pitch, InteractionHand.MAIN_HAND, 0.0F, mainHandItem, 0.0F, pose, nodes, light);
        submitArmWithItem(player, delta, pitch, InteractionHand.OFF_HAND, 0.0F, offHandItem, 0.0F, pose, nodes, light);
    }

    /** One hand: its item, in the first-person context of the arm holding it (the bare arm is only drawing). */
    public void submitArmWithItem(AbstractClientPlayer player, float delta, float pitch, InteractionHand hand,
            float swing, ItemStack stack, float equip, PoseStack pose, SubmitNodeCollector nodes, int light) {
        if (stack.isEmpty()) return;
        HumanoidArm arm = hand == InteractionHand.MAIN_HAND ? player.getMainArm() : player.getMainArm().getOpposite();
        renderItem(player, stack, arm == HumanoidArm.RIGHT ? ItemDisplayContext.FIRST_PERSON_RIGHT_HAND
            : ItemDisplayContext.FIRST_PERSON_LEFT_HAND, pose, nodes, light);
    }

    /** The stack's item model brought up to date for the holder, then its layers submitted. */
    public void renderItem(LivingEntity entity, ItemStack stack, ItemDisplayContext context, PoseStack pose,
            SubmitNodeCollector nodes, int light) {
        itemModelResolver.updateForTopItem(item, stack, context, entity.level(), entity, entity.getId() + context.ordinal());
        item.submit(pose, nodes, light, OverlayTexture.NO_OVERLAY, 0);
    }
}
