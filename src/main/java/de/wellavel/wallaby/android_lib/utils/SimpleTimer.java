/*
 * Runs tasks once or repeatedly after a delay on the main thread's looper, whichever thread
 * schedules them. Cancelling only sets a flag. Callbacks already posted stay queued but return
 * without running their task, and the timer refuses new schedules.
 */
package de.wellavel.wallaby.android_lib.utils;

import android.os.Handler;
import android.os.Looper;

public class SimpleTimer {

    private Handler timer;
    /**
     * One-way flag; no method resets it.
     */
    private boolean canceled;
    private Runnable periodicTimerTask;

    public SimpleTimer() {
        this.canceled = false;
        this.timer = new Handler(Looper.getMainLooper());
    }

    public boolean isCanceled() {
        return canceled;
    }

    /**
     * The flag is checked both here and when the callback fires, so cancel() after scheduling
     * still stops the run.
     */
    public void schedule(final Runnable runnable, long delay) {
        if (canceled) {
            Logging.error("Cant schedule timer. Timer was already canceled.");

            return;
        }

        timer.postDelayed(() -> {
            if (canceled) {
                return;
            }

            runnable.run();
        }, delay);
    }

    public void schedule(final Runnable runnable, long delay, long period) {
        if (canceled) {
            Logging.error("Cant schedule timer. Timer was already canceled.");

            return;
        }

        // The period is counted from the end of each run, since the repost happens after
        // runnable.run() returns. Each task reposts itself, so a later schedule starts its own.
        this.periodicTimerTask = new Runnable() {
            @Override
            public void run() {
                if (canceled) {
                    return;
                }

                runnable.run();

                timer.postDelayed(this, period);
            }
        };

        timer.postDelayed(periodicTimerTask, delay);
    }

    /**
     * Nothing is removed from the handler. Each pending callback still fires once and returns, and
     * a periodic task stops reposting at that point.
     */
    public void cancel() {
        this.canceled = true;
    }

}
