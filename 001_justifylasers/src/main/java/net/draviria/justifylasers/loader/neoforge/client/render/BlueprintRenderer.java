/*
 * Draws a blueprint or schematic item as a flat card with chamfered corners and, when the stack
 * resolves to a printable output, lays a square icon of that output over the card face. render
 * pushes the pose, centres it, draws the shared CARD mesh built by card(), then takes the output
 * from stored print data or, when there is none, from the blueprint's own output lookup. The pose
 * is popped at the end, so callers get their matrix stack back unchanged.
 */
package net.draviria.justifylasers.loader.neoforge.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Arrays;

import net.draviria.justifylasers.loader.neoforge.item.AssemblyBlueprintItem;
import net.draviria.justifylasers.loader.neoforge.item.ModelSchematicItem;
import net.draviria.justifylasers.loader.neoforge.platform.RenderVersion;
import net.draviria.justifylasers.loader.neoforge.printing.PrintData;
import net.draviria.justifylasers.loader.neoforge.printing.PrintDesign;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/** Renders assembly blueprint cards with the icon of the item they produce. */
public final class BlueprintRenderer {
    /**
     * Built once when the class loads and reused by every render call.
     */
    private static final OpticalComponentMesh CARD = card();

    public static void render(ItemStack stack, PoseStack matrices, ModelDrawSource consumers, int light, int overlay) {
        matrices.pushPose();
        matrices.translate(0.5,0.5,0.5);
        CARD.render(matrices, consumers, light, 0xffffff, false, false);
        // Any other item still gets the bare card; only these two item types can show an icon.
        if (stack.getItem() instanceof AssemblyBlueprintItem || stack.getItem() instanceof ModelSchematicItem) {
            var level = Minecraft.getInstance().level;
            PrintDesign design = PrintData.read(stack);
            ItemStack result = design == null ? AssemblyBlueprintItem.output(stack, level) : PrintData.printed(design);
            // An empty result or one that is itself a blueprint shows no icon, so a blueprint
            // never draws a nested blueprint.
            if (!result.isEmpty() && !(result.getItem() instanceof AssemblyBlueprintItem)) {
                Identifier icon = SchematicIcons.request(result);
                // When no icon is available, only the card is drawn.
                if (icon != null) {
                    VertexConsumer vertices = consumers.getBuffer(RenderTypes.entityCutout(icon));
                    for (int vertex=0; vertex<4; vertex++) {
                        // The quad's corners go in the order bottom-left, top-left, top-right,
                        // bottom-right, so vertex 0 is (-0.34,-0.34) and vertex 2 is (0.34,0.34).
                        // U is mirrored so the right edge samples u=0, and the normal points
                        // toward -Z.
                        boolean right = vertex >= 2, top = vertex == 1 || vertex == 2;
                        RenderVersion.endVertex(RenderVersion.normal(vertices.addVertex(matrices.last().pose(),
                                        right ? 0.34F : -0.34F, top ? 0.34F : -0.34F, -0.0105F)
                                .setColor(255,255,255,255).setUv(right ? 0.0F : 1.0F, top ? 0.0F : 1.0F)
                                .setOverlay(overlay).setLight(light), matrices.last().normal(), 0.0F, 0.0F, -1.0F));
                    }
                }
            }
        }
        matrices.popPose();
    }

    static OpticalComponentMesh card() {
        OpticalComponentMesh.Builder card = new OpticalComponentMesh.Builder("assembly_blueprint");
        Vec3 min = new Vec3(-7,-7,0), max = new Vec3(7,7,0);
        // A 14-by-12 middle rectangle plus two trapezoids that trim one unit off each corner form
        // a 14-by-14 outline. Each piece is extruded from -0.12 to 0.12.
        for (double[][] p : new double[][][] {
                { {-7,-6},{-7,6},{7,6},{7,-6} },
                { {-7,6},{-6,7},{6,7},{7,6} },
                { {-7,-6},{7,-6},{6,-7},{-6,-7} }})
            card.prism("front","back",false,Arrays.stream(p).map(v -> new Vec3(v[0],v[1],0)).toArray(Vec3[]::new),
                    min,max,-0.12,0.12);
        return card.build();
    }
    private BlueprintRenderer() {}
}
