// Stand-in for Minecraft's net.minecraft.client.renderer.state.level.CameraEntityRenderState: only the members the program calls.
package net.minecraft.client.renderer.state.level;

public class CameraEntityRenderState {
    public int hurtTime;
    public int hurtDuration;
    public int deathTime;
    public boolean isSleeping;
    public boolean isLiving;
    public boolean isPlayer;
    public boolean isDeadOrDying;
    public boolean doesMobEffectBlockSky;
    public float hurtDir;
    public float backwardsInterpolatedWalkDistance;
    public float bob;
}
