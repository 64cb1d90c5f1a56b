// Stand-in for Fabric API's net.fabricmc.fabric.api.itemgroup.v1.FabricItemGroup: a creative tab builder without a fixed slot.
package net.fabricmc.fabric.api.itemgroup.v1;

import net.minecraft.world.item.CreativeModeTab;

public final class FabricItemGroup {
    private FabricItemGroup() {
    }

    public static CreativeModeTab.Builder builder() {
        return CreativeModeTab.builder();
    }
}
