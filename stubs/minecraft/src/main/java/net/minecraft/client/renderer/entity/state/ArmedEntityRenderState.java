// Stand-in for Minecraft's net.minecraft.client.renderer.entity.state.ArmedEntityRenderState: a living entity's state with the items in its hands.
package net.minecraft.client.renderer.entity.state;

import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

public class ArmedEntityRenderState extends LivingEntityRenderState {
    public HumanoidArm mainArm = HumanoidArm.RIGHT;
    public final ItemStackRenderState rightHandItemState = new ItemStackRenderState();
    public final ItemStackRenderState leftHandItemState = new ItemStackRenderState();

    /** Each hand's item model, brought up to date for the third-person context of its arm. */
    public static void extractArmedEntityRenderState(LivingEntity entity, ArmedEntityRenderState state,
            ItemModelResolver resolver, float partialTick) {
        state.mainArm = entity.getMainArm();
        ItemStack right = state.mainArm == HumanoidArm.RIGHT ? entity.getMainHandItem() : entity.getOffhandItem();
        ItemStack left = state.mainArm == HumanoidArm.RIGHT ? entity.getOffhandItem() : entity.getMainHandItem();
        resolver.updateForTopItem(state.rightHandItemState, right, ItemDisplayContext.THIRD_PERSON_RIGHT_HAND,
            entity.level(), entity, entity.getId() + ItemDisplayContext.THIRD_PERSON_RIGHT_HAND.ordinal());
        resolver.updateForTopItem(state.leftHandItemState, left, ItemDisplayContext.THIRD_PERSON_LEFT_HAND,
            entity.level(), entity, entity.getId() + ItemDisplayContext.THIRD_PERSON_LEFT_HAND.ordinal());
    }
}
