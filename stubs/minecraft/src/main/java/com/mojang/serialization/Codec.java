// Stand-in for DataFixerUpper's com.mojang.serialization.Codec: only the members the program calls.
package com.mojang.serialization;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/** Encodes values of A to any {@link DynamicOps} format and decodes them back. */
public interface Codec<A> {
    <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input);

    <T> DataResult<A> parse(DynamicOps<T> ops, T input);

    Codec<Integer> INT = primitive(Number::intValue);
    Codec<Long> LONG = primitive(Number::longValue);
    Codec<Float> FLOAT = primitive(Number::floatValue);
    Codec<Double> DOUBLE = primitive(Number::doubleValue);
    Codec<Boolean> BOOL = new Codec<>() {
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Boolean input) {
            return DataResult.success(ops.createBoolean(input));
        }

        public <T> DataResult<Boolean> parse(DynamicOps<T> ops, T input) {
            return ops.getBooleanValue(input);
        }
    };
    Codec<String> STRING = new Codec<>() {
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, String input) {
            return DataResult.success(ops.createString(input));
        }

        public <T> DataResult<String> parse(DynamicOps<T> ops, T input) {
            return ops.getStringValue(input);
        }
    };

    /** The ops pick the stored number type from the value's class. */
    private static <N extends Number> Codec<N> primitive(Function<Number, N> read) {
        return new Codec<>() {
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, N input) {
                return DataResult.success(ops.createNumeric(input));
            }

            public <T> DataResult<N> parse(DynamicOps<T> ops, T input) {
                return ops.getNumberValue(input).map(read);
            }
        };
    }

    static Codec<Integer> intRange(int min, int max) {
        return INT.validate(value -> value >= min && value <= max ? DataResult.success(value)
            : DataResult.error(() -> "Value " + value + " outside of range [" + min + ":" + max + "]"));
    }

    default Codec<A> validate(Function<A, DataResult<A>> check) {
        Codec<A> self = this;
        return new Codec<>() {
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input) {
                return check.apply(input).flatMap(value -> self.encodeStart(ops, value));
            }

            public <T> DataResult<A> parse(DynamicOps<T> ops, T input) {
                return self.parse(ops, input).flatMap(check);
            }
        };
    }

    default <S> Codec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        Codec<A> self = this;
        return new Codec<>() {
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, S input) {
                return self.encodeStart(ops, from.apply(input));
            }

            public <T> DataResult<S> parse(DynamicOps<T> ops, T input) {
                return self.parse(ops, input).map(to);
            }
        };
    }

    default Codec<List<A>> listOf() {
        Codec<A> self = this;
        return new Codec<>() {
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, List<A> input) {
                List<T> out = new ArrayList<>();
                for (A value : input) {
                    DataResult<T> element = self.encodeStart(ops, value);
                    if (element.isError()) return DataResult.error(() -> element.errorMessage().orElse(""));
                    out.add(element.getOrThrow());
                }
                return DataResult.success(ops.createList(out));
            }

            public <T> DataResult<List<A>> parse(DynamicOps<T> ops, T input) {
                return ops.getList(input).flatMap(list -> {
                    List<A> out = new ArrayList<>();
                    for (T element : list) {
                        DataResult<A> value = self.parse(ops, element);
                        // Stops at the first element that fails and keeps only that message; DFU's
                        // list codec goes on, gathers every failure and returns an error that
                        // still carries the elements that parsed.
                        if (value.isError()) return DataResult.error(() -> value.errorMessage().orElse(""));
                        out.add(value.getOrThrow());
                    }
                    return DataResult.success(out);
                });
            }
        };
    }

    default MapCodec<A> fieldOf(String name) {
        return new Field<>(this, name, null);
    }

    default MapCodec<A> optionalFieldOf(String name, A defaultValue) {
        return new Field<>(this, name, defaultValue);
    }

    /** One named entry of a map; a default makes it optional and is left out when written. */
    final class Field<A> extends MapCodec<A> {
        private final Codec<A> codec;
        private final String name;
        private final A defaultValue;

        Field(Codec<A> codec, String name, A defaultValue) {
            this.codec = codec;
            this.name = name;
            this.defaultValue = defaultValue;
        }

        @Override
        public <T> DataResult<A> decode(DynamicOps<T> ops, Map<String, T> input) {
            T value = input.get(name);
            if (value == null) {
                return defaultValue != null ? DataResult.success(defaultValue) : DataResult.error(() -> "No key " + name);
            }
            return codec.parse(ops, value);
        }

        @Override
        public <T> DataResult<Map<String, T>> encode(A input, DynamicOps<T> ops, Map<String, T> output) {
            if (defaultValue != null && defaultValue.equals(input)) return DataResult.success(output);
            return codec.encodeStart(ops, input).map(value -> {
                output.put(name, value);
                return output;
            });
        }
    }
}
