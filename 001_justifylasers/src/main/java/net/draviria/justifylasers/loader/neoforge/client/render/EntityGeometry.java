/*
 * Draws an entity's geometry straight into a ModelDrawSource instead of queuing it for later
 * drawing. render sends entities whose renderer is an ExtractedEntityRenderer directly to
 * renderGeometry. For any other renderer it builds and extracts a fresh render state, overrides
 * its light, and calls submit with a new EntityGeometry as the collector. Each submitted model,
 * custom geometry, item quad list, block model or moving block is then written at once into the
 * buffer that the output returns for its render type. Submission order is not kept.
 */
package net.draviria.justifylasers.loader.neoforge.client.render;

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

/**
 * Acts as both collector and ordered collector for one output. Submission methods not overridden
 * here keep SubmitNodeCollection's behaviour.
 */
final class EntityGeometry extends SubmitNodeCollection implements SubmitNodeCollector {
    /**
     * Destination for every submission this collector receives; one collector is created per
     * render call.
     */
    private final ModelDrawSource output;

    EntityGeometry(ModelDrawSource output) {
        this.output = output;
    }

    /**
     * The order argument is ignored. Returning this means chained calls such as
     * order(n).submitModel(...) write into the same output.
     */
    public OrderedSubmitNodeCollector order(int order) {
        return this;
    }

    static void render(Entity entity, float delta, PoseStack pose, ModelDrawSource output, int light) {
        Minecraft client = Minecraft.getInstance();
        EntityRenderer renderer = client.getEntityRenderDispatcher().getRenderer(entity);
        // This path skips state extraction entirely and passes the entity's yaw interpolated for
        // this delta.
        if (renderer instanceof ExtractedEntityRenderer<?> imported) {
            ((ExtractedEntityRenderer<Entity>) imported).renderGeometry(
                entity,
                entity.getYRot(delta),
                delta,
                pose,
                output,
                light
            );
            return;
        }
        EntityRenderState state = renderer.createRenderState();
        renderer.extractRenderState(entity, state, delta);
        // Set after extraction so the caller's light replaces whatever light extraction computed.
        state.lightCoords = light;
        // Because this collector is passed in, everything the renderer submits comes back through
        // the methods below and ends up in output.
        renderer.submit(
            state,
            pose,
            new EntityGeometry(output),
            client.gameRenderer.gameRenderState().levelRenderState.cameraRenderState
        );
    }

    @Override
    public <S> void submitModel(
        Model<? super S> model,
        S state,
        PoseStack pose,
        RenderType material,
        int light,
        int overlay,
        int tint,
        TextureAtlasSprite sprite,
        int outline,
        ModelFeatureRenderer.CrumblingOverlay crumbling
    ) {
        VertexConsumer buffer = output.getBuffer(material);
        // Wrapping remaps the model's texture coordinates into the sprite's region of its atlas.
        if (sprite != null) {
            buffer = sprite.wrap(buffer);
        }
        // Posing must happen before rendering, or the parts would be drawn in whatever pose the
        // model last had. The outline and crumbling arguments are not used in this method.
        model.setupAnim(state);
        model.renderToBuffer(pose, buffer, light, overlay, tint);
    }

    @Override
    public void submitCustomGeometry(PoseStack pose, RenderType material, CustomGeometryRenderer geometry) {
        // The geometry receives only the current top pose entry, together with the buffer for its
        // render type.
        geometry.render(pose.last(), output.getBuffer(material));
    }

    public void submitItem(
        PoseStack pose,
        ItemDisplayContext context,
        int light,
        int overlay,
        int outline,
        int[] tints,
        List<BakedQuad> quads,
        ItemStackRenderState.FoilType foil
    ) {
        // One instance is shared by all quads; only its colour changes per quad.
        QuadInstance instance = new QuadInstance();
        instance.setLightCoords(light);
        instance.setOverlayCoords(overlay);
        for (BakedQuad quad : quads) {
            int layer = quad.materialInfo().tintIndex();
            // A tint index outside the tints array falls back to opaque white. Example: tintIndex
            // -1, or tintIndex 2 with two tints, gives 0xFFFFFFFF.
            instance.setColor(layer >= 0 && layer < tints.length ? tints[layer] : 0xFFFFFFFF);
            // The buffer is looked up per quad because each quad carries its own item render type.
            output.getBuffer(quad.materialInfo().itemRenderType())
                .putBakedQuad(pose.last(), quad, instance);
        }
    }

    public void submitBlockModel(
        PoseStack pose,
        RenderType material,
        List<BlockStateModelPart> parts,
        int[] tints,
        int light,
        int overlay,
        int outline
    ) {
        QuadInstance instance = new QuadInstance();
        instance.setLightCoords(light);
        instance.setOverlayCoords(overlay);
        // Every part uses the same material, so one buffer is fetched before the loop.
        VertexConsumer buffer = output.getBuffer(material);
        for (BlockStateModelPart part : parts) {
            // One pass per direction, plus a final pass with null for the unculled quads
            for (int face = 0; face <= Direction.values().length; face++) {
                // With the six directions, face runs from 0 to 6; face 6 maps to null.
                Direction direction = face == Direction.values().length ? null : Direction.values()[face];
                for (BakedQuad quad : part.getQuads(direction)) {
                    int layer = quad.materialInfo().tintIndex();
                    instance.setColor(layer >= 0 && layer < tints.length ? tints[layer] : 0xFFFFFFFF);
                    buffer.putBakedQuad(pose.last(), quad, instance);
                }
            }
        }
    }

    public void submitMovingBlock(PoseStack pose, MovingBlockRenderState state, int outline) {
        Minecraft client = Minecraft.getInstance();
        OptionsRenderState options = client.gameRenderer.gameRenderState().optionsRenderState;
        // A new block renderer is built on every call, taking its ambient occlusion setting from
        // the current options.
        ModelBlockRenderer renderer = new ModelBlockRenderer(
            options.ambientOcclusion,
            false,
            client.getBlockColors()
        );
        BlockStateModel model = client.getModelManager().getBlockStateModelSet().get(state.blockState);
        // When true, every quad is drawn as solid, whatever layer it declares.
        boolean opaque = ModelBlockRenderer.forceOpaque(options.cutoutLeaves, state.blockState);
        BlockQuadOutput quads = (x, y, z, quad, instance) -> {
            RenderType material = opaque ? RenderTypes.solidMovingBlock() : switch (quad.materialInfo().layer()) {
                case SOLID -> RenderTypes.solidMovingBlock();
                case CUTOUT -> RenderTypes.cutoutMovingBlock();
                case TRANSLUCENT -> RenderTypes.translucentMovingBlock();
            };
            // Each quad arrives with its own offset, which is applied only for that quad and then
            // popped so the caller's pose is left unchanged.
            pose.pushPose();
            pose.translate(x, y, z);
            output.getBuffer(material).putBakedQuad(pose.last(), quad, instance);
            pose.popPose();
        };
        // The origin is 0,0,0, so quad offsets are relative to the incoming pose. The seed comes
        // from randomSeedPos so that randomised model variants are chosen consistently.
        renderer.tesselateBlock(
            quads,
            0.0F,
            0.0F,
            0.0F,
            state,
            state.blockPos,
            state.blockState,
            model,
            state.blockState.getSeed(state.randomSeedPos)
        );
    }

}
