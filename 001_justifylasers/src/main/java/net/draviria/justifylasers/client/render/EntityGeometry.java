/*
 * Acts as a submit collector that, instead of queuing an entity's models, items, blocks and custom
 * geometry, writes their quads straight away into buffers chosen by RenderType from a
 * ModelDrawSource. render either hands the entity to an ExtractedEntityRenderer or extracts a
 * render state and submits it with this collector. order returns the same instance, so ordered
 * submissions go to the same output.
 */
package net.draviria.justifylasers.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.QuadInstance;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.Model;
import net.minecraft.client.renderer.OrderedSubmitNodeCollector;
import net.minecraft.client.renderer.SubmitNodeCollection;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.block.BlockQuadOutput;
import net.minecraft.client.renderer.block.ModelBlockRenderer;
import net.minecraft.client.renderer.block.MovingBlockRenderState;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.OptionsRenderState;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemDisplayContext;

final class EntityGeometry extends SubmitNodeCollection implements SubmitNodeCollector {
    private final ModelDrawSource output;

    EntityGeometry(ModelDrawSource output) { this.output = output; }

    public OrderedSubmitNodeCollector order(int order) { return this; }

    /**
     * Yaw and state extraction use the partial-tick delta, and the given light replaces the
     * extracted one.
     */
    static void render(Entity entity, float delta, PoseStack pose, ModelDrawSource output, int light) {
        Minecraft client = Minecraft.getInstance();
        EntityRenderer renderer = client.getEntityRenderDispatcher().getRenderer(entity);
        if (renderer instanceof ExtractedEntityRenderer imported) {
            imported.renderGeometry(entity, entity.getYRot(delta), delta, pose, output, light);
        } else {
            EntityRenderState state = renderer.createRenderState();
            renderer.extractRenderState(entity, state, delta);
            // Set after extraction, because extractRenderState would otherwise leave its own light
            // value.
            state.lightCoords = light;
            renderer.submit(state, pose, new EntityGeometry(output), client.gameRenderer.gameRenderState().levelRenderState.cameraRenderState);
        }
    }

    @Override
    public <S> void submitModel(Model<? super S> model, S state, PoseStack pose, RenderType material, int light,
                                int overlay, int tint, TextureAtlasSprite sprite, int outline,
                                ModelFeatureRenderer.CrumblingOverlay crumbling) {
        // A sprite wraps the consumer so that texture coordinates are remapped into the sprite's
        // atlas region.
        VertexConsumer buffer = output.getBuffer(material);
        if (sprite != null) {
            buffer = sprite.wrap(buffer);
        }
        // Poses the model's parts from the state before its vertices are emitted.
        model.setupAnim(state);
        model.renderToBuffer(pose, buffer, light, overlay, tint);
    }

    @Override
    public void submitCustomGeometry(PoseStack pose, RenderType material, SubmitNodeCollector.CustomGeometryRenderer geometry) {
        geometry.render(pose.last(), output.getBuffer(material));
    }

    /**
     * Each quad picks its buffer from its own item render type. A tint index inside the tints
     * array selects that colour and anything else gives -1; for example, index 1 with one tint
     * gives -1.
     */
    public void submitItem(PoseStack pose, ItemDisplayContext context, int light, int overlay, int outline,
                           int[] tints, List<BakedQuad> quads, ItemStackRenderState.FoilType foil) {
        QuadInstance instance = new QuadInstance();
        instance.setLightCoords(light);
        instance.setOverlayCoords(overlay);
        for (BakedQuad quad : quads) {
            int layer = quad.materialInfo().tintIndex();
            instance.setColor(layer >= 0 && layer < tints.length ? tints[layer] : -1);
            output.getBuffer(quad.materialInfo().itemRenderType()).putBakedQuad(pose.last(), quad, instance);
        }
    }

    public void submitBlockModel(PoseStack pose, RenderType material, List<BlockStateModelPart> parts,
                                 int[] tints, int light, int overlay, int outline) {
        // One instance is reused for every quad, and its colour is reset before each quad.
        QuadInstance instance = new QuadInstance();
        instance.setLightCoords(light);
        instance.setOverlayCoords(overlay);
        VertexConsumer buffer = output.getBuffer(material);
        for (BlockStateModelPart part : parts) {
            // One pass per direction plus a final pass with null for the unculled quads
            for (int face = 0; face <= Direction.values().length; face++) {
                Direction direction = face == Direction.values().length ? null : Direction.values()[face];
                for (BakedQuad quad : part.getQuads(direction)) {
                    int layer = quad.materialInfo().tintIndex();
                    instance.setColor(layer >= 0 && layer < tints.length ? tints[layer] : -1);
                    buffer.putBakedQuad(pose.last(), quad, instance);
                }
            }
        }
    }

    /**
     * Rebuilds a block renderer from the current ambient-occlusion option and the block colours
     * for each call.
     */
    public void submitMovingBlock(PoseStack pose, MovingBlockRenderState state, int outline) {
        Minecraft client = Minecraft.getInstance();
        OptionsRenderState options = client.gameRenderer.gameRenderState().optionsRenderState;
        ModelBlockRenderer renderer = new ModelBlockRenderer(options.ambientOcclusion, false, client.getBlockColors());
        BlockStateModel model = client.getModelManager().getBlockStateModelSet().get(state.blockState);
        boolean opaque = ModelBlockRenderer.forceOpaque(options.cutoutLeaves, state.blockState);
        BlockQuadOutput quads = (x, y, z, quad, instance) -> {
            // Blocks forced opaque by the cutout-leaves setting use the solid type for every quad;
            // otherwise the quad's layer chooses it.
            RenderType material = opaque ? RenderTypes.solidMovingBlock()
                    : switch (quad.materialInfo().layer()) {
                case SOLID -> RenderTypes.solidMovingBlock();
                case CUTOUT -> RenderTypes.cutoutMovingBlock();
                case TRANSLUCENT -> RenderTypes.translucentMovingBlock();
            };
            // Push and pop keep the caller's pose unchanged while each quad is offset by its
            // reported position.
            pose.pushPose();
            pose.translate(x, y, z);
            output.getBuffer(material).putBakedQuad(pose.last(), quad, instance);
            pose.popPose();
        };
        // Tessellates at origin 0,0,0 with a seed from the state's random seed position, so model
        // variants stay the same for the same position.
        renderer.tesselateBlock(quads, 0f, 0f, 0f, state, state.blockPos, state.blockState, model, state.blockState.getSeed(state.randomSeedPos));
    }
}
