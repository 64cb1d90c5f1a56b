/*
 * Renders a blueprint or schematic item as a card mesh, built once and reused. For blueprint and
 * schematic items it also draws an icon of what the item produces on the card's front. A stored
 * print design takes precedence; otherwise the output comes from the blueprint using the client
 * level. Icons come from SchematicIcons, and when none is returned the card is drawn bare.
 */
package net.draviria.justifylasers.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Arrays;

import net.draviria.justifylasers.item.AssemblyBlueprintItem;
import net.draviria.justifylasers.item.ModelSchematicItem;
import net.draviria.justifylasers.platform.RenderVersion;
import net.draviria.justifylasers.printing.PrintData;
import net.draviria.justifylasers.printing.PrintDesign;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/** Renders the blueprint card and a compact printed-result icon. */
public final class BlueprintRenderer {
    /**
     * Built once when the class loads and shared by every render call.
     */
    private static final OpticalComponentMesh CARD = card();

    public static void render(ItemStack stack, PoseStack matrices, ModelDrawSource consumers, int light, int overlay) {
        matrices.pushPose();
        // The card mesh is centred on the origin, so it is moved to the middle of the item's unit
        // space.
        matrices.translate(0.5, 0.5, 0.5);
        CARD.render(matrices, consumers, light, 0xffffff, false, false);
        if (stack.getItem() instanceof AssemblyBlueprintItem || stack.getItem() instanceof ModelSchematicItem) {
            Minecraft client = Minecraft.getInstance();
            PrintDesign design = PrintData.read(stack);
            ItemStack output = design == null ? AssemblyBlueprintItem.output(stack, client.level) : PrintData.printed(design);
            // Empty outputs and outputs that are themselves blueprints get no icon.
            if (!output.isEmpty() && !(output.getItem() instanceof AssemblyBlueprintItem)) {
                Identifier icon = SchematicIcons.request(output);
                if (icon != null) {
                    VertexConsumer buffer = consumers.getBuffer(RenderTypes.entityCutout(icon));
                    for (int i = 0; i < 4; i++) {
                        // Corners run bottom-left, top-left, top-right, bottom-right over ±0.34,
                        // with U and V reversed: right edges take U 0 and top edges V 0.
                        boolean right = i >= 2, top = i == 1 || i == 2;
                        RenderVersion.endVertex(RenderVersion.normal(buffer.addVertex(
                                        matrices.last().pose(), right ? .34f : -.34f, top ? .34f : -.34f, -.0105f)
                                .setColor(255, 255, 255, 255).setUv(right ? 0f : 1f, top ? 0f : 1f)
                                .setOverlay(overlay).setLight(light), matrices.last().normal(), 0, 0, -1));
                    }
                }
            }
        }
        matrices.popPose();
    }

    static OpticalComponentMesh card() {
        // Card body: a center slab plus chamfered top and bottom strips.
        var card = new OpticalComponentMesh.Builder("assembly_blueprint");
        Vec3 min = new Vec3(-7, -7, 0), max = new Vec3(7, 7, 0);
        // Three outlines form the card: a full-width centre slab from y -6 to 6, and top and
        // bottom strips whose ends are cut in by one unit for the chamfer, each extruded from
        // -0.12 to 0.12.
        for (double[][] points : new double[][][]{
                {{-7, -6}, {-7, 6}, {7, 6}, {7, -6}},
                {{-7, 6}, {-6, 7}, {6, 7}, {7, 6}},
                {{-7, -6}, {7, -6}, {6, -7}, {-6, -7}}}) {
            card.prism("front", "back", false,
                    Arrays.stream(points).map(p -> new Vec3(p[0], p[1], 0)).toArray(Vec3[]::new),
                    min, max, -0.12, 0.12);
        }
        return card.build();
    }

    private BlueprintRenderer() {}
}
