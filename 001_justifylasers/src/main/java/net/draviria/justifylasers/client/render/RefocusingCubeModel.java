package net.draviria.justifylasers.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import net.draviria.justifylasers.platform.GameVersion;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;

/**
 * The refocusing cube centred on the origin: a 0.9-block metal shell with a square lens on its
 * forward (+Z) face, where the beam leaves, and one on the back. The lenses take the beam colour.
 */
public final class RefocusingCubeModel {
    public static final Identifier METAL = GameVersion.id("justifylasers", "textures/entity/refocusing_cube/metal.png");

    /**
     * @param lit        a beam passes through: the lenses show full colour at full brightness
     * @param emitsLight the beam makes the cube glow: a translucent halo surrounds the front lens
     */
    public static void render(PoseStack matrices, ModelDrawSource consumers, int light, int rgb, boolean lit,
                              boolean emitsLight) {
        PrintedModelRenderer.box(matrices, consumers.getBuffer(RenderTypes.entitySolid(METAL)),
                -0.45F, -0.45F, -0.45F, 0.45F, 0.45F, 0.45F, 0xFFFFFFFF, light);
        // An unlit lens shows the colour at half strength.
        int color = lit ? 0xFF000000 | rgb : 0xFF000000 | (rgb >> 1 & 0x7F7F7F);
        int lensLight = lit ? 0xF000F0 : light;
        var lens = consumers.getBuffer(RenderTypes.entitySolid(PrintedModelRenderer.WHITE));
        PrintedModelRenderer.box(matrices, lens, -0.25F, -0.25F, 0.45F, 0.25F, 0.25F, 0.47F, color, lensLight);
        PrintedModelRenderer.box(matrices, lens, -0.25F, -0.25F, -0.47F, 0.25F, 0.25F, -0.45F, color, lensLight);
        if (lit && emitsLight) {
            PrintedModelRenderer.box(matrices, consumers.getBuffer(RenderTypes.entityTranslucent(PrintedModelRenderer.WHITE)),
                    -0.32F, -0.32F, 0.47F, 0.32F, 0.32F, 0.5F, 0x60000000 | rgb, 0xF000F0);
        }
    }

    private RefocusingCubeModel() {
    }
}
