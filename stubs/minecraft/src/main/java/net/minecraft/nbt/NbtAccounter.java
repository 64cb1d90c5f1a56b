// Stand-in for Minecraft's net.minecraft.nbt.NbtAccounter: only the members the program calls.
package net.minecraft.nbt;

/** Limits how many bytes a read may take. */
public final class NbtAccounter {
    private final long quota;
    private long usage;

    public NbtAccounter(long quota) {
        this.quota = quota;
    }

    public static NbtAccounter create(long quota) {
        return new NbtAccounter(quota);
    }

    public void accountBytes(long bytes) {
        usage += bytes;
        if (usage > quota) throw new IllegalStateException("Tried to read NBT tag that was too big; tried to allocate: "
            + usage + " bytes where max allowed: " + quota);
    }
}
