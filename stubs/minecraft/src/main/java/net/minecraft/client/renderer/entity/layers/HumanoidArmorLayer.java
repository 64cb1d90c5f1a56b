// Stand-in for Minecraft's net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer: submits each worn armor piece in turn.
package net.minecraft.client.renderer.entity.layers;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

public class HumanoidArmorLayer<S extends HumanoidRenderState, M extends HumanoidModel<S>, A extends HumanoidModel<S>>
        extends RenderLayer<S, M> {
    private static final EquipmentSlot[] ARMOR = {EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET,
            EquipmentSlot.HEAD};

    public HumanoidArmorLayer(RenderLayerParent<S, M> renderer) {
        super(renderer);
    }

    @Override
    public void submit(PoseStack pose, SubmitNodeCollector nodes, int light, S state, float yRot, float xRot) {
        for (EquipmentSlot slot : ARMOR) {
            renderArmorPiece(pose, nodes, state.equipment.getOrDefault(slot, ItemStack.EMPTY), slot, light, state);
        }
    }

    /**
     * The body is empty, so no armor is ever drawn, where Minecraft's layer renders each equipped
     * piece's armor model in its slot.
     */
    private void renderArmorPiece(PoseStack pose, SubmitNodeCollector nodes, ItemStack stack, EquipmentSlot slot,
            int light, S state) {
    }
}
