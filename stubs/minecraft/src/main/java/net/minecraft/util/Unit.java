// Stand-in for Minecraft's net.minecraft.util.Unit: only the members the program calls.
package net.minecraft.util;

/** The one value of a component that only marks presence. */
public enum Unit {
    INSTANCE
}
