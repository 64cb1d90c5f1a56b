// Stand-in for Minecraft's net.minecraft.client.renderer.entity.state.EntityRenderState: only the members the program calls.
package net.minecraft.client.renderer.entity.state;

import net.minecraft.world.entity.EntityType;

public class EntityRenderState {
    public EntityType<?> entityType;
    public double x;
    public double y;
    public double z;
    public int lightCoords = 0xF000F0;
}
