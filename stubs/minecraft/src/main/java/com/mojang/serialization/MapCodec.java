// Stand-in for DataFixerUpper's com.mojang.serialization.MapCodec: only the members the program calls.
package com.mojang.serialization;

import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

/** Encodes A as a group of named entries inside a map. */
public abstract class MapCodec<A> {
    public abstract <T> DataResult<A> decode(DynamicOps<T> ops, Map<String, T> input);

    /** Adds A's entries to output and returns it. */
    public abstract <T> DataResult<Map<String, T>> encode(A input, DynamicOps<T> ops, Map<String, T> output);

    public Codec<A> codec() {
        MapCodec<A> self = this;
        return new Codec<>() {
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input) {
                return self.encode(input, ops, new LinkedHashMap<>()).map(ops::createMap);
            }

            public <T> DataResult<A> parse(DynamicOps<T> ops, T input) {
                return ops.getMap(input).flatMap(map -> self.decode(ops, map));
            }
        };
    }

    public <O> RecordCodecBuilder<O, A> forGetter(Function<O, A> getter) {
        return new RecordCodecBuilder<>(this, getter);
    }

    public <S> MapCodec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        MapCodec<A> self = this;
        return new MapCodec<>() {
            public <T> DataResult<S> decode(DynamicOps<T> ops, Map<String, T> input) {
                return self.decode(ops, input).map(to);
            }

            public <T> DataResult<Map<String, T>> encode(S input, DynamicOps<T> ops, Map<String, T> output) {
                return self.encode(from.apply(input), ops, output);
            }
        };
    }

    /** Writes nothing and always reads back the given value. */
    public static <A> MapCodec<A> unit(A value) {
        return new MapCodec<>() {
            public <T> DataResult<A> decode(DynamicOps<T> ops, Map<String, T> input) {
                return DataResult.success(value);
            }

            public <T> DataResult<Map<String, T>> encode(A input, DynamicOps<T> ops, Map<String, T> output) {
                return DataResult.success(output);
            }
        };
    }

    /** Treats a codec whose values encode as maps as a map codec; its entries are read and written inline. */
    public static <A> MapCodec<A> assumeMapUnsafe(Codec<A> codec) {
        return new MapCodec<>() {
            public <T> DataResult<A> decode(DynamicOps<T> ops, Map<String, T> input) {
                return codec.parse(ops, ops.createMap(input));
            }

            public <T> DataResult<Map<String, T>> encode(A input, DynamicOps<T> ops, Map<String, T> output) {
                return codec.encodeStart(ops, input).flatMap(ops::getMap).map(map -> {
                    output.putAll(map);
                    return output;
                });
            }
        };
    }
}
