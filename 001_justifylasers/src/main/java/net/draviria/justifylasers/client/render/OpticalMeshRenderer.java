/*
 * Defers translucent item meshes so they are drawn late through a dedicated effect program.
 * queue() captures an item's translucent geometry under its current pose into a snapshot and
 * stores it with the view matrix and a squared distance in a static list that is also handed to
 * ViewEffects. renderLate() draws that list from farthest to nearest, each entry under its own
 * model-view, then empties it. Nothing is queued before initialize() has registered the program
 * and its callback has stored it.
 */
package net.draviria.justifylasers.client.render;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.draviria.justifylasers.client.compat.IrisCompatibility;
import net.draviria.justifylasers.platform.RenderVersion;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeStorage;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix4f;

final class OpticalMeshRenderer {
    private record Surface(ModelDrawSource.Snapshot geometry, Matrix4f view, float distance) {
    }

    /**
     * Holds at most 512 entries and is emptied whenever the program is loaded and after every
     * renderLate.
     */
    private static final List<Surface> QUEUED = new ArrayList<>();
    private static EffectProgram program;
    /**
     * True while queue() is capturing, so callers can tell a capture from a normal draw. queue()
     * restores the previous value afterwards, so a nested capture keeps the outer state.
     */
    private static boolean drawing;

    static {
        ViewEffects.register(QUEUED);
    }

    static void initialize() {
        EffectProgram.register("optical_mesh", DefaultVertexFormat.ENTITY, s -> {
            program = s;
            clear();
        });
    }

    static boolean drawing() {
        return drawing;
    }

    static boolean queued() {
        return !QUEUED.isEmpty();
    }

    static void clear() {
        QUEUED.clear();
    }

    static void queue(ItemStack stack, PoseStack matrices, int light, int overlay,
                      ItemMeshRig.Pose pose) {
        if (program == null || IrisCompatibility.isRenderingShadowPass() || QUEUED.size() >= 512) {
            return;
        }
        Matrix4f transform = EffectExtraction.pose(matrices.last().pose());
        // Squared length of the pose's translation (m30, m31, m32); it is used only for sort
        // order.
        float distance = transform.m30() * transform.m30()
                + transform.m31() * transform.m31()
                + transform.m32() * transform.m32();
        boolean previous = drawing;
        try {
            drawing = true;
            PoseStack local = new PoseStack();
            local.mulPose(transform);
            ModelDrawSource.Snapshot geometry = ModelDrawSource.capture(out ->
                    ResourceItemMeshes.render(stack, local, out, light, overlay, pose, -1,
                            ResourceItemMeshes.MaterialPass.TRANSLUCENT));
            QUEUED.add(new Surface(geometry, EffectExtraction.view(), distance));
        } finally {
            drawing = previous;
        }
    }

    static RenderType layer(Identifier texture) {
        return program.geometryMaterial(
                FilteredMeshLayer.of(RenderTypes.entityTranslucent(texture), texture), false, true);
    }

    static void renderLate() {
        // Sorted by descending distance so the farthest surfaces draw first and nearer translucent
        // ones blend over them.
        QUEUED.sort(Comparator.comparingDouble(Surface::distance).reversed());
        try {
            for (Surface surface : QUEUED) {
                RenderVersion.pushModelView(surface.view);
                try {
                    // A fresh SubmitNodeStorage per surface means each surface is flushed on its
                    // own while its view is pushed.
                    SubmitNodeStorage nodes = new SubmitNodeStorage();
                    surface.geometry.submit(new PoseStack(), nodes);
                    Minecraft.getInstance().gameRenderer.featureRenderDispatcher().renderAllFeatures(nodes);
                } finally {
                    RenderVersion.popModelView();
                }
            }
        } finally {
            // The queue is cleared even if a draw throws.
            clear();
        }
    }

    private OpticalMeshRenderer() {
    }
}
