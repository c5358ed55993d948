/*
 * Gives increasing request codes from a process-wide counter that starts after 1000.
 */
package com.zaltavio.Hi1Music;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for pending intents, each one different within a run.
 */
final class RequestCodes {
    private static final AtomicInteger last = new AtomicInteger(1000);

    private RequestCodes() {
    }

    static int next() {
        // Atomic, so calls from different threads never get the same code. The first call returns
        // 1001.
        return last.incrementAndGet();
    }
}
