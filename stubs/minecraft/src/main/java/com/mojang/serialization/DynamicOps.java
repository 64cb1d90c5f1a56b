// Stand-in for DataFixerUpper's com.mojang.serialization.DynamicOps: only the members the program's codecs use.
package com.mojang.serialization;

import java.util.List;
import java.util.Map;

/** A data format (NBT, JSON) that codecs read and write. Maps keep their insertion order. */
public interface DynamicOps<T> {
    T empty();

    /** Stores the number with the type of its class (Integer, Long, Float, Double, Byte, Short). */
    T createNumeric(Number value);

    default T createBoolean(boolean value) {
        return createNumeric((byte) (value ? 1 : 0));
    }

    T createString(String value);

    T createList(List<T> values);

    default T createIntList(int[] values) {
        List<T> list = new java.util.ArrayList<>();
        for (int value : values) list.add(createNumeric(value));
        return createList(list);
    }

    T createMap(Map<String, T> values);

    DataResult<Number> getNumberValue(T input);

    default DataResult<Boolean> getBooleanValue(T input) {
        return getNumberValue(input).map(number -> number.byteValue() != 0);
    }

    DataResult<String> getStringValue(T input);

    DataResult<List<T>> getList(T input);

    default DataResult<int[]> getIntArray(T input) {
        return getList(input).flatMap(list -> {
            int[] values = new int[list.size()];
            for (int i = 0; i < values.length; i++) {
                DataResult<Number> number = getNumberValue(list.get(i));
                if (number.isError()) return DataResult.error(() -> "Not an int list: " + input);
                values[i] = number.getOrThrow().intValue();
            }
            return DataResult.success(values);
        });
    }

    DataResult<Map<String, T>> getMap(T input);
}
