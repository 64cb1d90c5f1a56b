package net.draviria.justifylasers.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/**
 * Laser crystals, their mount and the raw photonite crystal. Part and item models are built in
 * sixteenths of the block or item space, standing on y = 0.
 */
final class LaserCrystalModel {
    private static final OpticalComponentMesh CRYSTAL = crystal();
    private static final OpticalComponentMesh MOUNT = mount();
    private static final OpticalComponentMesh BARE = bare();

    /** Layers for surfaces that shine by themselves. */
    static final class EmissiveLayers {
        /** Lens glass: the masked-light layer, translucent and unshaded. */
        static RenderType lens(Identifier texture) {
            return SurfaceDecalLayers.light(texture);
        }

        private EmissiveLayers() {
        }
    }

    static void render(ItemStack stack, ItemDisplayContext context, PoseStack matrices, ModelDrawSource consumers,
                       int light, int overlay) {
        CRYSTAL.render(matrices, consumers, light, 0xFFFFFF, false, false);
    }

    static void renderMount(ItemDisplayContext context, PoseStack matrices, ModelDrawSource consumers, int light,
                            int overlay) {
        MOUNT.render(matrices, consumers, light, 0xFFFFFF, false, false);
    }

    static void renderBare(ItemDisplayContext context, PoseStack matrices, ModelDrawSource consumers, int light,
                           int overlay) {
        BARE.render(matrices, consumers, light, 0xFFFFFF, false, false);
    }

    /** A cut octagonal prism. */
    private static OpticalComponentMesh crystal() {
        var crystal = new OpticalComponentMesh.Builder("laser_crystal");
        crystal.bevel("crystal", 5, 2, 5, 11, 14, 11, 2);
        return crystal.build();
    }

    /** A base plate with a clamp post at each corner. */
    private static OpticalComponentMesh mount() {
        var mount = new OpticalComponentMesh.Builder("crystal_mount");
        mount.solid("base", 3, 0, 3, 13, 2, 13);
        for (int x : new int[]{3, 11}) {
            for (int z : new int[]{3, 11}) {
                mount.solid("clamp", x, 2, z, x + 2, 6, z + 2);
            }
        }
        return mount.build();
    }

    /** A squat, uncut crystal. */
    private static OpticalComponentMesh bare() {
        var bare = new OpticalComponentMesh.Builder("photonite_crystal");
        bare.bevel("crystal", 4, 0, 5, 12, 9, 11, 2.5);
        return bare.build();
    }

    private LaserCrystalModel() {
    }
}
