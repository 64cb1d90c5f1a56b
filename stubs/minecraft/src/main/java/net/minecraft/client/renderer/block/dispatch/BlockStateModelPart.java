// Stand-in for Minecraft's net.minecraft.client.renderer.block.dispatch.BlockStateModelPart: only the members the program calls.
package net.minecraft.client.renderer.block.dispatch;

import java.util.List;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.Direction;

public interface BlockStateModelPart {
    /** The quads culled by the given face, or with null the quads never culled. */
    List<BakedQuad> getQuads(Direction direction);
}
