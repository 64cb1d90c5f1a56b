// Stand-in for Minecraft's net.minecraft.client.resources.model.ModelBaker: only the members the program calls.
package net.minecraft.client.resources.model;

import net.minecraft.resources.Identifier;

public interface ModelBaker {
    ResolvedModel getModel(Identifier model);
}
