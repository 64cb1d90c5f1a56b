/*
 * Entity counterpart of ExtractedBlockRenderer: the subclass's renderGeometry runs while the
 * render state is being extracted, and its output is stored as a snapshot. extractRenderState lets
 * the base class fill position and light first. It then opens an EffectExtraction at the entity's
 * camera-relative position and records the geometry, passing the interpolated yaw. submit replays
 * the snapshot before handing the state to the base EntityRenderer submit.
 */
package net.draviria.justifylasers.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * An entity renderer whose geometry is captured during extraction and
 * submitted as recorded nodes.
 */
public abstract class ExtractedEntityRenderer<T extends Entity>
        extends EntityRenderer<T, ExtractedEntityRenderer.State> {

    public static final class State extends EntityRenderState {
        /**
         * EMPTY default keeps submit valid for a state that was never extracted.
         */
        public ModelDrawSource.Snapshot geometry = ModelDrawSource.Snapshot.EMPTY;
    }

    protected ExtractedEntityRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public final State createRenderState() {
        return new State();
    }

    @Override
    public final void extractRenderState(T entity, State state, float partialTick) {
        // Fills state.x/y/z and lightCoords, which the next lines read, so it must come first.
        super.extractRenderState(entity, state, partialTick);
        Vec3 camera = Minecraft.getInstance().gameRenderer.mainCamera().position();
        // The extraction is positioned at the entity's interpolated position minus the camera, and
        // is closed even when capture fails.
        try (EffectExtraction effect = new EffectExtraction(
                new Vec3(state.x, state.y, state.z).subtract(camera))) {
            // Yaw is interpolated with partialTick; geometry starts from a fresh PoseStack in
            // entity space.
            state.geometry = ModelDrawSource.capture(source -> renderGeometry(entity,
                    entity.getYRot(partialTick), partialTick, new PoseStack(), source, state.lightCoords));
        }
    }

    @Override
    public final void submit(State state, PoseStack poseStack,
            SubmitNodeCollector submitNodeCollector, CameraRenderState camera) {
        // Own recorded geometry is submitted before the base class's submit.
        state.geometry.submit(poseStack, submitNodeCollector);
        super.submit(state, poseStack, submitNodeCollector, camera);
    }

    protected abstract void renderGeometry(T entity, float yaw, float partialTick,
            PoseStack poseStack, ModelDrawSource source, int light);

    /**
     * Declared for subclasses; nothing in this class calls it.
     */
    public abstract Identifier getTexture(T entity);
}
