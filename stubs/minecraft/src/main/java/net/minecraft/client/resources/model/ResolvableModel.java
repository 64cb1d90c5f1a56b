// Stand-in for Minecraft's net.minecraft.client.resources.model.ResolvableModel: only the members the program calls.
package net.minecraft.client.resources.model;

import net.minecraft.resources.Identifier;

public interface ResolvableModel {
    void resolveDependencies(Resolver resolver);

    interface Resolver {
        void markDependency(Identifier model);
    }
}
