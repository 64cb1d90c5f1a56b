/*
 * Keeps four menu options in static fields that load fills from a JSON file and save writes back
 * whole. The two volumes pass through fraction on load, so a stored 2.5 comes back as 1.
 */
package net.draviria.justifylasers.client.chambers;

import java.nio.file.Files;
import java.nio.file.Path;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import net.draviria.justifylasers.JustifyLasers;
import net.draviria.justifylasers.platform.Platform;

/**
 * The chamber menu's own options, kept in justify-chamber-menu.json in the config directory: menu
 * music and effect volumes (0 to 1), the moving background, and page transitions.
 */
public final class ChamberMenuSettings {
	public static volatile float volume = 1, effectsVolume = 1;
	public static boolean motion = true, transitions = true;

	private ChamberMenuSettings() {}

	/** Reads the file; a missing or broken file leaves the values as they are. */
	public static void load() {
		Path file = file();
		if (!Files.isRegularFile(file)) return;
		try {
			JsonObject json = new Gson().fromJson(Files.readString(file), JsonObject.class);
			volume = fraction(json.has("volume") ? json.get("volume").getAsFloat() : volume);
			effectsVolume = fraction(json.has("effectsVolume") ? json.get("effectsVolume").getAsFloat() : effectsVolume);
			if (json.has("motion")) motion = json.get("motion").getAsBoolean();
			if (json.has("transitions")) transitions = json.get("transitions").getAsBoolean();
		} catch (Exception failure) {
			JustifyLasers.LOGGER.warn("Could not read chamber menu settings {}", file, failure);
		}
	}

	public static void save() {
		JsonObject json = new JsonObject();
		json.addProperty("volume", volume);
		json.addProperty("effectsVolume", effectsVolume);
		json.addProperty("motion", motion);
		json.addProperty("transitions", transitions);
		Path file = file();
		try {
			// Creating the directories first lets the first save work before the config directory
			// exists.
			Files.createDirectories(file.getParent());
			Files.writeString(file, json.toString());
		} catch (Exception failure) {
			JustifyLasers.LOGGER.warn("Could not save chamber menu settings {}", file, failure);
		}
	}

	private static float fraction(float value) {
		// NaN or infinity falls back to full volume, and anything else is clamped: -0.3 becomes 0
		// and 1.7 becomes 1.
		return Float.isFinite(value) ? Math.max(0, Math.min(1, value)) : 1;
	}

	private static Path file() {
		return Platform.configDirectory().resolve("justify-chamber-menu.json");
	}
}
