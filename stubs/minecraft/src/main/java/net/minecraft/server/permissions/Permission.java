// Stand-in for Minecraft's net.minecraft.server.permissions.Permission: only the members the program calls.
package net.minecraft.server.permissions;

/** A permission granted at or above an operator level (0 to 4). */
public record Permission(int level) {
}
