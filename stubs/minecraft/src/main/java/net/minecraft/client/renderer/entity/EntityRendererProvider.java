// Stand-in for Minecraft's net.minecraft.client.renderer.entity.EntityRendererProvider: only the members the program calls.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.world.entity.Entity;

@FunctionalInterface
public interface EntityRendererProvider<T extends Entity> {
    EntityRenderer<T, ?> create(Context context);

    final class Context {
        /**
         * This stub asks the running client for its resolver; the game's Context returns the
         * resolver it was constructed with.
         */
        public ItemModelResolver getItemModelResolver() {
            return Minecraft.getInstance().getItemModelResolver();
        }
    }
}
