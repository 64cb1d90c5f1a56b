/*
 * Draws the configurator item from one mesh built at class load; each render reads the stack's
 * selected mode, looks up that LaserColor by index and passes its rgb as the mesh colour.
 */
package net.draviria.justifylasers.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import net.draviria.justifylasers.item.LaserConfiguratorItem;
import net.draviria.justifylasers.laser.LaserColor;
import net.minecraft.world.item.ItemStack;

/** The configurator: a handle and head whose screen glows in the colour of the selected mode. */
final class LaserConfiguratorModel {
    private static final OpticalComponentMesh TOOL = tool();

    static void render(ItemStack stack, PoseStack matrices, ModelDrawSource consumers, int light) {
        TOOL.render(matrices, consumers, light, LaserColor.byIndex(LaserConfiguratorItem.mode(stack)).rgb(),
                true, false);
    }

    private static OpticalComponentMesh tool() {
        var tool = new OpticalComponentMesh.Builder("configurator");
        tool.solid("handle", 7, 0, 7, 9, 9, 9);
        tool.solid("head", 5, 9, 6, 11, 14, 10);
        // The screen sits at z = 5.9, just in front of the head's z = 6 face, within the head's x
        // and y span.
        tool.panel("screen", true, 6, 10, 10, 13, 5.9);
        return tool.build();
    }

    private LaserConfiguratorModel() {
    }
}
