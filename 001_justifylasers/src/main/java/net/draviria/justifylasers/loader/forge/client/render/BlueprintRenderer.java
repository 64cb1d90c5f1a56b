/*
 * Draws a blueprint or schematic item as a thin card with cut corners and, when the stack resolves
 * to a drawable output, lays an icon quad of that output over the card's face. render centres the
 * pose, draws the shared card mesh that card() builds once, and picks the output from stored print
 * data or else from AssemblyBlueprintItem.output. It then asks SchematicIcons for a texture. The
 * pushPose at the start and the popPose at the end must stay paired so the caller's matrices come
 * back unchanged.
 */
package net.draviria.justifylasers.loader.forge.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Arrays;

import net.draviria.justifylasers.loader.forge.item.AssemblyBlueprintItem;
import net.draviria.justifylasers.loader.forge.item.ModelSchematicItem;
import net.draviria.justifylasers.loader.forge.platform.RenderVersion;
import net.draviria.justifylasers.loader.forge.printing.PrintData;
import net.draviria.justifylasers.loader.forge.printing.PrintDesign;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

public final class BlueprintRenderer {
    private static final OpticalComponentMesh CARD = card();

    public static void render(ItemStack stack, PoseStack matrices, MultiBufferSource consumers, int light, int overlay) {
        matrices.pushPose();
        // The card is built around the origin, so moving to the item's centre places it in the
        // middle of the unit item space.
        matrices.translate(.5, .5, .5);
        CARD.render(matrices, consumers, light, 0xffffff, false, false);
        if (stack.getItem() instanceof AssemblyBlueprintItem || stack.getItem() instanceof ModelSchematicItem) {
            Minecraft client = Minecraft.getInstance();
            // Print data takes priority: a design from PrintData.read is shown as its printed
            // stack, and only without one is the output looked up with the client level.
            PrintDesign design = PrintData.read(stack); ItemStack output = design == null ? AssemblyBlueprintItem.output(stack, client.level) : PrintData.printed(design);
            // An empty result, or one that is itself a blueprint, gets no icon and leaves the card
            // blank.
            if (!output.isEmpty() && !(output.getItem() instanceof AssemblyBlueprintItem)) {
                ResourceLocation texture = SchematicIcons.request(output);
                if (texture != null) {
                    VertexConsumer vertices = consumers.getBuffer(RenderType.entityCutoutNoCull(texture));
                    // The corners go out in the order left-bottom, left-top, right-top,
                    // right-bottom. u runs 1 on the left to 0 on the right, and v runs 1 at the
                    // bottom to 0 at the top. The quad sits at z -.0105 with its normal along -Z.
                    for (int i = 0; i < 4; i++) {
                        boolean right = i >= 2, top = i == 1 || i == 2;
                        RenderVersion.endVertex(RenderVersion.normal(vertices.addVertex(matrices.last().pose(), right ? .34f : -.34f, top ? .34f : -.34f, -.0105f).setColor(255, 255, 255, 255).setUv(right ? 0f : 1f, top ? 0f : 1f).setOverlay(overlay).setLight(light),
                                matrices.last().normal(), 0f, 0f, -1f));
                    }
                }
            }
        }
        matrices.popPose();
    }

    static OpticalComponentMesh card() {
        OpticalComponentMesh.Builder card = new OpticalComponentMesh.Builder("assembly_blueprint");
        Vec3 min = new Vec3(-7, -7, 0), max = new Vec3(7, 7, 0);
        // Three prisms make a 14 by 14 outline with chamfered corners: a full-width band from y -6
        // to 6, plus top and bottom trapezoids whose corners are cut back by one unit. Each is
        // extruded from -.12 to .12 in depth.
        for (double[][] points : new double[][][] {{{-7, -6}, {-7, 6}, {7, 6}, {7, -6}}, {{-7, 6}, {-6, 7}, {6, 7}, {7, 6}},
                {{-7, -6}, {7, -6}, {6, -7}, {-6, -7}}}) card.prism("front", "back", false,
                Arrays.stream(points).map(p -> new Vec3(p[0], p[1], 0)).toArray(Vec3[]::new), min, max, -.12, .12);
        return card.build();
    }
    private BlueprintRenderer() {}
}
