// Stand-in for online sign-in: this build keeps no account, so it always answers "not signed in".
package net.draviria.justifylasers.client.chambers;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.draviria.justifylasers.JustifyLasers;
import net.draviria.justifylasers.chambers.ChamberCatalog;
import net.draviria.justifylasers.platform.Platform;

/**
 * Online chamber sharing settings: the address of the chamber catalog server, read from
 * justify-chambers-online.json in the config directory and pointing at this machine unless changed
 * there, and the account used with it, of which there is none here.
 */
public final class ChamberOnlineSettings {
	private static final String DEFAULT_ADDRESS = "http://localhost:8080/";
	private static Config current;

	/**
	 * The catalog address, normalized as ChamberCatalog.origin gives it, and the session's token
	 * ("" when signed out) and user (null when signed out).
	 */
	public record Config(String address, String token, ChamberCatalog.User user) {}

	private ChamberOnlineSettings() {}

	public static Config get() {
		if (current == null) current = new Config(address(), "", null);
		return current;
	}

	public static boolean signedIn() {
		return false;
	}

	/** The "account.*" text key for the account state. */
	public static String accountState() {
		return "signed_out";
	}

	public static void refreshAccount() {
	}

	/** The catalog at the configured address, with the session's token. */
	public static ChamberCatalog api() throws IOException {
		return new ChamberCatalog(get().address(), get().token());
	}

	/** Signs out: a new Config, so screens holding the old one notice the change. */
	public static void forget() throws IOException {
		current = new Config(get().address(), "", null);
	}

	/** A session is not kept here; the caller logs the new token out again. */
	public static void session(ChamberCatalog.Session session) throws IOException {
		throw new IOException("Signing in is not available in this build");
	}

	/** A missing file is written with the default; an unusable address falls back to it. */
	private static String address() {
		Path file = Platform.configDirectory().resolve("justify-chambers-online.json");
		try {
			if (!Files.isRegularFile(file)) {
				JsonObject json = new JsonObject();
				json.addProperty("address", DEFAULT_ADDRESS);
				Files.createDirectories(file.getParent());
				Files.writeString(file, json.toString());
				return DEFAULT_ADDRESS;
			}
			return ChamberCatalog.origin(JsonParser.parseString(Files.readString(file)).getAsJsonObject()
					.get("address").getAsString()).toString();
		} catch (IOException | RuntimeException failure) {
			JustifyLasers.LOGGER.warn("Could not read the chamber catalog address from {}; using {}", file,
					DEFAULT_ADDRESS, failure);
			return DEFAULT_ADDRESS;
		}
	}
}
