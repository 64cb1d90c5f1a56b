// Stand-in for Minecraft's net.minecraft.network.codec.StreamMemberEncoder: only the members the program calls.
package net.minecraft.network.codec;

/** An encoder written as a method of the value: value.write(buffer). */
@FunctionalInterface
public interface StreamMemberEncoder<O, T> {
    void encode(T value, O buffer);
}
