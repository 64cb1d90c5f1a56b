/*
 * Draws a fizzler or lethal field as one stretched mesh for a whole group of block entities. Only
 * the group's first member draws. It builds a rotation from its across and facing directions and
 * asks ResourceItemMeshes for a mesh sized to the group's member count. Recording and replay
 * happen in ExtractedBlockRenderer.
 */
package net.draviria.justifylasers.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;

import net.draviria.justifylasers.block.entity.FizzlerBlockEntity;
import net.draviria.justifylasers.registry.ModPortals;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

public final class FizzlerBlockRenderer extends ExtractedBlockRenderer<FizzlerBlockEntity> {

    public FizzlerBlockRenderer(BlockEntityRendererProvider.Context context) {}

    @Override
    public void renderGeometry(FizzlerBlockEntity self, float partialTick, PoseStack poseStack,
            ModelDrawSource consumers, int light, int overlay) {
        List<FizzlerBlockEntity> group = self.group();
        // Only the first member of a group draws the whole field.
        if (group.isEmpty() || group.get(0) != self) {
            return;
        }

        Vec3 modelX = Vec3.atLowerCornerOf(self.across().getUnitVec3i());
        Vec3 modelY = Vec3.atLowerCornerOf(self.facing().getUnitVec3i());
        // Right-handed third axis. For example, across EAST (1,0,0) and facing UP (0,1,0) give
        // modelZ (0,0,1).
        Vec3 modelZ = modelX.cross(modelY);

        poseStack.pushPose();
        try {
            poseStack.translate(0.5, 0.5, 0.5);
            // JOML fills this constructor column by column, so the model's X, Y and Z map onto
            // modelX, modelY and modelZ. The translates around it make the rotation turn about the
            // block centre.
            poseStack.mulPose(new Matrix4f(
                    (float) modelX.x, (float) modelX.y, (float) modelX.z, 0,
                    (float) modelY.x, (float) modelY.y, (float) modelY.z, 0,
                    (float) modelZ.x, (float) modelZ.y, (float) modelZ.z, 0,
                    0, 0, 0, 1));
            poseStack.translate(-0.5, -0.5, -0.5);

            // The item depends on lethal(), and the group size tells renderSized how far to extend
            // the mesh.
            ResourceItemMeshes.renderSized(new ItemStack(self.lethal()
                            ? ModPortals.LETHAL_FIELD
                            : ModPortals.FIZZLER),
                    group.size(), poseStack, consumers, light, overlay);
        } finally {
            poseStack.popPose();
        }
    }

    /**
     * Keeps the field drawn when the first block is off-screen but other parts of the group are
     * visible.
     */
    public boolean shouldRenderOffScreen() {
        return true;
    }

    /**
     * Uses the block entity's field bounds instead of a single block.
     */
    public AABB getRenderBoundingBox(FizzlerBlockEntity field) {
        return field.renderBounds();
    }
}
