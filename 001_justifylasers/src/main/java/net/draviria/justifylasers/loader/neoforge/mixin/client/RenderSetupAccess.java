/*
 * Mixin accessor and invoker interface for RenderSetup. Each getter returns one private field of
 * an existing setup, and the static invoker calls the private constructor, so a caller can read
 * every field of a setup, change some of them and build a new setup from the values.
 */
package net.draviria.justifylasers.loader.neoforge.mixin.client;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import java.util.Map;

import net.minecraft.client.renderer.rendertype.LayeringTransform;
import net.minecraft.client.renderer.rendertype.OutputTarget;
import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.TextureTransform;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Reads the fields of a render setup and creates new setups. */
@Mixin(RenderSetup.class)
public interface RenderSetupAccess {
   /**
    * Each accessor reads the private field named in its annotation.
    */
   @Accessor("textures") Map<String, ?> justify$textures();
   @Accessor("useLightmap") boolean justify$lightmap();
   @Accessor("useOverlay") boolean justify$overlay();
   @Accessor("layeringTransform") LayeringTransform justify$layering();
   @Accessor("outputTarget") OutputTarget justify$output();
   @Accessor("textureTransform") TextureTransform justify$textureTransform();
   @Accessor("outlineProperty") RenderSetup.OutlineProperty justify$outline();
   @Accessor("affectsCrumbling") boolean justify$crumbling();
   @Accessor("sortOnUpload") boolean justify$sort();
   /**
    * Calls the private constructor; arguments follow the constructor's parameter order.
    */
   @Invoker("<init>")
   static RenderSetup justify$create(RenderPipeline pipeline, Map<String, ?> textures,
         boolean lightmap, boolean overlay, LayeringTransform layering, OutputTarget output,
         TextureTransform textureTransform, RenderSetup.OutlineProperty outline, boolean crumbling,
         boolean sort) {
      // Mixin replaces this body with the constructor call, so reaching it means the mixin was not
      // applied.
      throw new AssertionError("Mixin constructor bridge");
   }
}
