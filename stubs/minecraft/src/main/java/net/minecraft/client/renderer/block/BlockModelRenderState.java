// Stand-in for Minecraft's net.minecraft.client.renderer.block.BlockModelRenderState: the parts of a block model resolved for a draw.
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.renderer.OrderedSubmitNodeCollector;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.rendertype.RenderTypes;

public class BlockModelRenderState {
    final List<BlockStateModelPart> parts = new ArrayList<>();

    public void submit(PoseStack pose, OrderedSubmitNodeCollector nodes, int light, int overlay, int outline) {
        if (!parts.isEmpty()) {
            nodes.submitBlockModel(pose, RenderTypes.solidMovingBlock(), parts, new int[0], light, overlay, outline);
        }
    }
}
