// Stand-in for Minecraft's net.minecraft.client.resources.model.AtlasManager: only the members the program calls.
package net.minecraft.client.resources.model;

public class AtlasManager {
}
