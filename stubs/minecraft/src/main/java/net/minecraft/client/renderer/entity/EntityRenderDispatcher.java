// Stand-in for Minecraft's net.minecraft.client.renderer.entity.EntityRenderDispatcher: one renderer per entity type, made from the registered providers.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.Camera;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

public class EntityRenderDispatcher {
    private final Map<EntityType<?>, EntityRenderer<?, ?>> renderers = new HashMap<>();
    private Camera camera;
    private Entity crosshairPickEntity;

    public void prepare(Camera camera, Entity crosshairPickEntity) {
        this.camera = camera;
        this.crosshairPickEntity = crosshairPickEntity;
    }

    @SuppressWarnings("unchecked")
    public <T extends Entity> EntityRenderer<? super T, ?> getRenderer(T entity) {
        return (EntityRenderer<? super T, ?>) renderers.computeIfAbsent(entity.getType(), type -> {
            EntityRendererProvider<?> provider = EntityRenderers.provider(type);
            EntityRendererProvider.Context context = new EntityRendererProvider.Context();
            // Types with no provider get a renderer that submits nothing in this stub, whereas
            // Minecraft registers a renderer for each of its entity types.
            return provider != null ? provider.create(context) : new EntityRenderer<Entity, EntityRenderState>(context) {
                @Override
                public EntityRenderState createRenderState() {
                    return new EntityRenderState();
                }
            };
        });
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public EntityRenderState extractEntity(Entity entity, float partialTick) {
        EntityRenderer renderer = getRenderer(entity);
        EntityRenderState state = renderer.createRenderState();
        state.entityType = entity.getType();
        renderer.extractRenderState(entity, state, partialTick);
        return state;
    }

    /** Submits a state made by extractEntity, through its entity type's renderer, at (x, y, z) from the camera. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void submit(EntityRenderState state, CameraRenderState camera, double x, double y, double z, PoseStack pose,
            SubmitNodeCollector nodes) {
        EntityRenderer renderer = renderers.get(state.entityType);
        if (renderer == null) return;
        pose.pushPose();
        // Only the renderer's own submit runs here; Minecraft also applies the renderer's offset
        // and draws fire and shadow.
        pose.translate(x, y, z);
        renderer.submit(state, pose, nodes, camera);
        pose.popPose();
    }
}
