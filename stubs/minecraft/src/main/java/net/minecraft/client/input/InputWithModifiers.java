// Stand-in for Minecraft's net.minecraft.client.input.InputWithModifiers: only the members the program calls.
package net.minecraft.client.input;

/** A key or mouse button input with its modifier bits. */
public interface InputWithModifiers {
    int modifiers();
}
