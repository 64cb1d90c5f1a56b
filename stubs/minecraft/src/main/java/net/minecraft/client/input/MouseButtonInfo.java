// Stand-in for Minecraft's net.minecraft.client.input.MouseButtonInfo: only the members the program calls.
package net.minecraft.client.input;

/** Which mouse button, and the modifier bits held with it. */
public record MouseButtonInfo(int button, int modifiers) {
}
