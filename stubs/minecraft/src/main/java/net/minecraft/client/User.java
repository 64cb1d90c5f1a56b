// Stand-in for Minecraft's net.minecraft.client.User: only the members the program calls.
package net.minecraft.client;

/** The signed-in account. */
public class User {
    private final String name;

    public User(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
