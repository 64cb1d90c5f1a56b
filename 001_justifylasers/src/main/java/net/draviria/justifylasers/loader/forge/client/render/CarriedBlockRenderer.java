/*
 * Renders an entity that carries a block state. States with a MODEL render shape are drawn through
 * the block renderer. Otherwise, if the block provides block entities, a block entity is created
 * once per carried entity, cached, and drawn through the block entity dispatcher. The block is
 * drawn in a shifted pose that is popped before the base entity rendering runs, and the shadow
 * radius is half a block.
 */
package net.draviria.justifylasers.loader.forge.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Map;
import java.util.WeakHashMap;

import net.draviria.justifylasers.loader.forge.entity.CarriedBlockEntity;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public final class CarriedBlockRenderer extends EntityRenderer<CarriedBlockEntity> {
    /**
     * Weak keys let cache entries go once a carried entity is no longer referenced elsewhere. The
     * cache is keyed only on the entity, so whichever block entity was made first keeps being
     * reused for that entity.
     */
    private final Map<CarriedBlockEntity, BlockEntity> models = new WeakHashMap<>();

    public CarriedBlockRenderer(EntityRendererProvider.Context context) { super(context); shadowRadius = .5f; }

    @Override public void render(CarriedBlockEntity entity, float yaw, float delta, PoseStack matrices, MultiBufferSource consumers, int light) {
        // Block models have their origin at a corner, so shifting half a block in x and z centres
        // the block on the entity's position.
        matrices.pushPose(); matrices.translate(-.5, 0, -.5);
        BlockState state = entity.blockState(); Minecraft client = Minecraft.getInstance();
        if (state.getRenderShape() == RenderShape.MODEL) client.getBlockRenderer().renderSingleBlock(state, matrices, consumers, light, OverlayTexture.NO_OVERLAY);
        else if (state.getBlock() instanceof EntityBlock provider) {
            // If newBlockEntity returns null, computeIfAbsent stores nothing, so creation is tried
            // again on the next frame.
            BlockEntity model = models.computeIfAbsent(entity, carried -> provider.newBlockEntity(carried.blockPosition(), state));
            // The level is set on every frame so the block entity's renderer sees the level the
            // entity is in now.
            if (model != null) { model.setLevel(entity.level()); client.getBlockEntityRenderDispatcher().renderItem(model, matrices, consumers, light, OverlayTexture.NO_OVERLAY); }
        }
        // The pose is popped first so the base entity rendering uses the entity's own unshifted
        // pose.
        matrices.popPose(); super.render(entity, yaw, delta, matrices, consumers, light);
    }
    @Override public ResourceLocation getTextureLocation(CarriedBlockEntity entity) { return InventoryMenu.BLOCK_ATLAS; }
}
