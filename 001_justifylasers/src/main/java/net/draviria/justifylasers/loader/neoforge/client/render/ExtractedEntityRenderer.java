/*
 * Base class for entity renderers that capture their geometry during extraction and replay it at
 * submit time. extractRenderState runs the standard extraction, then opens an EffectExtraction
 * scope using the interpolated entity position relative to the main camera, and captures
 * renderGeometry with the entity's interpolated yaw. submit replays the snapshot and then runs
 * EntityRenderer's own submit. EntityGeometry.render also calls renderGeometry directly for these
 * renderers, bypassing the snapshot.
 */
package net.draviria.justifylasers.loader.neoforge.client.render;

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

public abstract class ExtractedEntityRenderer<T extends Entity> extends EntityRenderer<T, ExtractedEntityRenderer.State> {
    public static final class State extends EntityRenderState {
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
    public final void extractRenderState(T entity, State state, float delta) {
        // Fills state.x, y, z and lightCoords, all of which are read just below.
        super.extractRenderState(entity, state, delta);
        Vec3 camera = Minecraft.getInstance().gameRenderer.mainCamera().position();
        try (EffectExtraction scope = new EffectExtraction(new Vec3(state.x, state.y, state.z).subtract(camera))) {
            state.geometry = ModelDrawSource.capture(out ->
                renderGeometry(entity, entity.getYRot(delta), delta, new PoseStack(), out, state.lightCoords)
            );
        }
    }

    @Override
    public final void submit(State state, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera) {
        // The captured geometry is submitted first; EntityRenderer's own submissions follow it.
        state.geometry.submit(pose, collector);
        super.submit(state, pose, collector, camera);
    }

    /**
     * Called both during capture and directly from EntityGeometry.render, so implementations must
     * draw into whatever output and pose they are given.
     */
    protected abstract void renderGeometry(T entity, float yaw, float delta, PoseStack pose, ModelDrawSource output, int light);

    public abstract Identifier getTexture(T entity);
}
