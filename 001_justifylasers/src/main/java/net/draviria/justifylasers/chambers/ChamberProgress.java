package net.draviria.justifylasers.chambers;

import java.util.function.DoubleConsumer;

/**
 * Progress of a long chamber job on the current thread. A listener receives 0..1 for the whole
 * job; each nested range maps the 0..1 reported inside it onto its part of the enclosing range.
 */
public final class ChamberProgress {
    /** Closing restores the enclosing range; it throws no checked exception. */
    public interface Scope extends AutoCloseable { @Override void close(); }

    private record Frame(DoubleConsumer listener, double from, double to) {
        void accept(double value) { listener.accept(from + (to - from) * Math.max(0, Math.min(1, value))); }
    }

    private static final ThreadLocal<Frame> CURRENT = new ThreadLocal<>();

    private ChamberProgress() {}

    public static Scope listen(DoubleConsumer listener) { return push(new Frame(listener, 0, 1)); }

    /** Without a listener on this thread the range is a no-op. */
    public static Scope range(double from, double to) {
        Frame outer = CURRENT.get();
        if (outer == null) return () -> {};
        double span = outer.to - outer.from;
        return push(new Frame(outer.listener, outer.from + span * from, outer.from + span * to));
    }

    public static void report(double value) {
        Frame frame = CURRENT.get();
        if (frame != null) frame.accept(value);
    }

    /** Reports into the current range from any thread, e.g. an HTTP body callback. */
    public static DoubleConsumer callback() {
        Frame frame = CURRENT.get();
        return frame == null ? value -> {} : frame::accept;
    }

    private static Scope push(Frame frame) {
        Frame previous = CURRENT.get();
        CURRENT.set(frame);
        return () -> { if (previous == null) CURRENT.remove(); else CURRENT.set(previous); };
    }
}
