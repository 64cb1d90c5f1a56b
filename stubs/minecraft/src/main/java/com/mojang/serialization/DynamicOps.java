// Stand-in for DataFixerUpper's com.mojang.serialization.DynamicOps: only the members the program's codecs use.
package com.mojang.serialization;

import java.util.List;
import java.util.Map;

/** A data format that codecs read and write. Maps keep their insertion order. */
public interface DynamicOps<T> {
    T empty();

    /** Stores the number with the type of its class (Integer, Long, Float, Double, Byte, Short). */
    T createNumeric(Number value);

    default T createBoolean(boolean value) {
        return createNumeric((byte) (value ? 1 : 0));
    }

    T createString(String value);

    T createList(List<T> values);

    T createIntList(int[] values);

    T createMap(Map<String, T> values);

    DataResult<Number> getNumberValue(T input);

    default DataResult<Boolean> getBooleanValue(T input) {
        return getNumberValue(input).map(number -> number.byteValue() != 0);
    }

    DataResult<String> getStringValue(T input);

    DataResult<List<T>> getList(T input);

    DataResult<int[]> getIntArray(T input);

    DataResult<Map<String, T>> getMap(T input);
}
