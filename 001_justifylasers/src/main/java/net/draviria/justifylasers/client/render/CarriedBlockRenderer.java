/*
 * Draws an entity that carries a block. A block whose render shape is MODEL is drawn as ordinary
 * block geometry. Otherwise, if the block provides block entities, the renderer draws a block
 * entity that it creates and keeps for each carrier. The geometry is shifted by half a block on X
 * and Z so that it sits centred on the entity.
 */
package net.draviria.justifylasers.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Map;
import java.util.WeakHashMap;

import net.draviria.justifylasers.entity.CarriedBlockEntity;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public final class CarriedBlockRenderer extends ExtractedEntityRenderer<CarriedBlockEntity> {
    /**
     * Block entities for carriers that are not drawn as plain models, keyed weakly so that an
     * entry can go once its carrier is no longer referenced.
     */
    private final Map<CarriedBlockEntity, BlockEntity> models = new WeakHashMap<>();

    public CarriedBlockRenderer(EntityRendererProvider.Context context) {
        super(context);
        shadowRadius = .5f;
    }

    @Override
    public void renderGeometry(CarriedBlockEntity entity, float yaw, float delta, PoseStack pose, ModelDrawSource buffer, int light) {
        pose.pushPose();
        // Block geometry runs from 0 to 1, so this offset centres it horizontally on the entity's
        // position.
        pose.translate(-.5, 0, -.5);
        BlockState state = entity.blockState();
        Minecraft.getInstance();

        if (state.getRenderShape() == RenderShape.MODEL) {
            VanillaGeometry.block(state, pose, buffer, light, OverlayTexture.NO_OVERLAY);
        } else if (state.getBlock() instanceof EntityBlock provider) {
            // The block entity is built once, at the carrier's block position at that moment. If
            // newBlockEntity returns null, nothing is stored and it is asked again on the next
            // frame.
            BlockEntity model = models.computeIfAbsent(entity,
                e -> provider.newBlockEntity(e.blockPosition(), state));
            if (model != null) {
                // The level is set before each draw so the block entity renders against the level
                // the carrier is in now.
                model.setLevel(entity.level());
                VanillaGeometry.blockEntity(model, delta, pose, buffer, light, OverlayTexture.NO_OVERLAY);
            }
        }

        // Matches the push above, so the offset does not leak into later draws.
        pose.popPose();
    }

    @Override
    public Identifier getTexture(CarriedBlockEntity entity) {
        return TextureAtlas.LOCATION_BLOCKS;
    }
}
