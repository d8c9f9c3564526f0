// Stand-in for Firebase JobDispatcher's Trigger: an execution window in seconds from now.
package com.firebase.jobdispatcher;

public final class Trigger {
    public static final Trigger NOW = new Trigger(0, 0);

    final int windowStart;
    final int windowEnd;

    private Trigger(int windowStart, int windowEnd) {
        this.windowStart = windowStart;
        this.windowEnd = windowEnd;
    }

    public static Trigger executionWindow(int windowStart, int windowEnd) {
        return new Trigger(windowStart, windowEnd);
    }
}
