// Stand-in for Minecraft's net.minecraft.network.syncher.EntityDataSerializers: only the members the program calls.
package net.minecraft.network.syncher;

import net.minecraft.world.item.ItemStack;
import org.joml.Quaternionf;
import org.joml.Quaternionfc;
import org.joml.Vector3f;
import org.joml.Vector3fc;

/**
 * Only copying here; the game's serializers also carry a network codec.
 */
public final class EntityDataSerializers {
    public static final EntityDataSerializer<Integer> INT = value -> value;
    public static final EntityDataSerializer<Long> LONG = value -> value;
    public static final EntityDataSerializer<Float> FLOAT = value -> value;
    public static final EntityDataSerializer<Boolean> BOOLEAN = value -> value;
    public static final EntityDataSerializer<Quaternionfc> QUATERNION = Quaternionf::new;
    public static final EntityDataSerializer<Vector3fc> VECTOR3 = Vector3f::new;
    public static final EntityDataSerializer<ItemStack> ITEM_STACK = ItemStack::copy;

    private EntityDataSerializers() {
    }
}
