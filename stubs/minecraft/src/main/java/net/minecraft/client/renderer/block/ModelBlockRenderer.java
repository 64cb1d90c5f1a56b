// Stand-in for Minecraft's net.minecraft.client.renderer.block.ModelBlockRenderer: hands a block model's quads to an output.
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.QuadInstance;
import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;

public class ModelBlockRenderer {
    public ModelBlockRenderer(boolean ambientOcclusion, boolean cull, BlockColors colors) {
    }

    /** Whether a block draws opaque whatever its quads declare; the stand-in draws none so. */
    public static boolean forceOpaque(boolean cutoutLeaves, BlockState state) {
        return false;
    }

    public void tesselateBlock(BlockQuadOutput output, float x, float y, float z, MovingBlockRenderState level,
            BlockPos pos, BlockState state, BlockStateModel model, long seed) {
        // Every quad gets full light and no face is culled, whereas Minecraft lights quads from
        // the level and skips hidden faces.
        QuadInstance instance = new QuadInstance();
        instance.setLightCoords(0xF000F0);
        for (BlockStateModelPart part : model.collectParts(seed)) {
            for (Direction direction : Direction.values()) {
                for (BakedQuad quad : part.getQuads(direction)) output.put(x, y, z, quad, instance);
            }
            for (BakedQuad quad : part.getQuads(null)) output.put(x, y, z, quad, instance);
        }
    }
}
