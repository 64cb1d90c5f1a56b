// Stand-in for Minecraft's net.minecraft.client.renderer.SubmitNodeCollection: the submits of one order, queued by kind.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.QuadInstance;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.model.Model;
import net.minecraft.client.renderer.block.MovingBlockRenderState;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.feature.CustomFeatureRenderer;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.feature.submit.BatchableSubmit;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemDisplayContext;

/**
 * Each submit becomes custom geometry queued by its material; unlike Minecraft, the outline colour
 * and crumbling overlay given to models and the foil given to items are ignored in this stub.
 */
public class SubmitNodeCollection implements OrderedSubmitNodeCollector {
    public final Queue solid = new Queue();
    public final Queue translucentCustomGeometry = new Queue();
    public final Queue outline = new Queue();
    public final Queue breakingOverlay = new Queue();

    private Queue queue(RenderType material) {
        return material.isOutline() ? outline : material.hasBlending() ? translucentCustomGeometry : solid;
    }

    @Override
    public <S> void submitModel(Model<? super S> model, S state, PoseStack pose, RenderType material, int light,
            int overlay, int tint, TextureAtlasSprite sprite, int outline, ModelFeatureRenderer.CrumblingOverlay crumbling) {
        model.setupAnim(state);
        submitCustomGeometry(pose, material, (local, out) -> {
            PoseStack replay = new PoseStack();
            replay.mulPose(local.pose());
            model.renderToBuffer(replay, sprite == null ? out : sprite.wrap(out), light, overlay, tint);
        });
    }

    @Override
    public void submitCustomGeometry(PoseStack pose, RenderType material, SubmitNodeCollector.CustomGeometryRenderer geometry) {
        queue(material).submit(new CustomFeatureRenderer.Submit(pose.last().copy(), material, geometry));
    }

    @Override
    public void submitItem(PoseStack pose, ItemDisplayContext context, int light, int overlay, int outline, int[] tints,
            List<BakedQuad> quads, ItemStackRenderState.FoilType foil) {
        for (BakedQuad quad : quads) {
            int layer = quad.materialInfo().tintIndex();
            submitQuads(pose, quad.materialInfo().itemRenderType(), List.of(quad),
                    layer >= 0 && layer < tints.length ? tints[layer] : -1, light, overlay);
        }
    }

    @Override
    public void submitBlockModel(PoseStack pose, RenderType material, List<BlockStateModelPart> parts, int[] tints,
            int light, int overlay, int outline) {
        List<BakedQuad> quads = new ArrayList<>();
        for (BlockStateModelPart part : parts) {
            for (Direction direction : Direction.values()) quads.addAll(part.getQuads(direction));
            quads.addAll(part.getQuads(null));
        }
        submitQuads(pose, material, quads, -1, light, overlay);
    }

    private void submitQuads(PoseStack pose, RenderType material, List<BakedQuad> quads, int color, int light, int overlay) {
        QuadInstance instance = new QuadInstance();
        instance.setColor(color);
        instance.setLightCoords(light);
        instance.setOverlayCoords(overlay);
        submitCustomGeometry(pose, material, (local, out) -> quads.forEach(quad -> out.putBakedQuad(local, quad, instance)));
    }

    /**
     * Records nothing in this stub, whereas Minecraft queues the moving block to be drawn.
     */
    @Override
    public void submitMovingBlock(PoseStack pose, MovingBlockRenderState state, int outline) {
    }

    /** Submits of one kind, in the order they came. */
    public static final class Queue {
        private final List<BatchableSubmit> submits = new ArrayList<>();

        public void submit(BatchableSubmit submit) {
            submits.add(submit);
        }
    }
}
