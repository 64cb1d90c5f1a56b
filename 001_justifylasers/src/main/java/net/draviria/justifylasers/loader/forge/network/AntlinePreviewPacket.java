/*
 * Carries a dimension and an optional anchor position. On the wire the dimension comes first, then
 * a presence flag, then the position only when the flag is true, so an absent anchor decodes back
 * to null. deliver hands the decoded packet to the static receiver, which does nothing until it is
 * assigned.
 */
package net.draviria.justifylasers.loader.forge.network;

import java.util.function.Consumer;

import net.draviria.justifylasers.loader.forge.JustifyLasers;
import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;

public record AntlinePreviewPacket(ResourceLocation dimension, BlockPos anchor) {
	public static final ResourceLocation ID = JustifyLasers.id("antline_preview");
	public static Consumer<AntlinePreviewPacket> receiver = packet -> {
	};

	public AntlinePreviewPacket(FriendlyByteBuf buffer) {
		this(buffer.readResourceLocation(), buffer.readBoolean() ? buffer.readBlockPos() : null);
	}

	public void write(FriendlyByteBuf buffer) {
		buffer.writeResourceLocation(this.dimension);
		buffer.writeBoolean(this.anchor != null);
		if (this.anchor != null) {
			buffer.writeBlockPos(this.anchor);
		}
	}

	public void deliver() {
		receiver.accept(this);
	}
}
