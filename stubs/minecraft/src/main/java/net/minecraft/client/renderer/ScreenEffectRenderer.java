// Stand-in for Minecraft's net.minecraft.client.renderer.ScreenEffectRenderer: finds the block in front of the eyes; draws nothing.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;

public class ScreenEffectRenderer {
    public void submit(Player player, PoseStack pose, SubmitNodeCollector nodes) {
        BlockState state = getViewBlockingState(player);
        if (state != null) submitBlockSprite(state, pose, nodes);
    }

    /** The full block the player's eyes are inside, or null. */
    public static BlockState getViewBlockingState(Player player) {
        BlockPos eye = BlockPos.containing(player.getEyePosition());
        BlockState state = player.level().getBlockState(eye);
        return !state.isAir() && state.isCollisionShapeFullBlock(player.level(), eye) ? state : null;
    }

    private static void submitBlockSprite(BlockState state, PoseStack pose, SubmitNodeCollector nodes) {
    }
}
