// Stand-in for Minecraft's net.minecraft.util.StringRepresentable: only the members the program calls.
package net.minecraft.util;

/** A value with a stable lower-case name, used in block state properties and codecs. */
public interface StringRepresentable {
    String getSerializedName();
}
