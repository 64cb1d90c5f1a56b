// Stand-in for Minecraft's net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher: one renderer per block entity type, made from the registered providers.
package net.minecraft.client.renderer.blockentity;

import java.util.HashMap;
import java.util.Map;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.phys.Vec3;

public class BlockEntityRenderDispatcher {
    private final Map<BlockEntityType<?>, BlockEntityRenderer<?, ?>> renderers = new HashMap<>();
    private Vec3 cameraPos = Vec3.ZERO;

    public void prepare(Vec3 cameraPos) {
        this.cameraPos = cameraPos;
    }

    /** The renderer for the block entity's type, or null when none is registered. */
    @SuppressWarnings("unchecked")
    public <E extends BlockEntity> BlockEntityRenderer<E, ?> getRenderer(E blockEntity) {
        return (BlockEntityRenderer<E, ?>) renderers.computeIfAbsent(blockEntity.getType(), type -> {
            BlockEntityRendererProvider<?, ?> provider = BlockEntityRenderers.provider(type);
            return provider == null ? null : provider.create(new BlockEntityRendererProvider.Context());
        });
    }

    /**
     * The block entity's render state, extracted by its type's renderer; null when its type has none or the camera
     * (as last prepared) is farther from the block's centre than the renderer's view distance.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public BlockEntityRenderState tryExtractRenderState(BlockEntity blockEntity, float partialTick,
            ModelFeatureRenderer.CrumblingOverlay breakProgress) {
        BlockEntityRenderer renderer = getRenderer(blockEntity);
        if (renderer == null) return null;
        double reach = renderer.getViewDistance();
        if (Vec3.atCenterOf(blockEntity.getBlockPos()).distanceToSqr(cameraPos) >= reach * reach) return null;
        BlockEntityRenderState state = renderer.createRenderState();
        state.blockEntityType = blockEntity.getType();
        renderer.extractRenderState(blockEntity, state, partialTick, cameraPos, breakProgress);
        return state;
    }

    /** Submits a state made by tryExtractRenderState, through its type's renderer, at its block relative to the camera. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void submit(BlockEntityRenderState state, PoseStack pose, SubmitNodeCollector nodes, CameraRenderState camera) {
        BlockEntityRenderer renderer = renderers.get(state.blockEntityType);
        if (renderer == null) return;
        pose.pushPose();
        pose.translate(state.blockPos.getX() - camera.pos.x, state.blockPos.getY() - camera.pos.y,
            state.blockPos.getZ() - camera.pos.z);
        renderer.submit(state, pose, nodes, camera);
        pose.popPose();
    }
}
