// Stand-in for Minecraft's net.minecraft.client.renderer.entity.state.LivingEntityRenderState: only the members the program calls.
package net.minecraft.client.renderer.entity.state;

public class LivingEntityRenderState extends EntityRenderState {
    public float bodyRot;
    public float yRot;
    public float xRot;
    public boolean hasRedOverlay;
}
