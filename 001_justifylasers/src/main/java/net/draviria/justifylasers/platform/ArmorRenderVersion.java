/*
 * Client-only counterpart that returns the armor-foil vertex consumer via class_918.method_27952,
 * passing provider, layer and glint through unchanged.
 */
package net.draviria.justifylasers.platform;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1921;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_918;

@Environment(EnvType.CLIENT)
public final class ArmorRenderVersion {

	public static class_4588 consumer(class_4597 provider, class_1921 layer, boolean glint) {
		return class_918.method_27952(provider, layer, glint);
	}

	private ArmorRenderVersion() {}
}
