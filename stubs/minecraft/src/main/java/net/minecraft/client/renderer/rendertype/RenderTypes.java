// Stand-in for Minecraft's net.minecraft.client.renderer.rendertype.RenderTypes: the named render types, one per texture.
package net.minecraft.client.renderer.rendertype;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

public final class RenderTypes {
    private static final Map<String, Map<Identifier, RenderType>> TEXTURED = new HashMap<>();
    private static final RenderType LINES = RenderType.create("lines", RenderSetup.builder(RenderPipelines.LINES)
            .createRenderSetup());
    private static final RenderType SOLID_MOVING_BLOCK = block("solid_moving_block", RenderPipelines.SOLID_BLOCK);
    private static final RenderType CUTOUT_MOVING_BLOCK = block("cutout_moving_block", RenderPipelines.CUTOUT_BLOCK);
    private static final RenderType TRANSLUCENT_MOVING_BLOCK = block("translucent_moving_block",
            RenderPipelines.TRANSLUCENT_BLOCK);
    /**
     * Uses the default texture transform here; Minecraft's glint render types scroll their texture
     * with a glint texturing transform.
     */
    private static final RenderType ARMOR_ENTITY_GLINT = RenderType.create("armor_entity_glint",
            RenderSetup.builder(RenderPipelines.GLINT)
                    .withTexture("Sampler0", Identifier.withDefaultNamespace("textures/misc/enchanted_glint_armor.png"))
                    .createRenderSetup());

    private RenderTypes() {
    }

    private static RenderType block(String name, RenderPipeline pipeline) {
        return RenderType.create(name, RenderSetup.builder(pipeline).withTexture("Sampler0",
                Identifier.withDefaultNamespace("textures/atlas/blocks.png")).useLightmap().createRenderSetup());
    }

    private static RenderType textured(String name, RenderPipeline pipeline, Identifier texture) {
        Function<Identifier, RenderType> create = id -> RenderType.create(name, RenderSetup.builder(pipeline)
                .withTexture("Sampler0", id).useLightmap().useOverlay().affectsCrumbling().createRenderSetup());
        return TEXTURED.computeIfAbsent(name, key -> new HashMap<>()).computeIfAbsent(texture, create);
    }

    public static RenderType entitySolid(Identifier texture) {
        return textured("entity_solid", RenderPipelines.ENTITY_SOLID, texture);
    }

    public static RenderType entityCutout(Identifier texture) {
        return textured("entity_cutout", RenderPipelines.ENTITY_CUTOUT, texture);
    }

    public static RenderType entityCutoutCull(Identifier texture) {
        return textured("entity_cutout_cull", RenderPipelines.ENTITY_CUTOUT_CULL, texture);
    }

    public static RenderType entityTranslucent(Identifier texture) {
        return textured("entity_translucent", RenderPipelines.ENTITY_TRANSLUCENT, texture);
    }

    public static RenderType armorCutoutNoCull(Identifier texture) {
        return textured("armor_cutout_no_cull", RenderPipelines.ARMOR_CUTOUT_NO_CULL, texture);
    }

    public static RenderType armorEntityGlint() {
        return ARMOR_ENTITY_GLINT;
    }

    public static RenderType lines() {
        return LINES;
    }

    public static RenderType solidMovingBlock() {
        return SOLID_MOVING_BLOCK;
    }

    public static RenderType cutoutMovingBlock() {
        return CUTOUT_MOVING_BLOCK;
    }

    public static RenderType translucentMovingBlock() {
        return TRANSLUCENT_MOVING_BLOCK;
    }
}
