/*
 * Renders a carried-block entity by drawing its stored block state. Blocks with a plain model
 * shape go through the block model path. Other blocks that provide a block entity get a
 * client-side instance, created once per carried entity and cached, which is drawn through the
 * block-entity path. Blocks that match neither case draw nothing.
 */
package net.draviria.justifylasers.loader.neoforge.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Map;
import java.util.WeakHashMap;

import net.draviria.justifylasers.loader.neoforge.entity.CarriedBlockEntity;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** Draws the actual carried block and block-entity model, not an item approximation. */
public final class CarriedBlockRenderer extends ExtractedEntityRenderer<CarriedBlockEntity> {
    /**
     * Keys are held weakly, so a cached block entity is dropped once its carried entity is no
     * longer referenced elsewhere.
     */
    private final Map<CarriedBlockEntity, BlockEntity> models = new WeakHashMap<>();
    public CarriedBlockRenderer(EntityRendererProvider.Context context) { super(context); shadowRadius = 0.5f; }

    @Override
    public void renderGeometry(CarriedBlockEntity entity, float yaw, float delta, PoseStack matrices, ModelDrawSource consumers, int light) {
        // The half-block shift centres the block's 0..1 footprint on the entity position.
        matrices.pushPose(); matrices.translate(-0.5,0,-0.5);
        BlockState state = entity.blockState(); Minecraft.getInstance();
        if (state.getRenderShape() == RenderShape.MODEL)
            VanillaGeometry.block(state, matrices, consumers, light, OverlayTexture.NO_OVERLAY);
        else if (state.getBlock() instanceof EntityBlock provider) {
            // computeIfAbsent stores nothing when the factory returns null, so a block that yields
            // no entity is asked again on the next frame.
            BlockEntity carriedModel = models.computeIfAbsent(entity,
                        e -> provider.newBlockEntity(e.blockPosition(), state));
            if (carriedModel != null) {
                // The entity's current level is assigned each frame before drawing.
                carriedModel.setLevel(entity.level());
                VanillaGeometry.blockEntity(carriedModel, delta, matrices, consumers, light, OverlayTexture.NO_OVERLAY);
            }
        }
        matrices.popPose();
    }
    @Override public Identifier getTexture(CarriedBlockEntity entity) { return TextureAtlas.LOCATION_BLOCKS; }
}
