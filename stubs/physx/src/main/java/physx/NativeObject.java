// Stand-in for physx-jni's physx.NativeObject: plain Java objects instead of native memory (what a scene step simulates, and what not: physx.physics.PxScene).
package physx;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class NativeObject {
    /** Addresses are this far apart, so an array's element i sits at its first element's address + i * STEP. */
    protected static final long STEP = 16;
    private static final AtomicLong NEXT = new AtomicLong(0x10000);
    /** Objects whose address was handed out and that are not destroyed yet, so wrapPointer/arrayGet find them again. */
    private static final Map<Long, NativeObject> ADDRESSED = new ConcurrentHashMap<>();
    private final long address = NEXT.getAndAdd(STEP);

    protected NativeObject() {
    }

    public long getAddress() {
        ADDRESSED.putIfAbsent(address, this);
        return address;
    }

    public void destroy() {
        ADDRESSED.remove(address, this);
    }

    /** The live object of that type at the address. */
    protected static <T extends NativeObject> T at(long address, Class<T> type) {
        NativeObject object = ADDRESSED.get(address);
        if (!type.isInstance(object)) throw new IllegalArgumentException("no " + type.getSimpleName() + " at " + address);
        return type.cast(object);
    }
}
