// Stand-in for Minecraft's net.minecraft.server.permissions.PermissionSet: only the members the program calls.
package net.minecraft.server.permissions;

/** The permissions a player holds: every permission up to an operator level. */
public record PermissionSet(int level) {
    public static final PermissionSet NO_PERMISSIONS = new PermissionSet(0);

    public boolean hasPermission(Permission permission) {
        return level >= permission.level();
    }
}
