// Stand-in for Minecraft's net.minecraft.client.resources.model.ModelBakery: only the members the program calls.
package net.minecraft.client.resources.model;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.resources.Identifier;

public class ModelBakery {
    /** One crumbling decal type per destroy stage, 0 to 9. */
    public static final List<RenderType> DESTROY_TYPES = destroyTypes();

    private static List<RenderType> destroyTypes() {
        List<RenderType> types = new ArrayList<>();
        for (int stage = 0; stage < 10; stage++) {
            // Built on the translucent entity pipeline here; Minecraft's destroy types come from
            // its crumbling render type.
            types.add(RenderType.create("crumbling", RenderSetup.builder(RenderPipelines.ENTITY_TRANSLUCENT)
                    .withTexture("Sampler0", Identifier.withDefaultNamespace("textures/block/destroy_stage_" + stage + ".png"))
                    .createRenderSetup()));
        }
        return List.copyOf(types);
    }
}
