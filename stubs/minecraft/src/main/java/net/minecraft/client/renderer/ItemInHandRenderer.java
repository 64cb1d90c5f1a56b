// Stand-in for Minecraft's net.minecraft.client.renderer.ItemInHandRenderer: tracks the items shown in first person.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

public class ItemInHandRenderer {
    private ItemStack mainHandItem = ItemStack.EMPTY;
    private ItemStack offHandItem = ItemStack.EMPTY;

    public void tick() {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null) return;
        ItemStack main = player.getMainHandItem();
        ItemStack off = player.getOffhandItem();
        if (mainHandItem.getItem() != main.getItem()) mainHandItem = main;
        if (offHandItem.getItem() != off.getItem()) offHandItem = off;
    }

    public void submitArmWithItem(AbstractClientPlayer player, float delta, float pitch, InteractionHand hand,
            float swing, ItemStack stack, float equip, PoseStack pose, SubmitNodeCollector nodes, int light) {
    }
}
