// Stand-in for Minecraft's net.minecraft.client.resources.model.sprite.Material: only the members the program calls.
package net.minecraft.client.resources.model.sprite;

import net.minecraft.resources.Identifier;

public record Material(Identifier sprite, boolean forceTranslucent) {
}
