/*
 * Turns frame timestamps in nanoseconds into whole fixed-length steps plus progress toward the
 * next step.
 */
package ru.jalraro.app;

/** Кадры и фиксированные шаги движения не зависят друг от друга. */
final class XonixClock {
    private long accumulated;
    private long previous = -1;

    void reset() {
        previous = -1;
        accumulated = 0;
    }

    int advance(long now, long stepNanos) {
        if (stepNanos <= 0) throw new IllegalArgumentException();
        if (previous < 0) { previous = now; return 0; }
        // Gaps are clamped to 0..250 ms, and each call runs at most four steps. For example, with
        // 100 ms steps a 250 ms gap gives two steps, leaves 50 ms and a fraction of 0.5.
        long delta = Math.max(0, Math.min(250_000_000L, now - previous));
        previous = now;
        int steps = (int) Math.min(4, (accumulated += delta) / stepNanos);
        accumulated -= steps * stepNanos;
        if (accumulated >= stepNanos) accumulated %= stepNanos;
        return steps;
    }

    float fraction(long stepNanos) { return Math.min(1f, accumulated / (float) stepNanos); }
}
