// Stand-in for Minecraft's net.minecraft.client.renderer.entity.ItemEntityRenderer: a dropped item, drawn by its item model on the ground.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.ItemEntityRenderState;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemDisplayContext;

public class ItemEntityRenderer extends EntityRenderer<ItemEntity, ItemEntityRenderState> {
    private final ItemModelResolver itemModelResolver;

    public ItemEntityRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.itemModelResolver = context.getItemModelResolver();
        this.shadowRadius = 0.15F;
    }

    @Override
    public ItemEntityRenderState createRenderState() {
        return new ItemEntityRenderState();
    }

    /** The item's model, brought up to date for the ground, seeded by the entity's id. */
    @Override
    public void extractRenderState(ItemEntity entity, ItemEntityRenderState state, float partialTick) {
        super.extractRenderState(entity, state, partialTick);
        itemModelResolver.updateForTopItem(state.item, entity.getItem(), ItemDisplayContext.GROUND, entity.level(), null,
            entity.getId());
    }

    @Override
    public void submit(ItemEntityRenderState state, PoseStack pose, SubmitNodeCollector nodes, CameraRenderState camera) {
        // Submits the item once at the entity's position with no transform, where Minecraft's
        // renderer bobs and spins it and draws extra copies for larger stacks.
        state.item.submit(pose, nodes, state.lightCoords, OverlayTexture.NO_OVERLAY, 0);
        super.submit(state, pose, nodes, camera);
    }
}
