/*
 * Draws the growth seed item from one mesh built when the class loads, reused on every render with
 * the given light and a white tint.
 */
package net.draviria.justifylasers.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/** A crystal growth seed: a small crystal on a round of base. */
final class GrowthSeedModel {
    private static final OpticalComponentMesh SEED = seed();

    static void render(ItemStack stack, ItemDisplayContext context, PoseStack matrices, ModelDrawSource consumers,
                       int light, int overlay) {
        SEED.render(matrices, consumers, light, 0xFFFFFF, false, false);
    }

    private static OpticalComponentMesh seed() {
        var seed = new OpticalComponentMesh.Builder("growth_seed");
        seed.bevel("base", 4, 0, 4, 12, 2, 12, 2);
        // The crystal starts at y = 2, the top of the base, and stays inside the base's 4 to 12
        // footprint.
        seed.bevel("crystal", 6.5, 2, 6.5, 9.5, 7, 9.5, 1);
        return seed.build();
    }

    private GrowthSeedModel() {
    }
}
