// Stand-in for Minecraft's net.minecraft.world.entity.player.Abilities: only the members the program calls.
package net.minecraft.world.entity.player;

public class Abilities {
    public boolean invulnerable;
    public boolean flying;
    public boolean mayfly;
    public boolean instabuild;
    public boolean mayBuild = true;
}
