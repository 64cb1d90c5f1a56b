// Stand-in for Minecraft's net.minecraft.client.renderer.SubmitNodeStorage: a collection per order; plain submits go to order 0.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.List;
import java.util.TreeMap;
import net.minecraft.client.model.Model;
import net.minecraft.client.renderer.block.MovingBlockRenderState;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.world.item.ItemDisplayContext;

public class SubmitNodeStorage implements SubmitNodeCollector {
    private final TreeMap<Integer, SubmitNodeCollection> orders = new TreeMap<>();

    @Override
    public SubmitNodeCollection order(int order) {
        return orders.computeIfAbsent(order, key -> new SubmitNodeCollection());
    }

    public void clear() {
        orders.clear();
    }

    @Override
    public <S> void submitModel(Model<? super S> model, S state, PoseStack pose, RenderType material, int light,
            int overlay, int tint, TextureAtlasSprite sprite, int outline, ModelFeatureRenderer.CrumblingOverlay crumbling) {
        order(0).submitModel(model, state, pose, material, light, overlay, tint, sprite, outline, crumbling);
    }

    @Override
    public void submitCustomGeometry(PoseStack pose, RenderType material, SubmitNodeCollector.CustomGeometryRenderer geometry) {
        order(0).submitCustomGeometry(pose, material, geometry);
    }

    @Override
    public void submitItem(PoseStack pose, ItemDisplayContext context, int light, int overlay, int outline, int[] tints,
            List<BakedQuad> quads, ItemStackRenderState.FoilType foil) {
        order(0).submitItem(pose, context, light, overlay, outline, tints, quads, foil);
    }

    @Override
    public void submitBlockModel(PoseStack pose, RenderType material, List<BlockStateModelPart> parts, int[] tints,
            int light, int overlay, int outline) {
        order(0).submitBlockModel(pose, material, parts, tints, light, overlay, outline);
    }

    @Override
    public void submitMovingBlock(PoseStack pose, MovingBlockRenderState state, int outline) {
        order(0).submitMovingBlock(pose, state, outline);
    }
}
