// Stand-in for Minecraft's com.mojang.blaze3d.resource.GraphicsResourceAllocator: only the members the program calls.
package com.mojang.blaze3d.resource;

public interface GraphicsResourceAllocator {
}
