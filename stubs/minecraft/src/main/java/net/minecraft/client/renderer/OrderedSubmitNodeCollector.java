// Stand-in for Minecraft's net.minecraft.client.renderer.OrderedSubmitNodeCollector: the submit calls a renderer makes.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.List;
import net.minecraft.client.model.Model;
import net.minecraft.client.renderer.block.MovingBlockRenderState;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.world.item.ItemDisplayContext;

/**
 * Only these five submit calls are declared; Minecraft's interface also has others, such as name
 * tags, text, shadows and leashes.
 */
public interface OrderedSubmitNodeCollector {
    <S> void submitModel(Model<? super S> model, S state, PoseStack pose, RenderType material, int light, int overlay,
            int tint, TextureAtlasSprite sprite, int outline, ModelFeatureRenderer.CrumblingOverlay crumbling);

    void submitCustomGeometry(PoseStack pose, RenderType material, SubmitNodeCollector.CustomGeometryRenderer geometry);

    void submitItem(PoseStack pose, ItemDisplayContext context, int light, int overlay, int outline, int[] tints,
            List<BakedQuad> quads, ItemStackRenderState.FoilType foil);

    void submitBlockModel(PoseStack pose, RenderType material, List<BlockStateModelPart> parts, int[] tints, int light,
            int overlay, int outline);

    void submitMovingBlock(PoseStack pose, MovingBlockRenderState state, int outline);
}
