// Stand-in for Minecraft's net.minecraft.world.entity.HumanoidArm: only the members the program calls.
package net.minecraft.world.entity;

public enum HumanoidArm {
    LEFT,
    RIGHT;

    public HumanoidArm getOpposite() {
        return this == LEFT ? RIGHT : LEFT;
    }
}
