/*
 * Defers translucent item-mesh surfaces so they are drawn late, farthest first, with a custom
 * effect program. queue captures each surface's geometry in eye-relative space, together with the
 * current view matrix and its squared distance. renderLate sorts the queue, draws each surface
 * under its stored model-view, and then empties the queue. The queue is registered with
 * ViewEffects when the class loads. Nothing is queued until initialize's callback has set the
 * program, and that callback also clears the queue.
 */
package net.draviria.justifylasers.loader.neoforge.client.render;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.draviria.justifylasers.loader.neoforge.client.compat.IrisCompatibility;
import net.draviria.justifylasers.loader.neoforge.platform.RenderVersion;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeStorage;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix4f;

final class OpticalMeshRenderer {
    private record Surface(ModelDrawSource.Snapshot geometry, Matrix4f view, float distance) {}

    private static final List<Surface> QUEUED = new ArrayList<>();
    private static EffectProgram program;
    /**
     * Set while geometry is being captured. It is restored to its earlier value rather than
     * cleared, so captures can nest.
     */
    private static boolean drawing;
    static {
        ViewEffects.register(QUEUED);
    }

    private OpticalMeshRenderer() {}

    static void initialize() {
        EffectProgram.register("optical_mesh", DefaultVertexFormat.ENTITY, s -> {
            program = s;
            clear();
        });
    }

    static boolean drawing() { return drawing; }
    static boolean queued() { return !QUEUED.isEmpty(); }

    static void clear() { QUEUED.clear(); }

    static void queue(ItemStack stack, PoseStack matrices, int light, int overlay, ItemMeshRig.Pose pose) {
        // Skips queuing during an Iris shadow pass, before the program exists, and once 512
        // surfaces are waiting.
        if (program == null || IrisCompatibility.isRenderingShadowPass() || QUEUED.size() >= 512)
            return;
        Matrix4f transform = EffectExtraction.pose(matrices.last().pose());
        // Squared length of the translation column; it is used only for ordering, so no square
        // root is needed.
        float distance = transform.m30() * transform.m30()
            + transform.m31() * transform.m31() + transform.m32() * transform.m32();
        boolean previous = drawing;
        try {
            drawing = true;
            PoseStack local = new PoseStack();
            local.mulPose(transform);
            // Only the translucent material pass is captured, drawn through a fresh stack that
            // carries the extracted transform.
            ModelDrawSource.Snapshot geometry = ModelDrawSource.capture(out -> ResourceItemMeshes.render(
                stack, local, out, light, overlay, pose, -1,
                ResourceItemMeshes.MaterialPass.TRANSLUCENT));
            QUEUED.add(new Surface(geometry, EffectExtraction.view(), distance));
        } finally { drawing = previous; }
    }

    static RenderType layer(Identifier texture) {
        return program.geometryMaterial(FilteredMeshLayer.of(
            RenderTypes.entityTranslucent(texture), texture), false, true);
    }

    static void renderLate() {
        // Reversed so the farthest surfaces draw first and nearer translucent layers blend over
        // them.
        QUEUED.sort(Comparator.comparingDouble(Surface::distance).reversed());
        // The queue is cleared even if a draw throws, so stale surfaces never carry over to the
        // next frame.
        try {
            for (Surface surface : QUEUED) {
                RenderVersion.pushModelView(surface.view);
                try {
                    SubmitNodeStorage nodes = new SubmitNodeStorage();
                    surface.geometry.submit(new PoseStack(), nodes);
                    Minecraft.getInstance().gameRenderer.featureRenderDispatcher().renderAllFeatures(nodes);
                } finally { RenderVersion.popModelView(); }
            }
        } finally { clear(); }
    }
}
