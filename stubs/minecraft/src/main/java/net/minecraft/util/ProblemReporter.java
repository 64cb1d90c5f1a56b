// Stand-in for Minecraft's net.minecraft.util.ProblemReporter: only the members the program calls.
package net.minecraft.util;

/** Collects problems met while reading or writing saved data; the discarding one drops them. */
public interface ProblemReporter {
    ProblemReporter DISCARDING = new ProblemReporter() {
    };
}
