// Stand-in for Minecraft's net.minecraft.client.renderer.entity.HumanoidMobRenderer: only the members the stand-in's renderers call.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

/** A mob drawn with a humanoid body and the items in its hands; its render state holds what it wears. */
public abstract class HumanoidMobRenderer<T extends Mob, S extends HumanoidRenderState, M extends HumanoidModel<S>>
        extends LivingEntityRenderer<T, S, M> {
    private static final EquipmentSlot[] ARMOR = {EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS,
            EquipmentSlot.FEET};

    protected HumanoidMobRenderer(EntityRendererProvider.Context context, M model, float shadowRadius) {
        super(context, model, shadowRadius);
        layers.add(new ItemInHandLayer<>(this));
    }

    @Override
    public void extractRenderState(T entity, S state, float partialTick) {
        super.extractRenderState(entity, state, partialTick);
        extractHumanoidRenderState(entity, state, partialTick);
    }

    /** A copy of each armour piece the entity wears (empty where it wears none) goes into the state. */
    public static void extractHumanoidRenderState(LivingEntity entity, HumanoidRenderState state, float partialTick) {
        for (EquipmentSlot slot : ARMOR) state.equipment.put(slot, entity.getItemBySlot(slot).copy());
    }
}
