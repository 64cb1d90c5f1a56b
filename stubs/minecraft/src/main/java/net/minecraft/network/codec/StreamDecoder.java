// Stand-in for Minecraft's net.minecraft.network.codec.StreamDecoder: only the members the program calls.
package net.minecraft.network.codec;

@FunctionalInterface
public interface StreamDecoder<I, T> {
    T decode(I buffer);
}
