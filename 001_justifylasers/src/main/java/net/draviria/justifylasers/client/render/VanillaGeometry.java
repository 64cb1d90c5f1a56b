/*
 * Routes vanilla rendering of text, item stacks, block models, block entities and line boxes into
 * a ModelDrawSource. When the output is a BufferSource, each call copies the current matrix and
 * adds a deferred job. That job later multiplies the stack it receives by the copied matrix and
 * submits. Any other output is drawn at once through an EntityGeometry wrapper. Block entities
 * whose renderer is an ExtractedBlockRenderer are sent straight to its renderGeometry.
 */
package net.draviria.justifylasers.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.font.TextRenderable;
import net.minecraft.client.renderer.block.BlockModelRenderState;
import net.minecraft.client.renderer.block.BlockModelResolver;
import net.minecraft.client.renderer.block.model.BlockDisplayContext;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.util.ARGB;
import net.minecraft.world.entity.ItemOwner;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.Shapes;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public final class VanillaGeometry {
    /**
     * A single display context is shared by every block model resolved in block().
     */
    private static final BlockDisplayContext DECORATION = BlockDisplayContext.create();

    public static void text(Component text, float x, float y, int color, boolean shadow, Matrix4f pose, ModelDrawSource output, Font.DisplayMode mode, int background, int light) {
        // Colours whose top six alpha bits are all zero become fully opaque. For example,
        // 0x00ff0000 becomes 0xffff0000, while 0x04ff0000 keeps its low alpha.
        if ((color & 0xfc000000) == 0) color |= 0xff000000;
        var prepared = Minecraft.getInstance().font.prepareText(text.getVisualOrderText(), x, y, color, shadow, false, background);
        prepared.visit(new Font.GlyphVisitor() {
            public void acceptRenderable(TextRenderable glyph) {
                // Each glyph picks its own render type for the display mode, so the buffer is
                // fetched per glyph.
                glyph.render(pose, output.getBuffer(glyph.renderType(mode)), light, false);
            }
        });
    }

    public static void text(String text, float x, float y, int color, boolean shadow, Matrix4f pose, ModelDrawSource output, Font.DisplayMode mode, int background, int light) {
        text(Component.literal(text), x, y, color, shadow, pose, output, mode, background, light);
    }

    public static void item(ItemStack item, ItemDisplayContext context, int light, int overlay, PoseStack pose, ModelDrawSource output, Level level, int seed) {
        item(item, context, light, overlay, pose, output, level, null, seed);
    }

    public static void item(ItemStack item, ItemDisplayContext context, int light, int overlay, PoseStack pose, ModelDrawSource output, Level level, ItemOwner owner, int seed) {
        var state = new ItemStackRenderState();
        Minecraft.getInstance().getItemModelResolver().updateForTopItem(state, item, context, level, owner, seed);
        if (output instanceof ModelDrawSource.BufferSource buffers) {
            // The matrix is copied because the caller's PoseStack will have changed by the time
            // the deferred job runs.
            var local = new Matrix4f(pose.last().pose());
            buffers.add((transform, collector) -> {
                transform.pushPose();
                // The pop in finally keeps the flushing stack balanced even if submit throws.
                try { transform.mulPose(local); state.submit(transform, collector, light, overlay, 0); }
                finally { transform.popPose(); }
            });
        } else state.submit(pose, new EntityGeometry(output), light, overlay, 0);
    }

    public static void block(BlockState block, PoseStack pose, ModelDrawSource output, int light, int overlay) {
        var state = new BlockModelRenderState();
        // Each call builds a new resolver from the current model manager.
        new BlockModelResolver(Minecraft.getInstance().getModelManager()).update(state, block, DECORATION);
        if (output instanceof ModelDrawSource.BufferSource buffers) {
            var local = new Matrix4f(pose.last().pose());
            buffers.add((transform, collector) -> {
                transform.pushPose();
                try { transform.mulPose(local); state.submit(transform, collector, light, overlay, 0); }
                finally { transform.popPose(); }
            });
        } else state.submit(pose, new EntityGeometry(output), light, overlay, 0);
    }

    public static void blockEntity(BlockEntity block, float delta, PoseStack pose, ModelDrawSource output, int light, int overlay) {
        var client = Minecraft.getInstance();
        BlockEntityRenderer renderer = client.getBlockEntityRenderDispatcher().getRenderer(block);
        // Block entities without a registered renderer draw nothing.
        if (renderer == null) return;
        if (renderer instanceof ExtractedBlockRenderer imported) {
            // The mod's own renderers draw geometry directly and skip vanilla render-state
            // extraction.
            imported.renderGeometry(block, delta, pose, output, light, overlay);
            return;
        }
        // The camera state is copied now, so a deferred submit sees the camera as it was at this
        // call.
        var camera = CameraStates.copy(client.gameRenderer.gameRenderState().levelRenderState.cameraRenderState);
        BlockEntityRenderState state = renderer.createRenderState();
        renderer.extractRenderState(block, state, delta, camera.pos, null);
        // The extracted light is replaced by the caller's light value.
        state.lightCoords = light;
        if (output instanceof ModelDrawSource.BufferSource buffers) {
            var local = new Matrix4f(pose.last().pose());
            buffers.add((transform, collector) -> {
                transform.pushPose();
                try { transform.mulPose(local); renderer.submit(state, transform, collector, camera); }
                finally { transform.popPose(); }
            });
        } else renderer.submit(state, pose, new EntityGeometry(output), camera);
    }

    public static void lineBox(PoseStack pose, VertexConsumer out, AABB bounds, float r, float g, float b, float a) {
        int color = ARGB.colorFromFloat(a, r, g, b);
        Shapes.create(bounds).forAllEdges((x1, y1, z1, x2, y2, z2) -> {
            // Each edge becomes two vertices sharing a unit normal along the edge direction, with
            // a line width of 2.
            var normal = new Vector3f((float)(x2 - x1), (float)(y2 - y1), (float)(z2 - z1)).normalize();
            out.addVertex(pose.last(), (float)x1, (float)y1, (float)z1).setColor(color).setNormal(pose.last(), normal).setLineWidth(2);
            out.addVertex(pose.last(), (float)x2, (float)y2, (float)z2).setColor(color).setNormal(pose.last(), normal).setLineWidth(2);
        });
    }

    private VanillaGeometry() {}
}
