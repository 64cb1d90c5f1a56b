/*
 * Routes vanilla text, item, block and block-entity rendering into a ModelDrawSource. Item, block
 * and block-entity calls resolve a render state first. For a BufferSource they then queue a
 * callback that replays the caller's matrix, copied at call time, on top of the parent stack when
 * submitted. Other outputs receive geometry at once through an EntityGeometry adapter. Block
 * entities whose renderer is an ExtractedBlockRenderer skip state extraction and draw directly.
 * lineBox writes a coloured two-vertex line for each edge of a box.
 */
package net.draviria.justifylasers.loader.neoforge.client.render;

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
import net.minecraft.client.renderer.state.level.CameraRenderState;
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

/**
 * Draws vanilla text, items, blocks and block entities into a {@link ModelDrawSource}.
 *
 * <p>For buffered sources the caller's current matrix is copied and replayed when the geometry is submitted; other
 * sources receive the geometry directly through an {@link EntityGeometry} collector.</p>
 */
public final class VanillaGeometry {
    /**
     * A single display context shared by every block() call.
     */
    private static final BlockDisplayContext DECORATION = BlockDisplayContext.create();

    @SuppressWarnings("deprecation")
    public static void text(
        Component text, float x, float y, int color, boolean shadow, Matrix4f pose, ModelDrawSource output,
        Font.DisplayMode mode, int background, int light
    ) {
        // When the top six bits (the upper alpha bits) are all zero, full alpha is forced:
        // 0x00FF0000 becomes 0xFFFF0000, and so does an alpha of 3, while 0x04FFFFFF is kept as
        // given.
        int textColor = (color & 0xFC000000) == 0 ? color | 0xFF000000 : color;
        Font.PreparedText prepared = Minecraft.getInstance().font.prepareText(
            text.getVisualOrderText(), x, y, textColor, shadow, false, background);
        // Each glyph or effect goes to the output buffer for its own render type under the given
        // display mode, using the supplied pose and light.
        prepared.visit(new Font.GlyphVisitor() {
            public void acceptRenderable(TextRenderable renderable) {
                renderable.render(pose, output.getBuffer(renderable.renderType(mode)), light, false);
            }
        });
    }

    public static void text(
        String text, float x, float y, int color, boolean shadow, Matrix4f pose, ModelDrawSource output,
        Font.DisplayMode mode, int background, int light
    ) {
        text(Component.literal(text), x, y, color, shadow, pose, output, mode, background, light);
    }

    /** Renders an item without an owner. */
    public static void item(
        ItemStack stack, ItemDisplayContext context, int light, int overlay, PoseStack matrices, ModelDrawSource output,
        Level level, int seed
    ) {
        item(stack, context, light, overlay, matrices, output, level, null, seed);
    }

    @SuppressWarnings("deprecation")
    public static void item(
        ItemStack stack, ItemDisplayContext context, int light, int overlay, PoseStack matrices, ModelDrawSource output,
        Level level, ItemOwner owner, int seed
    ) {
        // A fresh render state per call, resolved for the top-level item with the given context,
        // level, owner and seed.
        ItemStackRenderState state = new ItemStackRenderState();
        Minecraft.getInstance().getItemModelResolver().updateForTopItem(
            state, stack, context, level, owner, seed);
        if (output instanceof ModelDrawSource.BufferSource buffers) {
            // The matrix is copied because the caller keeps changing its PoseStack before the
            // queued callback runs.
            Matrix4f local = new Matrix4f(matrices.last().pose());
            buffers.add((parent, collector) -> {
                parent.pushPose();
                try {
                    parent.mulPose(local);
                    state.submit(parent, collector, light, overlay, 0);
                } finally {
                    parent.popPose();
                }
            });
        } else {
            state.submit(matrices, new EntityGeometry(output), light, overlay, 0);
        }
    }

    public static void block(BlockState block, PoseStack matrices, ModelDrawSource output, int light, int overlay) {
        BlockModelRenderState state = new BlockModelRenderState();
        // The block model is resolved through a new resolver over the current model manager on
        // every call.
        new BlockModelResolver(Minecraft.getInstance().getModelManager()).update(state, block, DECORATION);
        if (output instanceof ModelDrawSource.BufferSource buffers) {
            Matrix4f local = new Matrix4f(matrices.last().pose());
            buffers.add((parent, collector) -> {
                parent.pushPose();
                try {
                    parent.mulPose(local);
                    state.submit(parent, collector, light, overlay, 0);
                } finally {
                    parent.popPose();
                }
            });
        } else {
            state.submit(matrices, new EntityGeometry(output), light, overlay, 0);
        }
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    public static void blockEntity(
        BlockEntity block, float partial, PoseStack matrices, ModelDrawSource output, int light, int overlay
    ) {
        Minecraft game = Minecraft.getInstance();
        BlockEntityRenderer renderer = game.getBlockEntityRenderDispatcher().getRenderer(block);
        // Nothing is drawn when the dispatcher has no renderer for this block entity.
        if (renderer == null) return;
        // Our own renderers draw their geometry directly, without extracting a render state or copying the camera.
        if (renderer instanceof ExtractedBlockRenderer imported) {
            imported.renderGeometry(block, partial, matrices, output, light, overlay);
            return;
        }
        // The camera state is copied so the queued callback submits with the camera as it was at
        // call time.
        CameraRenderState camera = CameraStates.copy(game.gameRenderer.gameRenderState().levelRenderState.cameraRenderState);
        BlockEntityRenderState state = renderer.createRenderState();
        renderer.extractRenderState(block, state, partial, camera.pos, null);
        // The given light replaces whatever lighting extraction produced.
        state.lightCoords = light;
        if (output instanceof ModelDrawSource.BufferSource buffers) {
            Matrix4f local = new Matrix4f(matrices.last().pose());
            buffers.add((parent, collector) -> {
                parent.pushPose();
                try {
                    parent.mulPose(local);
                    renderer.submit(state, parent, collector, camera);
                } finally {
                    parent.popPose();
                }
            });
        } else {
            renderer.submit(state, matrices, new EntityGeometry(output), camera);
        }
    }

    public static void lineBox(
        PoseStack matrices, VertexConsumer output, AABB bounds, float red, float green, float blue, float alpha
    ) {
        // ARGB.colorFromFloat takes alpha first, unlike this method's red, green, blue, alpha
        // parameter order.
        int color = ARGB.colorFromFloat(alpha, red, green, blue);
        Shapes.create(bounds).forAllEdges((x0, y0, z0, x1, y1, z1) -> {
            // Each edge gets its own direction as the normal, the form line rendering expects.
            Vector3f normal = new Vector3f((float) (x1 - x0), (float) (y1 - y0), (float) (z1 - z0)).normalize();
            // Two vertices per edge, both 2 pixels wide and sharing colour and normal.
            output.addVertex(matrices.last(), (float) x0, (float) y0, (float) z0)
                .setColor(color).setNormal(matrices.last(), normal).setLineWidth(2f);
            output.addVertex(matrices.last(), (float) x1, (float) y1, (float) z1)
                .setColor(color).setNormal(matrices.last(), normal).setLineWidth(2f);
        });
    }

    private VanillaGeometry() {
    }
}
