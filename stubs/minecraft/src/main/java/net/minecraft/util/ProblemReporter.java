// Stand-in for Minecraft's net.minecraft.util.ProblemReporter: only the members the program calls.
package net.minecraft.util;

/** Collects problems met while reading or writing saved data. */
public interface ProblemReporter {
    ProblemReporter DISCARDING = new ProblemReporter() {
        public ProblemReporter forChild(String path) {
            return this;
        }

        public void report(String problem) {
        }
    };

    ProblemReporter forChild(String path);

    void report(String problem);
}
