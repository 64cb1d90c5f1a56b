// Stand-in for Minecraft's net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher: one renderer per block entity type, made from the registered providers.
package net.minecraft.client.renderer.blockentity;

import java.util.HashMap;
import java.util.Map;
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
}
