// Stand-in for Minecraft's net.minecraft.core.UUIDUtil: only the members the program calls.
package net.minecraft.core;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.UUID;

public final class UUIDUtil {
    /** A UUID as four ints, most significant first. */
    public static final Codec<UUID> CODEC = new Codec<>() {
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, UUID input) {
            return DataResult.success(ops.createIntList(uuidToIntArray(input)));
        }

        public <T> DataResult<UUID> parse(DynamicOps<T> ops, T input) {
            return ops.getIntArray(input).flatMap(values -> values.length == 4 ? DataResult.success(uuidFromIntArray(values))
                : DataResult.error(() -> "Input is not a list of 4 ints"));
        }
    };

    private UUIDUtil() {
    }

    public static int[] uuidToIntArray(UUID uuid) {
        long most = uuid.getMostSignificantBits(), least = uuid.getLeastSignificantBits();
        return new int[]{(int) (most >> 32), (int) most, (int) (least >> 32), (int) least};
    }

    public static UUID uuidFromIntArray(int[] values) {
        return new UUID((long) values[0] << 32 | values[1] & 0xFFFFFFFFL, (long) values[2] << 32 | values[3] & 0xFFFFFFFFL);
    }
}
