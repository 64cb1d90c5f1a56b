// Stand-in for DataFixerUpper's com.mojang.serialization.JsonOps: only the members the stand-in's item definition loading uses.
package com.mojang.serialization;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Codecs' view of JSON (Gson): numbers are JSON numbers, maps are objects, lists are arrays. */
public final class JsonOps implements DynamicOps<JsonElement> {
    public static final JsonOps INSTANCE = new JsonOps();

    private JsonOps() {
    }

    @Override
    public JsonElement empty() {
        return JsonNull.INSTANCE;
    }

    @Override
    public JsonElement createNumeric(Number value) {
        return new JsonPrimitive(value);
    }

    @Override
    public JsonElement createString(String value) {
        return new JsonPrimitive(value);
    }

    @Override
    public JsonElement createList(List<JsonElement> values) {
        JsonArray array = new JsonArray();
        values.forEach(array::add);
        return array;
    }

    @Override
    public JsonElement createIntList(int[] values) {
        JsonArray array = new JsonArray();
        for (int value : values) array.add(value);
        return array;
    }

    @Override
    public JsonElement createMap(Map<String, JsonElement> values) {
        JsonObject object = new JsonObject();
        values.forEach(object::add);
        return object;
    }

    /**
     * Booleans keep the defaults here, so Codec.BOOL writes 1 or 0, and a JSON true or false fails
     * as not a number; DFU's JsonOps writes JSON booleans and also reads them as 1 and 0.
     */
    @Override
    public DataResult<Number> getNumberValue(JsonElement input) {
        return input instanceof JsonPrimitive primitive && primitive.isNumber() ? DataResult.success(primitive.getAsNumber())
            : DataResult.error(() -> "Not a number: " + input);
    }

    @Override
    public DataResult<String> getStringValue(JsonElement input) {
        return input instanceof JsonPrimitive primitive && primitive.isString() ? DataResult.success(primitive.getAsString())
            : DataResult.error(() -> "Not a string: " + input);
    }

    @Override
    public DataResult<List<JsonElement>> getList(JsonElement input) {
        if (!(input instanceof JsonArray array)) return DataResult.error(() -> "Not a list: " + input);
        List<JsonElement> values = new ArrayList<>();
        array.forEach(values::add);
        return DataResult.success(values);
    }

    @Override
    public DataResult<int[]> getIntArray(JsonElement input) {
        return getList(input).flatMap(values -> {
            int[] ints = new int[values.size()];
            for (int i = 0; i < ints.length; i++) {
                DataResult<Number> number = getNumberValue(values.get(i));
                if (number.isError()) return DataResult.error(() -> "Not an int list: " + input);
                ints[i] = number.getOrThrow().intValue();
            }
            return DataResult.success(ints);
        });
    }

    @Override
    public DataResult<Map<String, JsonElement>> getMap(JsonElement input) {
        if (!(input instanceof JsonObject object)) return DataResult.error(() -> "Not a map: " + input);
        Map<String, JsonElement> values = new LinkedHashMap<>();
        object.entrySet().forEach(entry -> values.put(entry.getKey(), entry.getValue()));
        return DataResult.success(values);
    }
}
