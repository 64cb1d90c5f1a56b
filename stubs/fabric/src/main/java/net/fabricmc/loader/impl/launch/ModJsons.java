// Stand-in for Fabric Loader's mod discovery: the fabric.mod.json files on the class path.
package net.fabricmc.loader.impl.launch;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ModJsons {
    private static List<JsonObject> all;

    private ModJsons() {
    }

    public static synchronized List<JsonObject> all() {
        if (all == null) {
            List<JsonObject> found = new ArrayList<>();
            try {
                for (URL url : Collections.list(Thread.currentThread().getContextClassLoader().getResources("fabric.mod.json"))) {
                    try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                        found.add(JsonParser.parseReader(reader).getAsJsonObject());
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            all = List.copyOf(found);
        }
        return all;
    }

    /** The strings of an array, or of an object's {@code key} members, that apply to the side. */
    public static List<String> names(JsonElement list, String key, boolean client) {
        List<String> names = new ArrayList<>();
        if (list != null) {
            for (JsonElement entry : list.getAsJsonArray()) {
                if (entry.isJsonPrimitive()) {
                    names.add(entry.getAsString());
                    continue;
                }
                JsonObject object = entry.getAsJsonObject();
                String environment = object.has("environment") ? object.get("environment").getAsString() : "*";
                if (environment.equals("*") || environment.equals(client ? "client" : "server")) {
                    // An object entry's adapter member is ignored here, so the entrypoint's value
                    // is not handed to a language adapter as Fabric Loader does with the adapter
                    // an entry names.
                    names.add(object.get(key).getAsString());
                }
            }
        }
        return names;
    }
}
