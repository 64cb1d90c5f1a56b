// Stand-in for Minecraft's net.minecraft.client.renderer.entity.state.ItemEntityRenderState: a dropped item's state.
package net.minecraft.client.renderer.entity.state;

import net.minecraft.client.renderer.item.ItemStackRenderState;

public class ItemEntityRenderState extends EntityRenderState {
    public final ItemStackRenderState item = new ItemStackRenderState();
}
