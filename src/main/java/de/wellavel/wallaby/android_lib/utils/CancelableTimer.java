/*
 * Runs a task once or repeatedly on the main thread's looper after a delay, and can cancel it or
 * start it again with the last delay and period. Each schedule call cancels what came before, so
 * one instance drives at most one pending task.
 */
package de.wellavel.wallaby.android_lib.utils;

import android.os.Handler;
import android.os.Looper;

@Deprecated
public class CancelableTimer {

    private Runnable timerTask;
    // The task of a periodic schedule, without its wrapper, for reschedule.
    private Runnable periodicTask;
    private boolean scheduled = false;
    private long time = -1;
    private long period = -1;

    private Handler timer = new Handler(Looper.getMainLooper());


    public boolean isScheduled() {
        return scheduled;
    }


    public void schedule(Runnable timerTask, long delay) {
        cancel();

        this.timerTask = timerTask;
        this.time = delay;
        this.period = -1;

        this.scheduled = true;
        timer.postDelayed(timerTask, delay);
    }


    public void schedule(Runnable task, long delay, long period) {
        cancel();

        // The wrapper posts itself again after each run, so the first run comes after delay and
        // each later run comes one period after the previous run ends.
        Runnable runnableWrapper = new Runnable() {
            @Override
            public void run() {
                task.run();
                timer.postDelayed(this, period);
            }
        };
        this.timerTask = runnableWrapper;
        this.periodicTask = task;
        this.time = delay;
        this.period = period;

        this.scheduled = true;
        timer.postDelayed(runnableWrapper, delay);
    }


    public void cancel() {
        this.scheduled = false;

        // Removing the wrapper also ends a periodic schedule, since the wrapper posts only itself
        // again.
        if (timerTask != null) {
            timer.removeCallbacks(timerTask);
        }
    }

    /**
     * Uses the last stored values. A period of -1 marks a one-shot task and replays timerTask.
     * Otherwise the plain periodicTask is wrapped anew.
     */
    public void reschedule() {
        if (period < 0) {
            schedule(timerTask, time);
        } else {
            schedule(periodicTask, time, period);
        }
    }
}
