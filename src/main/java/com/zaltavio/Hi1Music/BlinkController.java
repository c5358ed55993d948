/*
 * Wraps an action so that each run calls it and then, while running stays true, posts itself again
 * on the handler of the thread that built the controller.
 */
package com.zaltavio.Hi1Music;

import android.os.Handler;

/**
 * Runs an action every delayMillis while running is set. The caller posts runnable to start it and
 * removes it from handler to stop it.
 */
final class BlinkController {
    final Handler handler = new Handler();
    final long delayMillis = 500L;
    boolean running;
    final Runnable runnable;

    BlinkController(final Runnable action) {
        runnable = new Runnable() {
            @Override
            public void run() {
                action.run();
                // Checked after the action, so a queued run still calls the action once even if
                // running was cleared first.
                if (running) {
                    handler.postDelayed(this, delayMillis);
                }
            }
        };
    }
}
