// Stand-in for Minecraft's net.minecraft.util.RandomSource: only the members the program calls.
package net.minecraft.util;

import java.util.Random;

/** A source of random numbers. */
public interface RandomSource {
    static RandomSource create() {
        return create(System.nanoTime());
    }

    static RandomSource create(long seed) {
        Random random = new Random(seed);
        return new RandomSource() {
            public int nextInt(int bound) {
                return random.nextInt(bound);
            }

            public int nextInt() {
                return random.nextInt();
            }

            public long nextLong() {
                return random.nextLong();
            }

            public float nextFloat() {
                return random.nextFloat();
            }

            public double nextDouble() {
                return random.nextDouble();
            }

            public boolean nextBoolean() {
                return random.nextBoolean();
            }

            public double nextGaussian() {
                return random.nextGaussian();
            }

            public void setSeed(long seed) {
                random.setSeed(seed);
            }
        };
    }

    int nextInt(int bound);

    int nextInt();

    long nextLong();

    float nextFloat();

    double nextDouble();

    boolean nextBoolean();

    double nextGaussian();

    void setSeed(long seed);

    default int nextInt(int min, int max) {
        return min + nextInt(max - min);
    }

}
