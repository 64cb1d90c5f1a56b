// Stand-in for Minecraft's net.minecraft.client.renderer.entity.LivingEntityRenderer: a model plus layers, posed from the living entity's state.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.ArmedEntityRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.LivingEntity;

public abstract class LivingEntityRenderer<T extends LivingEntity, S extends LivingEntityRenderState, M extends EntityModel<? super S>>
        extends EntityRenderer<T, S> implements RenderLayerParent<S, M> {
    protected M model;
    protected final List<RenderLayer<S, M>> layers = new ArrayList<>();
    protected final ItemModelResolver itemModelResolver;

    protected LivingEntityRenderer(EntityRendererProvider.Context context, M model, float shadowRadius) {
        super(context);
        this.itemModelResolver = context.getItemModelResolver();
        this.model = model;
        this.shadowRadius = shadowRadius;
    }

    @Override
    public M getModel() {
        return model;
    }

    protected abstract RenderType renderType(S state);

    public static int getOverlayCoords(LivingEntityRenderState state, float whiteOverlayProgress) {
        int u = (int) (whiteOverlayProgress * 15.0F);
        return u | (state.hasRedOverlay ? 3 : 10) << 16;
    }

    @Override
    public void extractRenderState(T entity, S state, float partialTick) {
        super.extractRenderState(entity, state, partialTick);
        state.bodyRot = entity.yBodyRot;
        state.yRot = entity.getYRot();
        state.xRot = entity.getViewXRot(partialTick);
        // Only a death sets the red overlay here, where Minecraft's renderer also sets it while
        // the entity is hurt.
        state.hasRedOverlay = entity.deathTime > 0;
        // A state that carries hand items (armed, as humanoids' are) gets them brought up to date.
        if (state instanceof ArmedEntityRenderState armed) {
            ArmedEntityRenderState.extractArmedEntityRenderState(entity, armed, itemModelResolver, partialTick);
        }
    }

    @Override
    public void submit(S state, PoseStack pose, SubmitNodeCollector nodes, CameraRenderState camera) {
        // The model is submitted at the pose as given, where Minecraft's renderer first turns it
        // by the body rotation, flips it with scale(-1, -1, 1) and lowers it by 1.501 blocks.
        pose.pushPose();
        nodes.submitModel(model, state, pose, renderType(state), state.lightCoords, getOverlayCoords(state, 0.0F), -1,
                null, 0, null);
        for (RenderLayer<S, M> layer : layers) {
            layer.submit(pose, nodes, state.lightCoords, state, state.yRot, state.xRot);
        }
        pose.popPose();
        super.submit(state, pose, nodes, camera);
    }
}
